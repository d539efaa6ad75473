package com.melvador.edireader.sax.loop.filter;

/**
 * The levels of the XML that an EDI reader emits, one per element name.
 */
public enum Level {
    INTERCHANGE("interchange"),
    SENDER("sender"),
    RECEIVER("receiver"),
    ADDRESS("address"),
    GROUP("group"),
    TRANSACTION("transaction"),
    LOOP("loop"),
    SEGMENT("segment"),
    ELEMENT("element"),
    SUB_ELEMENT("subelement"),
    /**
     * Any other element, such as the root.
     */
    OTHER("");

    private final String tag;

    Level(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    /**
     * @param tag an element name
     * @return the level of that element, or OTHER for a name that is not one of the levels
     */
    public static Level fromTag(String tag) {
        for (Level level : values()) {
            if (level.tag.equals(tag)) return level;
        }
        return OTHER;
    }
}
