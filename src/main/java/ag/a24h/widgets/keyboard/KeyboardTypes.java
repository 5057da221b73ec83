/*
 * Holds ready-made on-screen keyboard layouts as static KeyboardChars objects. Each layout is a
 * flat array of KeyView entries read row by row in cols columns, plus a raw width and a statSelect
 * index into that array. Each KeyView pairs a label (text or string resource) with an int code and
 * usually a KeyType, sometimes also a drawable and an extra int; NONE and EMPTY entries fill grid
 * cells that hold no real key. KeyboardChars returns its width through GlobalVar.scaleVal and
 * hands out the array either whole or filtered by list(false). RusFull and CustomFull reuse the
 * very array of RusFullSource, so all three share their KeyView objects.
 */
package ag.a24h.widgets.keyboard;

import ag.a24h.R;
import ag.common.tools.GlobalVar;

/**
 * Every layout field is static and built once when the class loads. Fields marked final still
 * expose a public list array and setters, so a layout can be changed in place, and every user of
 * that field sees the change.
 */
public class KeyboardTypes {

	/**
	 * Three rows of 14, 42 entries in all. The top row puts the ten digits between two EMPTY cells
	 * on each side, the next row is a to n, and the last row is o to z, the backspace entry and
	 * one EMPTY cell. It is built with the three-argument constructor, so its raw width is 660,
	 * and statSelect 0 is the first EMPTY cell.
	 */
	public final static KeyboardTypes.KeyboardChars Eng = new KeyboardTypes.KeyboardChars(
			new KeyView[]{
					new KeyView("", 0, KeyType.EMPTY),
					new KeyView("", 0, KeyType.EMPTY),
					new KeyView("1", 8, KeyType.CHAR),
					new KeyView("2", 9, KeyType.CHAR),
					new KeyView("3", 10, KeyType.CHAR),
					new KeyView("4", 11, KeyType.CHAR),
					new KeyView("5", 12, KeyType.CHAR),
					new KeyView("6", 13, KeyType.CHAR),
					new KeyView("7", 14, KeyType.CHAR),
					new KeyView("8", 15, KeyType.CHAR),
					new KeyView("9", 16, KeyType.CHAR),
					new KeyView("0", 7, KeyType.CHAR),
					new KeyView("", 0, KeyType.EMPTY),
					new KeyView("", 0, KeyType.EMPTY),

					new KeyView("a", 29, KeyType.CHAR),
					new KeyView("b", 30, KeyType.CHAR),
					new KeyView("c", 31, KeyType.CHAR),
					new KeyView("d", 32, KeyType.CHAR),
					new KeyView("e", 33, KeyType.CHAR),
					new KeyView("f", 34, KeyType.CHAR),
					new KeyView("g", 35, KeyType.CHAR),
					new KeyView("h", 36, KeyType.CHAR),
					new KeyView("i", 37, KeyType.CHAR),
					new KeyView("j", 38, KeyType.CHAR),
					new KeyView("k", 39, KeyType.CHAR),
					new KeyView("l", 40, KeyType.CHAR),
					new KeyView("m", 41, KeyType.CHAR),
					new KeyView("n", 42, KeyType.CHAR),
					new KeyView("o", 43, KeyType.CHAR),
					new KeyView("p", 44, KeyType.CHAR),
					new KeyView("q", 45, KeyType.CHAR),
					new KeyView("r", 46, KeyType.CHAR),
					new KeyView("s", 47, KeyType.CHAR),
					new KeyView("t", 48, KeyType.CHAR),
					new KeyView("u", 49, KeyType.CHAR),
					new KeyView("v", 50, KeyType.CHAR),
					new KeyView("w", 51, KeyType.CHAR),
					new KeyView("x", 52, KeyType.CHAR),
					new KeyView("y", 53, KeyType.CHAR),
					new KeyView("z", 54, KeyType.CHAR),
					new KeyView("_", 67, R.drawable.backspace_copy),
					new KeyView("", 0, KeyType.EMPTY),
				},
			14,
			0
			);


