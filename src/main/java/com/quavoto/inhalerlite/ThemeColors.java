/*
 * Maps theme colors, given as ARGB ints, to derived values through fixed switch tables: whether a
 * color counts as light, a lighter accent shade, the list of colors offered with a base color, and
 * a theme style resource. presetColors lists the base colors; getRelatedColors starts with the
 * base color and then adds further colors, and getThemeForColor maps both base and accent colors
 * to styles. Each table matches exact values only, so a color differing in any bit, alpha
 * included, falls through to the default. darkenColor instead computes its result by scaling HSV
 * brightness.
 */
package com.quavoto.inhalerlite;

import android.graphics.Color;

import java.util.ArrayList;

public class ThemeColors {
    
    /**
     * Определяет, является ли цвет светлым.
     */
    public static boolean isLightColor(int color) {
        // Only five exact values count as light: four bright accents and opaque white.
        switch(color) {
            case 0xFF18FFFF:    // CyanA
            case 0xFF1DE9B6:    // TealA
            case 0xFFC6FF00:    // LimeA
            case 0xFFFFFF00:    // YellowA
            case 0xFFFFFFFF:    // Белый
                return true;
        }
        // Every other value is treated as dark, e.g. Red 0xFFF44336 or opaque black 0xFF000000.
        return false;
    }
    
    /**
     * Возвращает более светлый оттенок для акцентного цвета.
     */
    public static int normalizeColor(int color) {
        // Only the listed accents change; any other color, such as
        // Red 0xFFF44336, is returned unchanged.
        switch(color) {
            // Each accent maps to a lighter shade of the same hue, e.g. BlueA 0xFF2979FF returns
            // 0xFF448AFF.
            case 0xFF00B0FF:    // LightBlueA
                return 0xFF40C4FF;
            case 0xFF18FFFF:    // CyanA
                return 0xFF84FFFF;
            case 0xFF1DE9B6:    // TealA
                return 0xFF64FFDA;
            case 0xFF2979FF:    // BlueA
                return 0xFF448AFF;
            case 0xFF651FFF:    // DeepPurpleA
                return 0xFF7C4DFF;
            case 0xFFC6FF00:    // LimeA
                return 0xFFEEFF41;
            case 0xFFFF1744:    // RedA
                return 0xFFFF5252;
            case 0xFFFF4081:    // PinkA
                return 0xFFFF80AB;
            case 0xFFFF9100:    // OrangeA
                return 0xFFFFAB40;
            case 0xFFFFFF00:    // YellowA
                return 0xFFFFFF8D;
        }
        return color;
    }
    
    /**
     * Предустановленные цвета
     */
    public static final int[] presetColors = {                            
        0xFFF44336,   // Red
        0xFFE91E63,   // Pink
        0xFF9C27B0,   // Purple
        0xFF673AB7,   // DeepPurple
        0xFF3F51B5,   // Indigo
        0xFF567CA4,   // VKblue
        0xFF2196F3,   // Blue
        0xFF03A9F4,   // LightBlue
        0xFF00BCD4,   // Cyan
        0xFF009688,   // Teal
        0xFF5DC1A7,   // Mint
        0xFF4CAF50,   // Green
        0xFF689F39,   // DeepGreen
        0xFF8BC24A,   // LightGreen
        0xFFFF9700,   // LightOrange
        0xFFEF6C00,
        0xFFFE5722,   // DeepOrange
        0xFF795547,   // Brown
        0xFF616161,   // DeepGray
        };
    
