/*
 * Holds the emoji for the keyboard pages as four static arrays of twenty strings each, written as
 * UTF-16 escapes. The class has only these constants and no methods or state. Adding or changing
 * an entry also needs the matching drawable picture described in the class comment.
 */
package com.quavoto.inhalerlite;

/**
 * The emoji of the four emoji keyboard pages (EmojiPageFragment types 1 to 4): faces, animals,
 * objects and places. Each has its picture res/drawable/emoji_&lt;code point&gt;, which
 * SmileyHelper.smileyIds maps it to.
 */
public class EmojiTables {
	/**
	 * The first page's twenty entries. Each entry is a surrogate pair, so its String length is 2.
	 */
	public static final String[] smileyEmoji = {
			"\ud83d\ude00", "\ud83d\ude01", "\ud83d\ude02", "\ud83d\ude03", "\ud83d\ude04",
			"\ud83d\ude05", "\ud83d\ude06", "\ud83d\ude09", "\ud83d\ude0a", "\ud83d\ude0b",
			"\ud83d\ude0d", "\ud83d\ude0e", "\ud83d\ude18", "\ud83d\ude1c", "\ud83d\ude21",
			"\ud83d\ude22", "\ud83d\ude2d", "\ud83d\ude31", "\ud83d\ude33", "\ud83d\ude44"
	};
	/**
	 * The second page's twenty entries. All are surrogate pairs.
	 */
	public static final String[] animalEmoji = {
			"\ud83d\udc36", "\ud83d\udc31", "\ud83d\udc2d", "\ud83d\udc39", "\ud83d\udc30",
			"\ud83e\udd8a", "\ud83d\udc3b", "\ud83d\udc3c", "\ud83d\udc28", "\ud83d\udc2f",
			"\ud83e\udd81", "\ud83d\udc2e", "\ud83d\udc37", "\ud83d\udc38", "\ud83d\udc35",
			"\ud83d\udc14", "\ud83d\udc27", "\ud83d\udc26", "\ud83d\udc1f", "\ud83d\udc0d"
	};
	/**
	 * The third page's twenty entries. One of them is a single UTF-16 unit, so not every entry
	 * here has length 2.
	 */
	public static final String[] objectEmoji = {
			"\ud83d\udcf1", "\ud83d\udcbb", "\ud83d\udcf7", "\ud83c\udfa7", "\ud83c\udfb8",
			"\ud83c\udf81", "\ud83c\udf88", "\ud83d\udca1", "\ud83d\udcd6", "\ud83d\udcdd",
			"\ud83d\udd11", "\ud83d\udcb0", "\ud83d\udc8e", "\ud83c\udfc6", "\u26bd",
			"\ud83c\udfb5", "\ud83d\udd14", "\ud83d\udce6", "\ud83d\udce7", "\ud83d\udd27"
	};
	/**
	 * The fourth page's twenty entries. All are surrogate pairs.
	 */
	public static final String[] placeEmoji = {
			"\ud83c\udfe0", "\ud83c\udfe1", "\ud83c\udfe2", "\ud83c\udfe3", "\ud83c\udfe5",
			"\ud83c\udfe6", "\ud83c\udfe8", "\ud83c\udfeb", "\ud83c\udff0", "\ud83d\uddfb",
			"\ud83d\uddfc", "\ud83d\uddfd", "\ud83c\udf0b", "\ud83c\udf04", "\ud83c\udf05",
			"\ud83c\udf07", "\ud83c\udf09", "\ud83c\udfa1", "\ud83c\udfa2", "\ud83d\ude80"
	};
}