	/**
	 * Four rows of 11, 44 entries in all. The letter rows a to i, j to r and s to z are each
	 * framed by NONE cells, with an EMPTY cell closing the third row. The fourth row alternates
	 * shift, language, 123, mic, space and backspace with NONE cells. That row starts at index 33,
	 * so statSelect 34 is the keyboard_local_lang entry.
	 */
	public static KeyboardTypes.KeyboardChars EngFull = new KeyboardTypes.KeyboardChars(
			new KeyView[]{
					new KeyView("", 0, KeyType.NONE),

					new KeyView("a", 29, KeyType.CHAR_ENG),
					new KeyView("b", 30, KeyType.CHAR_ENG),
					new KeyView("c", 31, KeyType.CHAR_ENG),
					new KeyView("d", 32, KeyType.CHAR_ENG),
					new KeyView("e", 33, KeyType.CHAR_ENG),
					new KeyView("f", 34, KeyType.CHAR_ENG),
					new KeyView("g", 35, KeyType.CHAR_ENG),
					new KeyView("h", 36, KeyType.CHAR_ENG),
					new KeyView("i", 37, KeyType.CHAR_ENG),

					new KeyView("", 0, KeyType.NONE),

					new KeyView("", 0, KeyType.NONE),

					new KeyView("j", 38, KeyType.CHAR_ENG),
					new KeyView("k", 39, KeyType.CHAR_ENG),
					new KeyView("l", 40, KeyType.CHAR_ENG),
					new KeyView("m", 41, KeyType.CHAR_ENG),
					new KeyView("n", 42, KeyType.CHAR_ENG),
					new KeyView("o", 43, KeyType.CHAR_ENG),
					new KeyView("p", 44, KeyType.CHAR_ENG),
					new KeyView("q", 45, KeyType.CHAR_ENG),
					new KeyView("r", 46, KeyType.CHAR_ENG),

					new KeyView("", 0, KeyType.NONE),

					new KeyView("", 0, KeyType.NONE),

					new KeyView("s", 47, KeyType.CHAR_ENG2),
					new KeyView("t", 48, KeyType.CHAR_ENG2, 8),
					new KeyView("u", 49, KeyType.CHAR_ENG2, 18),
					new KeyView("v", 50, KeyType.CHAR_ENG2, 28),
					new KeyView("w", 51, KeyType.CHAR_ENG2, 38),
					new KeyView("x", 52, KeyType.CHAR_ENG2, 46),
					new KeyView("y", 53, KeyType.CHAR_ENG2, 56),
					new KeyView("z", 54, KeyType.CHAR_ENG2, 64),

					new KeyView("", 0, KeyType.NONE),

					new KeyView("", 0, KeyType.EMPTY),

					new KeyView("^", 115, R.drawable.shift_off, KeyType.IMAGE3, 70),
					new KeyView(R.string.keyboard_local_lang, -21, KeyType.CHAR_WORD4, 110),
					new KeyView("", 0, KeyType.NONE),
					new KeyView("123", -30, KeyType.CHAR_WORD4, 80),   // вызвать цифры и символы
					new KeyView("", 0, KeyType.NONE),
					new KeyView("?", -100, R.drawable.mic, KeyType.IMAGE3, 40),
					new KeyView("", 0, KeyType.NONE),
					new KeyView(" ", 62, R.drawable.space2, KeyType.IMAGE3, 0),
					new KeyView("", 0, KeyType.NONE),
					new KeyView("_", 67, R.drawable.backspace2, KeyType.IMAGE3, -40),
					new KeyView("", 0, KeyType.NONE),
				},
				11,
				803,
				34
		);

