package com.melvador.edireader.splitter;

/**
 * The control numbers and type of an output document at its closing: those of its interchange,
 * its group and its last transaction.
 */
public class ClosingDetails {

    private final String interchangeControlNumber;
    private final String groupControlNumber;
    private final String documentControlNumber;
    private final String documentType;

    public ClosingDetails(String interchangeControlNumber, String groupControlNumber, String documentControlNumber, String documentType) {
        this.interchangeControlNumber = interchangeControlNumber;
        this.groupControlNumber = groupControlNumber;
        this.documentControlNumber = documentControlNumber;
        this.documentType = documentType;
    }

    public String getInterchangeControlNumber() {
        return interchangeControlNumber;
    }

    public String getGroupControlNumber() {
        return groupControlNumber;
    }

    public String getDocumentControlNumber() {
        return documentControlNumber;
    }

    public String getDocumentType() {
        return documentType;
    }
}
