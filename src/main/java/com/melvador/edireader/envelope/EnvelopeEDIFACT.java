/*
 * Declares string getter and setter pairs for eight UNB header defaults: syntax identifier and
 * version, recipient and application references, processing priority, acknowledgement request,
 * agreement identifier and test indicator.
 */
package com.melvador.edireader.envelope;

/**
 * Default values for the UN/EDIFACT interchange header (UNB).
 */
public interface EnvelopeEDIFACT {

    String getSyntaxIdentifier();

    void setSyntaxIdentifier(String syntaxIdentifier);

    String getSyntaxVersionNumber();

    void setSyntaxVersionNumber(String syntaxVersionNumber);

    String getRecipientReference();

    void setRecipientReference(String recipientReference);

    String getApplicationReference();

    void setApplicationReference(String applicationReference);

    String getProcessingPriorityCode();

    void setProcessingPriorityCode(String processingPriorityCode);

    String getAcknowledgementRequest();

    void setAcknowledgementRequest(String acknowledgementRequest);

    String getInterchangeAgreementIdentifier();

    void setInterchangeAgreementIdentifier(String interchangeAgreementIdentifier);

    /**
     * This getter and getAcknowledgementRequest match EnvelopeAnsi's signatures, so one class can
     * implement both interfaces.
     */
    String getTestIndicator();

    void setTestIndicator(String testIndicator);
}