	/**
	 * Its 33 letters fill exactly three rows of 11, and the fourth row holds the same command keys
	 * as EngFull, so index 34 again lands on the language entry, here keyboard_global_lang. The
	 * shift entry uses the constructor without a KeyType, unlike the one in EngFull.
	 */
	public static KeyboardTypes.KeyboardChars RusFullSource = new KeyboardTypes.KeyboardChars(
			new KeyView[]{
					new KeyView("а", 34, KeyType.CHAR),
					new KeyView("б", 55, KeyType.CHAR),
					new KeyView("в", 32, KeyType.CHAR),
					new KeyView("г", 49, KeyType.CHAR),
					new KeyView("д", 40, KeyType.CHAR),
					new KeyView("е", 48, KeyType.CHAR),
					new KeyView("ё", 68, KeyType.CHAR),
					new KeyView("ж", 74, KeyType.CHAR),
					new KeyView("з", 44, KeyType.CHAR),
					new KeyView("и", 30, KeyType.CHAR),
					new KeyView("й", 45, KeyType.CHAR),
					new KeyView("к", 46, KeyType.CHAR),
					new KeyView("л", 39, KeyType.CHAR),
					new KeyView("м", 50, KeyType.CHAR),
					new KeyView("н", 53, KeyType.CHAR),
					new KeyView("о", 38, KeyType.CHAR),
					new KeyView("п", 35, KeyType.CHAR),
					new KeyView("р", 36, KeyType.CHAR),
					new KeyView("с", 31, KeyType.CHAR),
					new KeyView("т", 42, KeyType.CHAR),
					new KeyView("у", 33, KeyType.CHAR),
					new KeyView("ф", 29, KeyType.CHAR),
					new KeyView("х", 71, KeyType.CHAR),
					new KeyView("ц", 51, KeyType.CHAR),
					new KeyView("ч", 52, KeyType.CHAR),
					new KeyView("ш", 37, KeyType.CHAR),
					new KeyView("щ", 43, KeyType.CHAR),
					new KeyView("ъ", 72, KeyType.CHAR),

					new KeyView("ы", 47, KeyType.CHAR),
					new KeyView("ь", 41, KeyType.CHAR),
					new KeyView("э", 75, KeyType.CHAR),
					new KeyView("ю", 56, KeyType.CHAR),
					new KeyView("я", 54, KeyType.CHAR),
					new KeyView("^", 115, R.drawable.shift_off),
					new KeyView(R.string.keyboard_global_lang, -22, KeyType.CHAR_WORD4, 50),
					new KeyView("", 0, KeyType.NONE),
					new KeyView("123", -30, KeyType.CHAR_WORD4, 40),   // вызвать цифры и символы
					new KeyView("", 0, KeyType.NONE),
					new KeyView("?", -100, R.drawable.mic, KeyType.IMAGE3, 30),
					new KeyView("", 0, KeyType.NONE),
					new KeyView(" ", 62, R.drawable.space2, KeyType.IMAGE3, 20),
					new KeyView("", 0, KeyType.NONE),
					new KeyView("_", 67, R.drawable.backspace2, KeyType.IMAGE3, 10),
					new KeyView("", 0, KeyType.NONE),
			},
			11,
			660,
			34
	);

	/**
	 * Passes RusFullSource.list itself, and the constructor stores that reference without copying,
	 * so RusFull, CustomFull and RusFullSource share one array. Replacing an element through any
	 * of them changes all three, while assigning a new array to one field's list leaves the other
	 * two untouched.
	 */
	public static KeyboardTypes.KeyboardChars RusFull = new KeyboardTypes.KeyboardChars(
			RusFullSource.list,
			11,
			660,
			34
	);

	/**
	 * Starts as the same Russian layout. The field is not final and its list is public, so other
	 * code can give it a different array without affecting RusFull.
	 */
	public static KeyboardTypes.KeyboardChars CustomFull = new KeyboardTypes.KeyboardChars(
			RusFullSource.list,
			11,
			660,
			34
	);

