/*
 * Declares only getters, each returning the name an implementation gives one element or attribute
 * of the output. Handlers in this code, such as HierarchicalLoopNester, HipaaAdapter and
 * EnvelopeHandler, compare fixed strings like "loop", "transaction", "Id", "Qual" and "DocType"
 * instead of calling these methods, so an implementation returning other names is not recognized
 * by them.
 */
package com.melvador.edireader;

/**
 * Names of the XML elements and attributes in which an EDIReader reports EDI.
 */
public interface XMLTags {
    String getRootTag();

    String getInterchangeTag();

    String getSenderTag();

    String getReceiverTag();

    String getAddressTag();

    String getGroupTag();

    String getDocumentTag();

    /**
     * The HIPAA delegates give these elements their Qual attribute, and HierarchicalLoopNester
     * nests the ones whose Id starts with "HL".
     */
    String getLoopTag();

    String getSegTag();

    String getElementTag();

    String getSubElementTag();

    String getPackageTag();

    String getAcknowledgementTag();

    String getAddendaTag();

    /**
     * EnvelopeHandler reads the tag of each segment and element from an attribute named "Id".
     */
    String getIdAttribute();

    String getQualifierAttribute();

    String getAddressExtraAttribute();

    String getCompositeIndicator();

    String getSubElementSequence();

    String getStandard();

    String getControl();

    String getDocumentType();

    String getVersion();

    String getAuthorizationQual();

    String getAuthorization();

    String getSecurityQual();

    String getSecurity();

    String getDate();

    String getTime();

    String getRecipientReference();

    String getApplicationReference();

    String getProcessingPriority();

    String getAcknowledgementRequest();

    String getInterchangeAgreementIdentifier();

    String getTestIndicator();

    String getStandardsId();

    String getRepetitionSeparator();

    String getSyntaxIdentifier();

    String getSyntaxVersion();

    String getDelimiters();

    String getGroupType();

    String getApplSender();

    String getApplReceiver();

    String getStandardCode();

    String getStandardVersion();

    String getMessageVersion();

    String getMessageRelease();

    String getAgency();

    String getAssociation();

    String getAccessReference();

    String getAcknowledgementCode();

    String getNotCode();

    String getProcessingId();

    String getMessageType();

    String getEvent();
}
