/*
 * Maps an 837 transaction's version string to its variant. For each variant it names the service
 * segment and the element that Balance837 reads as the line item charge. fromVersion tries three
 * 005010 prefixes in turn and falls back to UNKNOWN.
 */
package com.melvador.edireader.validator.hippa.balance;

public enum TypeOf837
{
    PROFESSIONAL("837P", "Professional", "SV1", "SV102"),
    INSTITUTIONAL("837I", "Institutional", "SV2", "SV203"),
    DENTAL("837D", "Dental", "SV3", "SV302"),
    UNKNOWN("837", "Unknown type", "SV?", "SV???");
    private final String designation;
    private final String description;
    private final String svSegmentName;
    private final String lineItemChargeElement;

    TypeOf837(String designation, String description, String svSegmentName, String lineItemChargeElement)
    {
        this.designation = designation;
        this.description = description;
        this.svSegmentName = svSegmentName;
        this.lineItemChargeElement = lineItemChargeElement;
    }

    @Override
    public String toString()
    {
        // Prints the designation and then the description, for example "837P Professional".
        return designation + " " + description;
    }

    public String getDesignation()
    {
        return designation;
    }

    public String getDescription()
    {
        return description;
    }

    public String getSvSegmentName()
    {
        return svSegmentName;
    }

    public String getLineItemChargeElement()
    {
        return lineItemChargeElement;
    }

    /**
     * versionText must not be null. Because startsWith is used, versions with extra trailing
     * characters still match their prefix.
     */
    public static TypeOf837 fromVersion(String versionText)
    {
        if (versionText.startsWith("005010X222")) { return PROFESSIONAL; }
        if (versionText.startsWith("005010X223")) { return INSTITUTIONAL; }
        if (versionText.startsWith("005010X224")) { return DENTAL; }
        return UNKNOWN;
    }
}
