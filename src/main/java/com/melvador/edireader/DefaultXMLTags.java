/*
 * Supplies the fixed element and attribute names that readers use when no other XMLTags is set,
 * through one shared instance. Each method returns a constant and holds no state, so the instance
 * can be shared by every reader.
 */
package com.melvador.edireader;

/**
 * The XML names that EDIReader uses unless told otherwise.
 */
public class DefaultXMLTags implements XMLTags {
    /**
     * Created once when the class loads; it holds no fields, so sharing it between readers needs
     * no synchronization.
     */
    private static final XMLTags instance = new DefaultXMLTags();

    public static XMLTags getInstance() {
        return instance;
    }

    /**
     * Name of the element wrapping every interchange of one parse.
     */
    public String getRootTag() {
        return "ediroot";
    }

    public String getInterchangeTag() {
        return "interchange";
    }

    public String getSenderTag() {
        return "sender";
    }

    public String getReceiverTag() {
        return "receiver";
    }

    public String getAddressTag() {
        return "address";
    }

    public String getGroupTag() {
        return "group";
    }

    /**
     * The element for one X12 transaction (ST to SE) is named "transaction".
     */
    public String getDocumentTag() {
        return "transaction";
    }

    public String getLoopTag() {
        return "loop";
    }

    public String getSegTag() {
        return "segment";
    }

    public String getElementTag() {
        return "element";
    }

    public String getSubElementTag() {
        return "subelement";
    }

    public String getPackageTag() {
        return "package";
    }

    /**
     * AnsiReader uses this name for each TA1, as an element with attributes and no children.
     */
    public String getAcknowledgementTag() {
        return "acknowledgment";
    }

    public String getAddendaTag() {
        return "addenda";
    }

    /**
     * Used for the sender and receiver id, the segment tag, the element id such as "BEG01", and
     * the loop id.
     */
    public String getIdAttribute() {
        return "Id";
    }

    public String getQualifierAttribute() {
        return "Qual";
    }

    public String getAddressExtraAttribute() {
        return "Extra";
    }

    /**
     * Set to "yes" on an element made of components, whose values then sit in subelements.
     */
    public String getCompositeIndicator() {
        return "Composite";
    }

    /**
     * Each subelement's component position within its composite.
     */
    public String getSubElementSequence() {
        return "Sequence";
    }

    public String getStandard() {
        return "Standard";
    }

    /**
     * One name serves the control numbers of interchange, group, transaction and TA1, each on its
     * own element.
     */
    public String getControl() {
        return "Control";
    }

    public String getDocumentType() {
        return "DocType";
    }

    public String getVersion() {
        return "Version";
    }

    public String getAuthorizationQual() {
        return "AuthorizationQual";
    }

    public String getAuthorization() {
        return "Authorization";
    }

    public String getSecurityQual() {
        return "SecurityQual";
    }

    public String getSecurity() {
        return "Security";
    }

    /**
     * Shared by interchange, group and TA1 elements, like getTime.
     */
    public String getDate() {
        return "Date";
    }

    public String getTime() {
        return "Time";
    }

    public String getRecipientReference() {
        return "RecipientReference";
    }

    public String getApplicationReference() {
        return "ApplicationReference";
    }

    public String getProcessingPriority() {
        return "ProcessingPriority";
    }

    public String getAcknowledgementRequest() {
        return "AckRequest";
    }

    public String getInterchangeAgreementIdentifier() {
        return "AgreementId";
    }

    public String getTestIndicator() {
        return "TestIndicator";
    }

    public String getStandardsId() {
        return "StandardsId";
    }

    /**
     * Used for ISA11 when it is not a single letter or digit.
     */
    public String getRepetitionSeparator() {
        return "RepetitionSeparator";
    }

    public String getSyntaxIdentifier() {
        return "SyntaxId";
    }

    public String getSyntaxVersion() {
        return "SyntaxVersion";
    }

    /**
     * Carries the syntax characters as one string in the order element, sub-element, repetition,
     * terminator, release.
     */
    public String getDelimiters() {
        return "Delimiters";
    }

    public String getGroupType() {
        return "GroupType";
    }

    public String getApplSender() {
        return "ApplSender";
    }

    public String getApplReceiver() {
        return "ApplReceiver";
    }

    public String getStandardCode() {
        return "StandardCode";
    }

    public String getStandardVersion() {
        return "StandardVersion";
    }

    /**
     * Returns "Version", the same name as getVersion; EDIAttributes.addCDATA replaces an existing
     * value, so one element setting both ends up with a single Version attribute holding the later
     * value.
     */
    public String getMessageVersion() {
        return "Version";
    }

    public String getMessageRelease() {
        return "Release";
    }

    public String getAgency() {
        return "Agency";
    }

    public String getAssociation() {
        return "Association";
    }

    public String getAccessReference() {
        return "AccessReference";
    }

    public String getAcknowledgementCode() {
        return "AckCode";
    }

    /**
     * Name of the attribute that AnsiReader fills from TA105.
     */
    public String getNotCode() {
        return "NoteCode";
    }

    public String getProcessingId() {
        return "ProcessingId";
    }

    public String getMessageType() {
        return "MessageType";
    }

    public String getEvent() {
        return "Event";
    }
}
