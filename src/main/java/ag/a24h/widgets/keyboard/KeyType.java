package ag.a24h.widgets.keyboard;

/**
 * How a key is drawn and sized by KeyboardAdapter. EMPTY and NONE are spacers that take no focus;
 * WORD keys (and the key after them) are left out of the short list (KeyboardChars.list(false)).
 */
public enum KeyType {
    EMPTY,
    NONE,
    CHAR,
    CHAR_ENG,
    CHAR_ENG2,
    CHAR_WORD,
    CHAR_WORD2,
    CHAR_WORD3,
    CHAR_WORD4,
    CHAR_WORD5,
    IMAGE,
    IMAGE2,
    IMAGE3,
    IMAGE4,
    IMAGE5,
    IMAGE6,
    IMAGE7,
    IMAGE8,
    NUM,
    NUM_BIG,
    NUM_BIG2,
    NUM_SMALL,
    NUM_SMALL2,
    NUM_WORD,
    WORD
}
