package com.melvador.edireader;

/**
 * The EDI standards an interchange may follow. The name is the value of the interchange's
 * Standard attribute.
 */
public enum EDIStandard {
    ANSI("ANSI X.12"),
    EDIFACT("EDIFACT"),
    HL7("HL7");

    private final String name;

    EDIStandard(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * @param name a Standard attribute ("ANSI X.12", "EDIFACT", "HL7") or a short form ("ANSI", "X12")
     * @return the standard, or null if the name is not recognized
     */
    public static EDIStandard fromName(String name) {
        if (name == null) return null;
        String s = name.trim().toUpperCase();
        if (s.equals("ANSI X.12") || s.equals("ANSI") || s.equals("X12") || s.equals("X.12")) return ANSI;
        if (s.equals("EDIFACT")) return EDIFACT;
        if (s.equals("HL7")) return HL7;
        return null;
    }

    /**
     * Same as fromName: the standard named by a Standard attribute, or null.
     */
    public static EDIStandard select(String standardAttribute) {
        return fromName(standardAttribute);
    }
}