	/**
	 * Each key is followed by a NONE cell, so each row of ten columns shows five keys: 1 to 5, 6
	 * to 0, then - _ + . #. The last row starts with two NONE cells, then the language, mic, space
	 * and backspace entries, which puts statSelect 32 on the language entry. The - and _ entries
	 * both carry code 69 and differ only in label.
	 */
	public final static KeyboardTypes.KeyboardChars Num = new KeyboardTypes.KeyboardChars(
			new KeyView[]{
					new KeyView("1", 8, KeyType.NUM),
					new KeyView("", 0, KeyType.NONE),
					new KeyView("2", 9, KeyType.NUM),
					new KeyView("", 0, KeyType.NONE),
					new KeyView("3", 10, KeyType.NUM),
					new KeyView("", 0, KeyType.NONE),
					new KeyView("4", 11, KeyType.NUM),
					new KeyView("", 0, KeyType.NONE),
					new KeyView("5", 12, KeyType.NUM),
					new KeyView("", 0, KeyType.NONE),
					new KeyView("6", 13, KeyType.NUM),
					new KeyView("", 0, KeyType.NONE),
					new KeyView("7", 14, KeyType.NUM),
					new KeyView("", 0, KeyType.NONE),
					new KeyView("8", 15, KeyType.NUM),
					new KeyView("", 0, KeyType.NONE),
					new KeyView("9", 16, KeyType.NUM),
					new KeyView("", 0, KeyType.NONE),
					new KeyView("0", 7, KeyType.NUM),
					new KeyView("", 0, KeyType.NONE),
					new KeyView("-", 69, KeyType.NUM),
					new KeyView("", 0, KeyType.NONE),
					new KeyView("_", 69, KeyType.NUM),
					new KeyView("", 0, KeyType.NONE),
					new KeyView("+", 81, KeyType.NUM),
					new KeyView("", 0, KeyType.NONE),
					new KeyView(".", 158, KeyType.NUM),
					new KeyView("", 0, KeyType.NONE),
					new KeyView("#", 18, KeyType.NUM),
					new KeyView("", 0, KeyType.NONE),
					new KeyView("", 0, KeyType.NONE),
					new KeyView("", 0, KeyType.NONE),
					new KeyView(R.string.keyboard_local_lang, -21, KeyType.CHAR_WORD5),
					new KeyView("", 0, KeyType.NONE),
					new KeyView("?", -100, R.drawable.mic, KeyType.IMAGE8, 0),
					new KeyView("", 0, KeyType.NONE),
					new KeyView(" ", 62, R.drawable.space2, KeyType.IMAGE8, 0),
					new KeyView("", 0, KeyType.NONE),
					new KeyView("_", 67, R.drawable.backspace2, KeyType.IMAGE8, 0),
					new KeyView("", 0, KeyType.NONE),
			},
			10,
			660,
			32
	);

