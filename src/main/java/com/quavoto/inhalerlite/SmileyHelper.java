package com.quavoto.inhalerlite;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.perm.kate.api.ac;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the emoji of EmojiTables as their pictures: smileyIds maps each emoji to its drawable
 * (res/drawable/emoji_&lt;code points in hex&gt;), and toSmileySpannable lays those pictures over
 * the emoji found in a text. Emoji outside the tables stay as they are.
 */
public class SmileyHelper {
	public static final Map<String, Integer> smileyIds = new HashMap<String, Integer>();

	/** The longest emoji of the tables, in chars. */
	private static int maxLength = 1;

	static {
		String[][] tables = { EmojiTables.smileyEmoji, EmojiTables.animalEmoji, EmojiTables.objectEmoji,
				EmojiTables.placeEmoji };
		for (String[] table : tables) {
			for (String emoji : table) {
				StringBuilder name = new StringBuilder("emoji");
				for (int i = 0; i < emoji.length(); i = emoji.offsetByCodePoints(i, 1))
					name.append('_').append(Integer.toHexString(emoji.codePointAt(i)));
				try {
					smileyIds.put(emoji, R.drawable.class.getField(name.toString()).getInt(null));
					maxLength = Math.max(maxLength, emoji.length());
				} catch (Exception e) {
					Utils.logError("No picture for emoji " + name);
				}
			}
		}
	}

	/**
	 * The text with an ImageSpan over each emoji of the tables, sized 20dp. Emoji already covered
	 * by a span are left alone, so a text can pass through twice. A null text stays null.
	 */
	public static CharSequence toSmileySpannable(Context context, CharSequence text) {
		if (text == null)
			return null;
		SpannableStringBuilder result = new SpannableStringBuilder(text);
		int size = (int) (20 * context.getResources().getDisplayMetrics().density + 0.5f);
		int i = 0;
		while (i < result.length()) {
			int matched = 0;
			for (int length = Math.min(maxLength, result.length() - i); length > 0; length--) {
				Integer id = smileyIds.get(result.subSequence(i, i + length).toString());
				if (id != null) {
					if (result.getSpans(i, i + length, ImageSpan.class).length == 0) {
						Drawable drawable = context.getResources().getDrawable(id);
						drawable.setBounds(0, 0, size, size);
						result.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), i, i + length,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					matched = length;
					break;
				}
			}
			i += matched > 0 ? matched : 1;
		}
		return result;
	}

	/**
	 * Puts the pictures into a message's text (q).
	 */
	public static void applySmileys(Context context, ac message) {
		if (message != null && message.q != null)
			message.q = toSmileySpannable(context, message.q);
	}
}