    /**
     * Возвращает список цветов, связанных с указанным.
     */
    public static ArrayList<Integer> getRelatedColors(int color) {
        // A new list is built on each call, so callers may change it freely; a color with no case,
        // such as any accent, returns an empty list.
        ArrayList<Integer> relatedColors = new ArrayList<Integer>();
        // Each case adds the input color first, so index 0 is always the color passed in; VKblue
        // and Brown get only that single entry.
        switch(color) {
            case 0xFF009688: // Teal
                // Teal and DeepGreen share the same three extra colors: OrangeA, RedA and CyanA.
                relatedColors.add(0xFF009688);
                relatedColors.add(0xFFFF9100);
                relatedColors.add(0xFFFF1744);
                relatedColors.add(0xFF18FFFF);
                break;
            case 0xFF00BCD4: // Cyan
                relatedColors.add(0xFF00BCD4);
                relatedColors.add(0xFFFFFF00);
                relatedColors.add(0xFFC6FF00);
                relatedColors.add(0xFFFF9100);
                relatedColors.add(0xFFFF1744);
                break;
            case 0xFF03A9F4: // LightBlue
                // LightBlue and Blue share the same six extra colors; Indigo differs only in its
                // second entry, LightBlueA instead of TealA.
                relatedColors.add(0xFF03A9F4);
                relatedColors.add(0xFF1DE9B6);
                relatedColors.add(0xFFFF4081);
                relatedColors.add(0xFF18FFFF);
                relatedColors.add(0xFFFF9100);
                relatedColors.add(0xFFFFFF00);
                relatedColors.add(0xFFC6FF00);
                break;
            case 0xFF2196F3: // Blue
                relatedColors.add(0xFF2196F3);
                relatedColors.add(0xFF1DE9B6);
                relatedColors.add(0xFFFF4081);
                relatedColors.add(0xFF18FFFF);
                relatedColors.add(0xFFFF9100);
                relatedColors.add(0xFFFFFF00);
                relatedColors.add(0xFFC6FF00);
                break;
            case 0xFF3F51B5: // Indigo
                relatedColors.add(0xFF3F51B5);
                relatedColors.add(0xFF00B0FF);
                relatedColors.add(0xFFFF4081);
                relatedColors.add(0xFF18FFFF);
                relatedColors.add(0xFFFF9100);
                relatedColors.add(0xFFFFFF00);
                relatedColors.add(0xFFC6FF00);
                break;
            case 0xFF4CAF50: // Green
                // Green, Mint and LightGreen each add only RedA and CyanA.
                relatedColors.add(0xFF4CAF50);
                relatedColors.add(0xFFFF1744);
                relatedColors.add(0xFF18FFFF);
                break;
            case 0xFF567CA4: // VKblue
                relatedColors.add(0xFF567CA4);
                break;
            case 0xFF5DC1A7: // Mint
                relatedColors.add(0xFF5DC1A7);
                relatedColors.add(0xFFFF1744);
                relatedColors.add(0xFF18FFFF);
                break;
            case 0xFF616161: // DeepGray
                // DeepGray has the longest list, eleven entries including itself, and offers all
                // ten accent colors except PinkA's neighbours are included as well.
                relatedColors.add(0xFF616161);
                relatedColors.add(0xFFFF4081);
                relatedColors.add(0xFF18FFFF);
                relatedColors.add(0xFFFF9100);
                relatedColors.add(0xFFFFFF00);
                relatedColors.add(0xFFC6FF00);
                relatedColors.add(0xFF00B0FF);
                relatedColors.add(0xFF651FFF);
                relatedColors.add(0xFF2979FF);
                relatedColors.add(0xFF1DE9B6);
                relatedColors.add(0xFFFF1744);
                break;
            case 0xFF673AB7: // DeepPurple
                relatedColors.add(0xFF673AB7);
                relatedColors.add(0xFF1DE9B6);
                relatedColors.add(0xFF18FFFF);
                relatedColors.add(0xFFC6FF00);
                relatedColors.add(0xFFFF9100);
                break;
            case 0xFF689F39: // DeepGreen
                relatedColors.add(0xFF689F39);
                relatedColors.add(0xFFFF9100);
                relatedColors.add(0xFFFF1744);
                relatedColors.add(0xFF18FFFF);
                break;
            case 0xFF795547: // Brown
                relatedColors.add(0xFF795547);
                break;
            case 0xFF8BC24A: // LightGreen
                relatedColors.add(0xFF8BC24A);
                relatedColors.add(0xFFFF1744);
                relatedColors.add(0xFF18FFFF);
                break;
            case 0xFF9C27B0: // Purple
                relatedColors.add(0xFF9C27B0);
                relatedColors.add(0xFF1DE9B6);
                relatedColors.add(0xFF18FFFF);
                relatedColors.add(0xFFFFFF00);
                relatedColors.add(0xFFC6FF00);
                relatedColors.add(0xFFFF9100);
                break;
            case 0xFFE91E63: // Pink
                // Pink adds the LightOrange preset 0xFFFF9700 rather than an accent.
                relatedColors.add(0xFFE91E63);
                relatedColors.add(0xFF18FFFF);
                relatedColors.add(0xFFFFFF00);
                relatedColors.add(0xFFFF9700);
                break;
            case 0xFFEF6C00:
                // The unnamed preset 0xFFEF6C00 has the same seven extra colors as LightOrange, in
                // the same order, including two preset colors, Red and DeepGreen.
                relatedColors.add(0xFFEF6C00);
                relatedColors.add(0xFFF44336);
                relatedColors.add(0xFF689F39);
                relatedColors.add(0xFF651FFF);
                relatedColors.add(0xFF3F51B5);
                relatedColors.add(0xFF2979FF);
                relatedColors.add(0xFF2196F3);
                relatedColors.add(0xFF00B0FF);
                break;
            case 0xFFF44336: // Red
                relatedColors.add(0xFFF44336);
                relatedColors.add(0xFFFF9700);
                relatedColors.add(0xFF2979FF);
                relatedColors.add(0xFF00B0FF);
                break;
            case 0xFFFE5722: // DeepOrange
                // DeepOrange uses the LightOrange tail without Red and DeepGreen, five extra
                // colors in all.
                relatedColors.add(0xFFFE5722);
                relatedColors.add(0xFF651FFF);
                relatedColors.add(0xFF3F51B5);
                relatedColors.add(0xFF2979FF);
                relatedColors.add(0xFF2196F3);
                relatedColors.add(0xFF00B0FF);
                break;
            case 0xFFFF9700: // LightOrange
                relatedColors.add(0xFFFF9700);
                relatedColors.add(0xFFF44336);
                relatedColors.add(0xFF689F39);
                relatedColors.add(0xFF651FFF);
                relatedColors.add(0xFF3F51B5);
                relatedColors.add(0xFF2979FF);
                relatedColors.add(0xFF2196F3);
                relatedColors.add(0xFF00B0FF);
                break;
        }
        // Colors are added in a fixed order per case, so callers can rely on position, e.g. Red
        // yields Red, LightOrange, BlueA, LightBlueA.
        return relatedColors;
    }
    