	/**
	 * Twelve entries in three columns make a 4 by 3 pad: 1-2-3, 4-5-6, 7-8-9, then 0, the dot and
	 * backspace. statSelect 1 is the 2 key.
	 */
	public final static KeyboardTypes.KeyboardChars NumAmount = new KeyboardTypes.KeyboardChars(
			new KeyView[]{
					new KeyView("1", 8, KeyType.NUM_BIG),
					new KeyView("2", 9, KeyType.NUM_BIG),
					new KeyView("3", 10, KeyType.NUM_BIG),
					new KeyView("4", 11, KeyType.NUM_BIG),
					new KeyView("5", 12, KeyType.NUM_BIG),
					new KeyView("6", 13, KeyType.NUM_BIG),
					new KeyView("7", 14, KeyType.NUM_BIG),
					new KeyView("8", 15, KeyType.NUM_BIG),
					new KeyView("9", 16, KeyType.NUM_BIG),
					new KeyView("0", 7, KeyType.NUM_BIG),
					new KeyView(".", 158, KeyType.NUM_BIG),
					new KeyView("_", 67, R.drawable.backspace2, KeyType.IMAGE4),
			},
			3,
			570,
			1
	);
	/**
	 * Eleven entries in three columns leave the last row with only two cells: 0, typed NUM_BIG2,
	 * and backspace, typed IMAGE6. statSelect 1 again picks 2.
	 */
	public final static KeyboardTypes.KeyboardChars Nums = new KeyboardTypes.KeyboardChars(
			new KeyView[]{
					new KeyView("1", 8, KeyType.NUM_BIG),
					new KeyView("2", 9, KeyType.NUM_BIG),
					new KeyView("3", 10, KeyType.NUM_BIG),
					new KeyView("4", 11, KeyType.NUM_BIG),
					new KeyView("5", 12, KeyType.NUM_BIG),
					new KeyView("6", 13, KeyType.NUM_BIG),
					new KeyView("7", 14, KeyType.NUM_BIG),
					new KeyView("8", 15, KeyType.NUM_BIG),
					new KeyView("9", 16, KeyType.NUM_BIG),
					new KeyView("0", 7, KeyType.NUM_BIG2),
					new KeyView("_", 67, R.drawable.backspace2, KeyType.IMAGE6),
			},
			3,
			570,
			1
	);
	/**
	 * Same order as Nums, but with the NUM_SMALL, NUM_SMALL2 and IMAGE7 types and a raw width of
	 * 411 instead of 570.
	 */
	public final static KeyboardTypes.KeyboardChars NumsSmall = new KeyboardTypes.KeyboardChars(
			new KeyView[]{
					new KeyView("1", 8, KeyType.NUM_SMALL),
					new KeyView("2", 9, KeyType.NUM_SMALL),
					new KeyView("3", 10, KeyType.NUM_SMALL),
					new KeyView("4", 11, KeyType.NUM_SMALL),
					new KeyView("5", 12, KeyType.NUM_SMALL),
					new KeyView("6", 13, KeyType.NUM_SMALL),
					new KeyView("7", 14, KeyType.NUM_SMALL),
					new KeyView("8", 15, KeyType.NUM_SMALL),
					new KeyView("9", 16, KeyType.NUM_SMALL),
					new KeyView("0", 7, KeyType.NUM_SMALL2),
					new KeyView("_", 67, R.drawable.backspace2, KeyType.IMAGE7),
			},
			3,
			411,
			1
	);

	/**
	 * Same grid and statSelect as Num. It differs in the language entry, keyboard_global_lang with
	 * CHAR_WORD, and in the mic, space and backspace entries, which are built without a KeyType or
	 * extra int.
	 */
	public final static KeyboardTypes.KeyboardChars NumENG = new KeyboardTypes.KeyboardChars(
			new KeyView[]{
					new KeyView("1", 8, KeyType.NUM),
					new KeyView("", 0, KeyType.NONE),
					new KeyView("2", 9, KeyType.NUM),
					new KeyView("", 0, KeyType.NONE),
					new KeyView("3", 10, KeyType.NUM),
					new KeyView("", 0, KeyType.NONE),
					new KeyView("4", 11, KeyType.NUM),
					new KeyView("", 0, KeyType.NONE),
					new KeyView("5", 12, KeyType.NUM),
					new KeyView("", 0, KeyType.NONE),
					new KeyView("6", 13, KeyType.NUM),
					new KeyView("", 0, KeyType.NONE),
					new KeyView("7", 14, KeyType.NUM),
					new KeyView("", 0, KeyType.NONE),
					new KeyView("8", 15, KeyType.NUM),
					new KeyView("", 0, KeyType.NONE),
					new KeyView("9", 16, KeyType.NUM),
					new KeyView("", 0, KeyType.NONE),
					new KeyView("0", 7, KeyType.NUM),
					new KeyView("", 0, KeyType.NONE),
					new KeyView("-", 69, KeyType.NUM),
					new KeyView("", 0, KeyType.NONE),
					new KeyView("_", 69, KeyType.NUM),
					new KeyView("", 0, KeyType.NONE),
					new KeyView("+", 81, KeyType.NUM),
					new KeyView("", 0, KeyType.NONE),
					new KeyView(".", 158, KeyType.NUM),
					new KeyView("", 0, KeyType.NONE),
					new KeyView("#", 18, KeyType.NUM),
					new KeyView("", 0, KeyType.NONE),
					new KeyView("", 0, KeyType.NONE),
					new KeyView("", 0, KeyType.NONE),
					new KeyView(R.string.keyboard_global_lang, -22, KeyType.CHAR_WORD),
					new KeyView("", 0, KeyType.NONE),
					new KeyView("?", -100, R.drawable.mic),
					new KeyView("", 0, KeyType.NONE),
					new KeyView(" ", 62, R.drawable.space2),
					new KeyView("", 0, KeyType.NONE),
					new KeyView("_", 67, R.drawable.backspace2),
					new KeyView("", 0, KeyType.NONE),
			},
			10,
			660,
			32
	);

