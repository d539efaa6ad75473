/*
 * Builds a W3C DOM tree from parser callbacks, nesting interchange, group, transaction, segment
 * and element nodes under the single ediroot element created in the constructor. Each start
 * callback creates a node under the node most recently opened one level up and keeps it in a
 * field. Callers must therefore open an interchange before a group, a group before a transaction,
 * and a transaction before any element; otherwise the field is still null and a
 * NullPointerException follows. Segments are opened lazily by the first element and closed by
 * endSegment. NodeAppender shares this state by reading the package-private transaction and
 * segment fields.
 */
package com.melvador.edireader.dom;

import com.melvador.edireader.EDIStandard;
import com.melvador.edireader.util.ElementIds;
import com.melvador.edireader.util.Strings;
import com.melvador.edireader.util.dom.ElementQueries;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class DomTreeBuilder
        implements EdiListener {
    /**
     * Creates segment and element nodes by reading this builder's current transaction and segment
     * at each call.
     */
    private final NodeAppender appender;
    private final Element root;
    /**
     * The latest interchange: each start*Interchange call replaces it, and finishInterchange
     * updates it in place.
     */
    private Element interchange;
    /**
     * The current group: startGroup replaces it, finishGroup updates it, and startTransaction
     * appends under it.
     */
    private Element group;
    /**
     * Package-private so NodeAppender can append segments under it; endTransaction leaves it set,
     * so it stays the parent until the next startTransaction.
     */
    Element transaction;
    /**
     * The open segment, or null between endSegment and the next element; a null value is what
     * tells ensureSegment to start a new segment node.
     */
    Element segment;
    /**
     * The last node returned by addComposite; addComponent appends to it, so a component that
     * arrives before any composite fails with a NullPointerException.
     */
    private Element composite;

    /**
     * A DOM Document holds only one document element, so the document passed in must not already
     * have one, or appendChild throws a DOMException.
     */
    public DomTreeBuilder(Document document) {
        this.root = document.createElement("ediroot");
        document.appendChild(this.root);

        // The appender keeps a reference to this builder rather than to nodes, so it always sees
        // whichever transaction and segment are current when it is called.
        this.appender = new NodeAppender(this);
    }

    /**
     * The standard is not recorded here; the Standard attribute is written by the interchange
     * start methods instead.
     */
    @Override
    public final void onStandard(EDIStandard documentStandard) {
    }

    /**
     * Adds an interchange under ediroot with sender/address and receiver/address children that
     * carry qualifier and id, puts the remaining header values on the interchange itself, and
     * fixes Standard to ANSI X.12.
     */
    @Override
    public final void startAnsiInterchange(String authorizationQual, String authorization, String securityQual, String security, String senderQual, String senderId, String receiverQual, String receiverId, String date, String time, String standardsId, String version, String control, String ackRequest, String testIndicator) {
        this.interchange = this.root.getOwnerDocument().createElement("interchange");
        this.root.appendChild(this.interchange);

        Element sender = this.interchange.getOwnerDocument().createElement("sender");
        this.interchange.appendChild(sender);

        Element receiver = this.interchange.getOwnerDocument().createElement("receiver");
        this.interchange.appendChild(receiver);

        Element senderAddress = sender.getOwnerDocument().createElement("address");
        sender.appendChild(senderAddress);

        Element receiverAddress = receiver.getOwnerDocument().createElement("address");
        receiver.appendChild(receiverAddress);

        this.interchange.setAttribute("Standard", "ANSI X.12");
        this.interchange.setAttribute("AuthorizationQual", authorizationQual);
        this.interchange.setAttribute("Authorization", authorization);
        this.interchange.setAttribute("SecurityQual", securityQual);
        this.interchange.setAttribute("Security", security);

        senderAddress.setAttribute("Qual", senderQual);
        senderAddress.setAttribute("Id", senderId);

        receiverAddress.setAttribute("Qual", receiverQual);
        receiverAddress.setAttribute("Id", receiverId);

        this.interchange.setAttribute("Date", date);
        this.interchange.setAttribute("Time", time);
        this.interchange.setAttribute("StandardsId", standardsId);
        this.interchange.setAttribute("Version", version);
        this.interchange.setAttribute("Control", control);
        this.interchange.setAttribute("AckRequest", ackRequest);
        this.interchange.setAttribute("TestIndicator", testIndicator);
    }

    /**
     * Builds the same interchange, sender and receiver layout as the ANSI variant, but sets
     * Standard to EDIFACT plus the syntax id and version; it sets no authorization, security,
     * standards id, version, acknowledgment or test attributes.
     */
    @Override
    public final void startEdifactInterchange(String syntaxId, String syntaxVersion, String senderId, String senderQual, String receiverId, String receiverQual, String date, String time, String control) {
        this.interchange = this.root.getOwnerDocument().createElement("interchange");
        this.interchange.setAttribute("Standard", "EDIFACT");
        this.root.appendChild(this.interchange);

        Element sender = this.interchange.getOwnerDocument().createElement("sender");
        this.interchange.appendChild(sender);

        Element receiver = this.interchange.getOwnerDocument().createElement("receiver");
        this.interchange.appendChild(receiver);

        Element senderAddress = sender.getOwnerDocument().createElement("address");
        sender.appendChild(senderAddress);

        Element receiverAddress = receiver.getOwnerDocument().createElement("address");
        receiver.appendChild(receiverAddress);

        senderAddress.setAttribute("Id", senderId);
        senderAddress.setAttribute("Qual", senderQual);

        receiverAddress.setAttribute("Id", receiverId);
        receiverAddress.setAttribute("Qual", receiverQual);

        this.interchange.setAttribute("SyntaxId", syntaxId);
        this.interchange.setAttribute("SyntaxVersion", syntaxVersion);
        this.interchange.setAttribute("Date", date);
        this.interchange.setAttribute("Time", time);
        this.interchange.setAttribute("Control", control);
    }

    /**
     * Updates the most recent interchange from trailer values, overwriting each attribute only
     * when Strings.isPresent accepts the argument, so absent trailer values keep what the start
     * call set. Authorization and security are applied before any lookup, but the address, date,
     * time and remaining values are applied only after both address elements are found; a missing
     * sender, receiver or address throws a RuntimeException.
     */
    @Override
    public final void finishInterchange(String authorizationQual, String authorization, String securityQual, String security, String senderQual, String senderId, String receiverQual, String receiverId, String date, String time, String standardsId, String version, String control, String ackRequest, String testIndicator) {
        if (Strings.isPresent(authorizationQual)) this.interchange.setAttribute("AuthorizationQual", authorizationQual);
        if (Strings.isPresent(authorization)) this.interchange.setAttribute("Authorization", authorization);
        if (Strings.isPresent(securityQual)) this.interchange.setAttribute("SecurityQual", securityQual);
        if (Strings.isPresent(security)) this.interchange.setAttribute("Security", security);

        // Finds the sender and receiver children that both start methods create, using
        // ElementQueries.findElement with a single name each.
        Element sender = ElementQueries.findElement(this.interchange, new String[]{"sender"});
        Element receiver = ElementQueries.findElement(this.interchange, new String[]{"receiver"});
        if ((sender != null) && (receiver != null)) {
            Element senderAddress = ElementQueries.findElement(sender, new String[]{"address"});
            if (senderAddress == null) {
                throw new RuntimeException("Unable to position on sender address tag while finishing interchange");
            }
            if (Strings.isPresent(senderQual)) {
                senderAddress.setAttribute("Qual", senderQual);
            }
            if (Strings.isPresent(senderId)) {
                senderAddress.setAttribute("Id", senderId);
            }

            Element receiverAddress = ElementQueries.findElement(receiver, new String[]{"address"});
            if (receiverAddress == null) {
                throw new RuntimeException("Unable to position on receiver address tag while finishing interchange");
            }
            if (Strings.isPresent(receiverQual)) {
                receiverAddress.setAttribute("Qual", receiverQual);
            }
            if (Strings.isPresent(receiverId)) {
                receiverAddress.setAttribute("Id", receiverId);
            }

            if (Strings.isPresent(date)) this.interchange.setAttribute("Date", date);
            if (Strings.isPresent(time)) this.interchange.setAttribute("Time", time);
            if (Strings.isPresent(standardsId)) this.interchange.setAttribute("StandardsId", standardsId);
            if (Strings.isPresent(version)) this.interchange.setAttribute("Version", version);
            if (Strings.isPresent(control)) this.interchange.setAttribute("Control", control);
            if (Strings.isPresent(ackRequest)) this.interchange.setAttribute("AckRequest", ackRequest);
            if (Strings.isPresent(testIndicator)) this.interchange.setAttribute("TestIndicator", testIndicator);
        } else {
            throw new RuntimeException("Unable to position on sender or receiver tag while finishing interchange");
        }
    }

    @Override
    public final void onStart() {
    }

    /**
     * Adds a group under the latest interchange and copies all eight header values onto it; an
     * interchange must already be open.
     */
    @Override
    public final void startGroup(String groupType, String applSender, String applReceiver, String date, String time, String control, String standardCode, String standardVersion) {
        this.group = this.interchange.getOwnerDocument().createElement("group");
        this.interchange.appendChild(this.group);

        this.group.setAttribute("GroupType", groupType);
        this.group.setAttribute("ApplSender", applSender);
        this.group.setAttribute("ApplReceiver", applReceiver);
        this.group.setAttribute("Date", date);
        this.group.setAttribute("Time", time);
        this.group.setAttribute("Control", control);
        this.group.setAttribute("StandardCode", standardCode);
        this.group.setAttribute("StandardVersion", standardVersion);
    }

    /**
     * Applies the same overwrite-if-present rule as finishInterchange to the current group; for
     * example, a call where only control is present changes just Control.
     */
    @Override
    public final void finishGroup(String groupType, String applSender, String applReceiver, String date, String time, String control, String standardCode, String standardVersion) {
        if (Strings.isPresent(groupType)) this.group.setAttribute("GroupType", groupType);
        if (Strings.isPresent(applSender)) this.group.setAttribute("ApplSender", applSender);
        if (Strings.isPresent(applReceiver)) this.group.setAttribute("ApplReceiver", applReceiver);
        if (Strings.isPresent(date)) this.group.setAttribute("Date", date);
        if (Strings.isPresent(time)) this.group.setAttribute("Time", time);
        if (Strings.isPresent(control)) this.group.setAttribute("Control", control);
        if (Strings.isPresent(standardCode)) this.group.setAttribute("StandardCode", standardCode);
        if (Strings.isPresent(standardVersion)) this.group.setAttribute("StandardVersion", standardVersion);
    }

    /**
     * Adds a transaction under the current group; segments created afterwards go under this node.
     */
    @Override
    public final void startTransaction(String docType, String control, String version) {
        this.transaction = this.group.getOwnerDocument().createElement("transaction");
        this.group.appendChild(this.transaction);

        this.transaction.setAttribute("DocType", docType);
        this.transaction.setAttribute("Control", control);
        this.transaction.setAttribute("Version", version);
    }

    /**
     * Delegates first so the transaction node exists and is linked, then adds Release, Agency and
     * Association to that new node.
     */
    @Override
    public final void startTransactionVersioned(String docType, String controlNumber, String version, String release, String agency, String association) {
        startTransaction(docType, controlNumber, version);
        this.transaction.setAttribute("Release", release);
        this.transaction.setAttribute("Agency", agency);
        this.transaction.setAttribute("Association", association);
    }

    /**
     * Leaves the transaction field unchanged, so later segments still go under it until
     * startTransaction replaces it.
     */
    @Override
    public final void endTransaction() {
    }

    /**
     * No node is created here; ensureSegment creates the segment when its first element or
     * composite arrives, so a segment with no elements leaves nothing in the tree.
     */
    @Override
    public final void startSegment(String id) {
    }

    /**
     * A null id returns before ensureSegment, so it neither opens a segment nor adds an element.
     */
    @Override
    public final void addElement(String id, String content) {
        if (id == null) return;
        ensureSegment(id);

        this.appender.addElement(id, content);
    }

    /**
     * Opens a segment if needed and remembers the new composite element so the following
     * addComponent calls fill it.
     */
    @Override
    public final void addComposite(String id) {
        if (id == null) return;
        ensureSegment(id);

        this.composite = this.appender.addComposite(id);
    }

    /**
     * Appends a subelement to the last composite; for example, seq 2 with content X gives a
     * subelement with Sequence 2 and text X.
     */
    @Override
    public final void addComponent(int seq, String content) {
        Document doc = this.composite.getOwnerDocument();
        Element subelement = doc.createElement("subelement");
        subelement.setAttribute("Sequence", String.valueOf(seq));
        subelement.appendChild(doc.createTextNode(content));
        this.composite.appendChild(subelement);
    }

    /**
     * The segment's Id comes from passing the first element's id through ElementIds.toSegmentId;
     * later elements reuse this segment until endSegment clears the field.
     */
    private void ensureSegment(String tagName) {
        if (this.segment == null) {
            tagName = ElementIds.toSegmentId(tagName);
            this.segment = ((Element) this.appender.createSegment(tagName));
            this.segment.setAttribute("Id", tagName);
        }
    }

    @Override
    public final void endSegment() {
        // Clearing the field is what makes the next element or composite start a new segment node.
        this.segment = null;
    }

    /**
     * onEnd and onClose do nothing, so the tree holds exactly what the earlier callbacks appended.
     */
    @Override
    public final void onEnd() {
    }

    @Override
    public final void onClose() {
    }
}
