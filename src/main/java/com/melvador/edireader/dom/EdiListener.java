/*
 * Declares the callbacks through which a reader reports parsed EDI structure: the detected
 * standard, ANSI and EDIFACT interchange headers with one shared trailer, groups, transactions,
 * segments with simple and composite elements, and start, end and close points. The interface
 * fixes no call order, but DomTreeBuilder, its implementation here, needs an interchange, a group
 * and a transaction opened before any element arrives.
 */
package com.melvador.edireader.dom;

import com.melvador.edireader.EDIStandard;

public abstract interface EdiListener {
    public abstract void onStandard(EDIStandard standard);

    /**
     * Takes the same fifteen parameters, in the same order, as finishInterchange.
     */
    public abstract void startAnsiInterchange(String authorizationQual,
                                              String authorization, String securityQual, String security,
                                              String senderQual, String senderId, String receiverQual,
                                              String receiverId, String date, String time,
                                              String standardsId, String version, String control,
                                              String ackRequest, String testIndicator);

    /**
     * Sender and receiver come as id then qualifier, the reverse of the qualifier-then-id order in
     * the ANSI variant.
     */
    public abstract void startEdifactInterchange(String syntaxId,
                                                 String syntaxVersion, String senderId, String senderQual,
                                                 String receiverId, String receiverQual, String date,
                                                 String time, String control);

    /**
     * Serves both standards; DomTreeBuilder overwrites only the values that Strings.isPresent
     * accepts and keeps the header values otherwise.
     */
    public abstract void finishInterchange(String authorizationQual, String authorization,
                                           String securityQual, String security, String senderQual,
                                           String senderId, String receiverQual, String receiverId,
                                           String date, String time, String standardsId,
                                           String version, String control, String ackRequest,
                                           String testIndicator);

    public abstract void onStart();

    public abstract void startGroup(String groupType, String applSender,
                                    String applReceiver, String date, String time,
                                    String control, String standardCode, String standardVersion);

    /**
     * Takes the same eight values as startGroup; DomTreeBuilder applies only those that are
     * present.
     */
    public abstract void finishGroup(String groupType, String applSender,
                                     String applReceiver, String date, String time,
                                     String control, String standardCode, String standardVersion);

    public abstract void startTransaction(String docType, String control,
                                          String version);

    public abstract void startTransactionVersioned(String docType,
                                                   String control, String version, String release,
                                                   String agency, String association);

    /**
     * Closes the current transaction; the next segment belongs to the next startTransaction.
     */
    public abstract void endTransaction();

    /**
     * DomTreeBuilder ignores this call and opens the segment on its first element instead.
     */
    public abstract void startSegment(String id);

    /**
     * DomTreeBuilder drops calls with a null id and derives the segment id from the id of the
     * first element.
     */
    public abstract void addElement(String id, String content);

    public abstract void addComposite(String id);

    /**
     * DomTreeBuilder stores sequence as the Sequence attribute of a subelement under the last
     * composite.
     */
    public abstract void addComponent(int sequence, String content);

    /**
     * In DomTreeBuilder this is the only call that ends a segment; the next element then opens a
     * new one.
     */
    public abstract void endSegment();

    public abstract void onEnd();

    public abstract void onClose();
}