	/**
	 * Twelve columns over 45 entries. The digits, a to j, and k to t each sit between NONE cells,
	 * and the fourth row holds only nine cells: an EMPTY cell, u to z, backspace and NONE. Row
	 * three starts at index 24 with NONE, so k is 25 and statSelect 34 is the t key.
	 */
	public final static KeyboardTypes.KeyboardChars EngNumFull = new KeyboardTypes.KeyboardChars(
			new KeyView[]{
					new KeyView("", 0, KeyType.NONE),

					new KeyView("1", 8, KeyType.CHAR_ENG),
					new KeyView("2", 9, KeyType.CHAR_ENG),
					new KeyView("3", 10, KeyType.CHAR_ENG),
					new KeyView("4", 11, KeyType.CHAR_ENG),
					new KeyView("5", 12, KeyType.CHAR_ENG),
					new KeyView("6", 13, KeyType.CHAR_ENG),
					new KeyView("7", 14, KeyType.CHAR_ENG),
					new KeyView("8", 15, KeyType.CHAR_ENG),
					new KeyView("9", 16, KeyType.CHAR_ENG),
					new KeyView("0", 7, KeyType.CHAR_ENG),

					new KeyView("", 0, KeyType.NONE),

					new KeyView("", 0, KeyType.NONE),

					new KeyView("a", 29, KeyType.CHAR_ENG),
					new KeyView("b", 30, KeyType.CHAR_ENG),
					new KeyView("c", 31, KeyType.CHAR_ENG),
					new KeyView("d", 32, KeyType.CHAR_ENG),
					new KeyView("e", 33, KeyType.CHAR_ENG),
					new KeyView("f", 34, KeyType.CHAR_ENG),
					new KeyView("g", 35, KeyType.CHAR_ENG),
					new KeyView("h", 36, KeyType.CHAR_ENG),
					new KeyView("i", 37, KeyType.CHAR_ENG),
					new KeyView("j", 38, KeyType.CHAR_ENG),

					new KeyView("", 0, KeyType.NONE),

					new KeyView("", 0, KeyType.NONE),

					new KeyView("k", 39, KeyType.CHAR_ENG),
					new KeyView("l", 40, KeyType.CHAR_ENG),
					new KeyView("m", 41, KeyType.CHAR_ENG),
					new KeyView("n", 42, KeyType.CHAR_ENG),
					new KeyView("o", 43, KeyType.CHAR_ENG),
					new KeyView("p", 44, KeyType.CHAR_ENG),
					new KeyView("q", 45, KeyType.CHAR_ENG),
					new KeyView("r", 46, KeyType.CHAR_ENG),
					new KeyView("s", 47, KeyType.CHAR_ENG),
					new KeyView("t", 48, KeyType.CHAR_ENG),

					new KeyView("", 0, KeyType.NONE),

					new KeyView("", 0, KeyType.EMPTY),

					new KeyView("u", 49, KeyType.CHAR_ENG2, 18),
					new KeyView("v", 50, KeyType.CHAR_ENG2, 28),
					new KeyView("w", 51, KeyType.CHAR_ENG2, 38),
					new KeyView("x", 52, KeyType.CHAR_ENG2, 48),
					new KeyView("y", 53, KeyType.CHAR_ENG2, 58),
					new KeyView("z", 54, KeyType.CHAR_ENG2, 68),
					new KeyView("_", 67, R.drawable.backspace2, KeyType.IMAGE4, 75),
					new KeyView("", 0, KeyType.NONE),
				},
			12,
			860,
			34
	);

