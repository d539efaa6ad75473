/*
 * Holds the mutable settings an EDI writer needs for a message envelope: separator and terminator
 * characters, header values in ANSI style such as qualifiers and indicators, and EDIFACT values
 * for the UNA, UNB and UNH segments. Every field starts with a default, and each getter and setter
 * reads or writes one field directly with no checks; getAssociation alone has no field behind it.
 * initializeAnsi is the one method with logic: it fills blank ANSI values from the current state,
 * so values set before it is called are kept.
 */
package com.melvador.ediwriter.envelope;

public class EnvelopeSpecificationImpl implements EnvelopeSpecification {

    /**
     * The defaults are EDIFACT punctuation: '+' between elements, ':' between components and '\''
     * ending a segment, with '?' as the release character below; the sub-sub-delimiter and
     * repetition separator start as a space.
     */
    private char delimiter = '+';
    private char subDelimiter = ':';
    private char subSubDelimiter = ' ';
    /**
     * Stored as an int although initialised from a char literal, so the default is 63, the code of
     * '?'; callers that need a character cast it back, and the HL7 writer treats a negative value
     * as unset.
     */
    private int release = '?';
    /**
     * Also an int, starting at 32, the code of a space.
     */
    private int repetitionSeparator = ' ';
    private char decimal = '.';
    private char terminator = '\'';
    private String terminatorSuffix = "";
    /**
     * Both start empty so that initializeAnsi can tell they were never set and fill them.
     */
    private String acknowledgementRequest = "";
    private String testIndicator = "";

    /**
     * Kept as strings so that leading zeros, as in "00200", are preserved.
     */
    private String standardsId = "U";
    private String versionId = "00200";

    private String authorizationQualifier = "00";
    /**
     * Ten spaces rather than an empty string, so the default keeps a fixed width of ten
     * characters; security below has the same default.
     */
    private String authorization = "          ";
    private String securityQualifier = "00";
    private String security = "          ";
    private boolean unaSpecified = true;

    // typically used in UNB
    private String syntaxIdentifier = "UNOA";
    private String syntaxVersionNumber = "1";

    // typically used in UNB
    private String recipientReference = "";
    private String applicationReference = "";
    private String processingPriorityCode = "";
    private String interchangeAgreementIdentifier = "";

    // typically used in UNH
    private String messageVersion = "";
    private String messageRelease = "";
    private String controllingAgency = "";
    private String associationAssignedCode = "";
    private String commonAccessReference = "";

    /**
     * Sets acknowledgementRequest to "0" and testIndicator to "P" only where each is still empty,
     * so values set before the call survive and a second call changes nothing. Neither field may
     * be null here, since length() is called on both.
     */
    public void initializeAnsi() {
        if (acknowledgementRequest.length() == 0) {
            setAcknowledgementRequest("0");  // no acknowledgement requested
        }
        if (testIndicator.length() == 0) {
            setTestIndicator("P");
        }
    }

    /**
     * Does nothing: the EDIFACT defaults are already in the field initialisers, so calling it
     * leaves all state as it was.
     */
    public void initializeEdifact() {
    }

    public char getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(char delimiter) {
        this.delimiter = delimiter;
    }

    public char getSubDelimiter() {
        return subDelimiter;
    }

    public void setSubDelimiter(char subDelimiter) {
        this.subDelimiter = subDelimiter;
    }

    public char getSubSubDelimiter() {
        return subSubDelimiter;
    }

    public void setSubSubDelimiter(char subSubDelimiter) {
        this.subSubDelimiter = subSubDelimiter;
    }

    public int getRelease() {
        return release;
    }

    public void setRelease(int release) {
        this.release = release;
    }

    public char getTerminator() {
        return terminator;
    }

    public void setTerminator(char terminator) {
        this.terminator = terminator;
    }

    public int getRepetitionSeparator() {
        return repetitionSeparator;
    }

    public void setRepetitionSeparator(int repetitionSeparator) {
        this.repetitionSeparator = repetitionSeparator;
    }

