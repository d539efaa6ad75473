package com.melvador.edireader.validator.element;

/**
 * Reports an ST01 value that is not a recognized transaction set id.
 */
public class InvalidDocumentType_ST01 extends ElementLevelComplianceError {

    private final String docType;

    public InvalidDocumentType_ST01(String elementName,
                                    String segment,
                                    String elementId,
                                    String docType) {
        // Positions are 0 and the group is null. The bad value is carried in docType, not in
        // invalidValue, so getInvalidValue returns null.
        super(segment, 0, 0, 0, null, null);
        this.docType = docType;

        setElementName(elementName);
        setDictionaryId(elementId);
    }

    @Override
    public String getMessage() {
        return super.getMessage() + String.format("ST-01 value %s is not a valid transaction set id.", docType);
    }

    /**
     * Determine which 997 error code applies in this situation
     *
     * @return an error code (as per the X12 997 dictionary) for this particular
     * noncompliance situation
     */
    public String get997Code() {
        return "7";
    }

    @Override
    public String getCONTRLCode() {
        return "12";
    }
}