    /**
     * Возвращает стиль темы для указанного цвета.
     */
    public static int getThemeForColor(int color) {
        // Covers the base presets and all ten accents from normalizeColor, ordered by ascending
        // value; 0xFFEF6C00 has no case and gets Theme_LoungeOrange.
        switch(color) {
            case 0xFF009688:
                return R.style.Theme_Teal;
            case 0xFF00B0FF:
                return R.style.Theme_LightBlueA;
            case 0xFF00BCD4:
                return R.style.Theme_Cyan;
            case 0xFF03A9F4:
                return R.style.Theme_LightBlue;
            case 0xFF18FFFF:
                return R.style.Theme_CyanA;
            case 0xFF1DE9B6:
                return R.style.Theme_TealA;
            case 0xFF2196F3:
                return R.style.Theme_Blue;
            case 0xFF2979FF:
                return R.style.Theme_BlueA;
            case 0xFF3F51B5:
                return R.style.Theme_Indigo;
            case 0xFF4CAF50:
                return R.style.Theme_Green;
            case 0xFF567CA4:
                return R.style.Theme_VKblue;
            case 0xFF5DC1A7:
                return R.style.Theme_Mint;
            case 0xFF616161:
                return R.style.Theme_DeepGray;
            case 0xFF651FFF:
                return R.style.Theme_DeepPurpleA;
            case 0xFF673AB7:
                return R.style.Theme_DeepPurple;
            case 0xFF689F39:
                return R.style.Theme_DeepGreen;
            case 0xFF795547:
                return R.style.Theme_Brown;
            case 0xFF8BC24A:
                return R.style.Theme_LightGreen;
            case 0xFF9C27B0:
                return R.style.Theme_Purple;
            case 0xFFC6FF00:
                return R.style.Theme_LimeA;
            case 0xFFE91E63:
                return R.style.Theme_Pink;
            case 0xFFF44336:
                return R.style.Theme_Red;
            case 0xFFFE5722:
                return R.style.Theme_DeepOrange;
            case 0xFFFF1744:
                return R.style.Theme_RedA;
            case 0xFFFF4081:
                return R.style.Theme_PinkA;
            case 0xFFFF9100:
                return R.style.Theme_OrangeA;
            case 0xFFFF9700:
                return R.style.Theme_LightOrange;
            case 0xFFFFFF00:
                return R.style.Theme_YellowA;
    	}
        // Any unmatched color, including a preset with a different alpha, gets this style.
        return R.style.Theme_LoungeOrange;
    }
    
    /**
     * Converts to HSV and multiplies the value channel by 0.87, keeping hue and saturation; e.g. a
     * value of 1.0 becomes 0.87, so opaque white turns light gray. The one-argument HSVToColor
     * sets alpha to 0xFF, so the result is always opaque whatever the input alpha.
     */
    public static int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.87f;
        return Color.HSVToColor(hsv);        
    }        
}
