/*
 * Picks one of ten string-resource templates by how a number ends, and writes the number into a
 * TextView through that template. The constructor looks up the resources named textName followed
 * by a digit from 0 to 9 in the app's package and caches their text. setFormattedText then chooses
 * a template from the number and passes the original number to String.format.
 */
package com.quavoto.inhalerlite;

import android.content.Context;
import android.content.res.Resources;
import android.widget.TextView;

public class PluralTextHelper {
    private String text0, text1, text2, text3, text4, text5, text6, text7, text8, text9;
    private Context context;

    /**
     * Numbers from 10 to 19 use template 0, and all others use their last digit. For example, 21
     * uses template 1, 14 uses template 0 and 114 uses template 4. The full number, not the digit,
     * is what gets formatted.
     */
    public void setFormattedText(TextView textView, int anyNumber){
        String template=null;
        int number = anyNumber;
        if (number>=10 && number<20)
            number=0;
        else number%=10;

        switch (number){
            case 0: template=text0;
                break;
            case 1: template=text1;
                break;
            case 2: template=text2;
                break;
            case 3: template=text3;
                break;
            case 4: template=text4;
                break;
            case 5: template=text5;
                break;
            case 6: template=text6;
                break;
            case 7: template=text7;
                break;
            case 8: template=text8;
                break;
            case 9: template=text9;
                break;
        }

        textView.setText(String.format(template, anyNumber));
    }

    //Все текста - в виде: <имя>_номер, например, "сообщение_1" - для одного сообщения, "сообщение_2" - для 2-х сообщений и т.д.
    public PluralTextHelper(Context con, String textName){
        context=con;
        String packageName=context.getPackageName();
        Resources r = con.getResources();
        // All ten resources must exist, because getIdentifier returns 0 for an unknown name and
        // getString then throws Resources.NotFoundException.
        text0 = r.getString(r.getIdentifier(textName + "0", "string", packageName));
        text1 = r.getString(r.getIdentifier(textName + "1", "string", packageName));
        text2 = r.getString(r.getIdentifier(textName + "2", "string", packageName));
        text3 = r.getString(r.getIdentifier(textName + "3", "string", packageName));
        text4 = r.getString(r.getIdentifier(textName + "4", "string", packageName));
        text5 = r.getString(r.getIdentifier(textName + "5", "string", packageName));
        text6 = r.getString(r.getIdentifier(textName + "6", "string", packageName));
        text7 = r.getString(r.getIdentifier(textName + "7", "string", packageName));
        text8 = r.getString(r.getIdentifier(textName + "8", "string", packageName));
        text9 = r.getString(r.getIdentifier(textName + "9", "string", packageName));
    }
}