	/**
	 * One layout: the key array, its column count, a raw width and the statSelect index. Neither
	 * statSelect nor the array length is checked against cols here.
	 */
	public static class KeyboardChars {
		/**
		 * Kept unscaled; only getWidth applies the scaling.
		 */
		private int width;
		/**
		 * Public and possibly shared. list(true) returns this same array, and a layout built from
		 * another layout's list points at the same array.
		 */
		public KeyView[] list;
		/**
		 * Column count for breaking list into rows, read back through cols(); list(boolean) does
		 * not use it.
		 */
		protected int cols;
		/**
		 * Index into list. In the shown layouts it is the language entry on the full keyboards,
		 * the 2 key on the three-column pads, the t key in EngNumFull and the first cell of Eng.
		 */
		protected int statSelect;

		/**
		 * Does not touch list, so a new value has to suit the array's length.
		 */
		public void setCols(int cols) {
			this.cols = cols;
		}

		/**
		 * Recomputes from the raw width on each call instead of caching; EngFull feeds in 803 and
		 * NumsSmall 411.
		 */
		public int getWidth() {
			return GlobalVar.scaleVal(width);
		}

		/**
		 * Expects an unscaled value, because getWidth scales whatever is stored here; an already
		 * scaled width would be scaled twice.
		 */
		public void setWidth(int width) {
			this.width = width;
		}

		public void setStatSelect(int statSelect) {
			this.statSelect = statSelect;
		}

		/**
		 * Fills in a raw width of 660 when the caller gives none. Eng is the only layout here
		 * built this way.
		 */
		public KeyboardChars(KeyView[] list, int cols, int statSelect) {
			this.list = list;
			this.cols = cols;
			setWidth(660);
			this.statSelect = statSelect;
		}

		/**
		 * Goes through setWidth like the shorter constructor, so both store the width unscaled.
		 */
		public KeyboardChars(KeyView[] list, int cols, int width, int statSelect) {
			this.list = list;
			this.cols = cols;
			setWidth(width);
			this.statSelect = statSelect;
		}

		// Unless full, leaves out keys with code 3 and every WORD key together with the key after it
		public KeyView[] list(boolean full) {
			// Returns the stored array itself, not a copy, so writes to it reach the layout and
			// every layout sharing it.
			if (full) {
				return this.list;
			}
			// The first pass sizes the result: one cell less per code-3 key, and two less per WORD
			// key, for the key and the one it hides. Example: five keys with a WORD key at index 1
			// give 5 - 2 = 3.
			int length = this.list.length;
			for (KeyView view : this.list) {
				if (view.code == 3) {
					length--;
				}
				if (view.type == KeyType.WORD) {
					length -= 2;
				}
			}
			KeyView[] views = new KeyView[length];
			int count = 0;
			// The second pass copies in order. In the example, the WORD key at index 1 moves index
			// to 2 and the loop moves it to 3, so keys 0, 3 and 4 fill the three cells.
			for (int index = 0; index < this.list.length; index++) {
				if (this.list[index].code == 3) {
					continue;
				}
				if (this.list[index].type == KeyType.WORD) {
					// This extra increment drops the follower, whatever its type, to match the two
					// cells taken off in the first pass.
					index++;
				} else {
					// When the follower of a WORD key also has code 3, or a WORD key comes last,
					// the first pass subtracts more than the second drops. This check then returns
					// once the array is full, so no write goes past its end.
					if (count >= length) {
						return views;
					}
					views[count] = this.list[index];
					count++;
				}
			}
			// No layout in this file has code 3. Without code-3 or WORD entries, the result is a
			// new array holding the same KeyView objects in the same order.
			return views;
		}

		/**
		 * Plain getter for the column count set by the constructor or setCols.
		 */
		public int cols() {
			return cols;
		}
	}

}