    public char getDecimal() {
        return decimal;
    }

    public void setDecimal(char decimal) {
        this.decimal = decimal;
    }

    public String getTerminatorSuffix() {
        return terminatorSuffix;
    }

    public void setTerminatorSuffix(String terminatorSuffix) {
        this.terminatorSuffix = terminatorSuffix;
    }

    public boolean isUnaSpecified() {
        return unaSpecified;
    }

    public void setUnaSpecified(boolean unaSpecified) {
        this.unaSpecified = unaSpecified;
    }

    public String getSyntaxIdentifier() {
        return syntaxIdentifier;
    }

    public void setSyntaxIdentifier(String syntaxIdentifier) {
        this.syntaxIdentifier = syntaxIdentifier;
    }

    public String getSyntaxVersionNumber() {
        return syntaxVersionNumber;
    }

    public void setSyntaxVersionNumber(String syntaxVersionNumber) {
        this.syntaxVersionNumber = syntaxVersionNumber;
    }

    public String getRecipientReference() {
        return recipientReference;
    }

    public void setRecipientReference(String recipientReference) {
        this.recipientReference = recipientReference;
    }

    public String getApplicationReference() {
        return applicationReference;
    }

    public void setApplicationReference(String applicationReference) {
        this.applicationReference = applicationReference;
    }

    public String getProcessingPriorityCode() {
        return processingPriorityCode;
    }

    public void setProcessingPriorityCode(String processingPriorityCode) {
        this.processingPriorityCode = processingPriorityCode;
    }

    public String getAcknowledgementRequest() {
        return acknowledgementRequest;
    }

    public void setAcknowledgementRequest(String acknowledgementRequest) {
        this.acknowledgementRequest = acknowledgementRequest;
    }

    public String getInterchangeAgreementIdentifier() {
        return interchangeAgreementIdentifier;
    }

    public void setInterchangeAgreementIdentifier(String interchangeAgreementIdentifier) {
        this.interchangeAgreementIdentifier = interchangeAgreementIdentifier;
    }

    public String getAssociationAssignedCode() {
        return associationAssignedCode;
    }

    public void setAssociationAssignedCode(String associationAssignedCode) {
        this.associationAssignedCode = associationAssignedCode;
    }

    public String getCommonAccessReference() {
        return commonAccessReference;
    }

    public void setCommonAccessReference(String commonAccessReference) {
        this.commonAccessReference = commonAccessReference;
    }

    public String getMessageVersion() {
        return messageVersion;
    }

    public void setMessageVersion(String messageVersion) {
        this.messageVersion = messageVersion;
    }

    public String getMessageRelease() {
        return messageRelease;
    }

    public void setMessageRelease(String messageRelease) {
        this.messageRelease = messageRelease;
    }

    public String getControllingAgency() {
        return controllingAgency;
    }

    /**
     * Always returns an empty string; no field backs it and there is no setter, unlike the other
     * UNH values.
     */
    public String getAssociation() {
        return "";
    }

    public void setControllingAgency(String controllingAgency) {
        this.controllingAgency = controllingAgency;
    }

    public String getTestIndicator() {
        return testIndicator;
    }

    public void setTestIndicator(String testIndicator) {
        this.testIndicator = testIndicator;
    }

    public String getStandardsId() {
        return standardsId;
    }

    public void setStandardsId(String standardsId) {
        this.standardsId = standardsId;
    }

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public String getAuthorizationQualifier() {
        return authorizationQualifier;
    }

    public void setAuthorizationQualifier(String qual) {
        authorizationQualifier = qual;
    }

    public String getAuthorization() {
        return authorization;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public String getSecurityQualifier() {
        return securityQualifier;
    }

    public void setSecurityQualifier(String securityQualifier) {
        this.securityQualifier = securityQualifier;
    }

    public String getSecurity() {
        return security;
    }

    public void setSecurity(String security) {
        this.security = security;
    }
}
