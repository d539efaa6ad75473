/*
 * Cuts one transaction's DOM into a sequence of documents, each keeping one accepted occurrence of
 * a repeated loop in place of the others. The constructor looks up the configuration for the
 * transaction's DocType, and init drops rejected loops, leaves the first accepted loop in place
 * and detaches the later ones into a queue with their labels. Each extract call then swaps the
 * next queued loop into the place of the current one and returns the same Document object, so a
 * caller must finish with one result before calling extract again. getLabel gives the label of the
 * loop currently in place.
 */
package com.melvador.ediwriter.splitter.transaction;

import com.melvador.edireader.util.dom.DocumentUtil;
import com.melvador.edireader.util.dom.EdiDom;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DomSurgeon {

    public DomSurgeon(SplittingConfiguration splittingConfiguration, Document document) {

        this.document = document;

        if (splittingConfiguration == null) throw new RuntimeException("DomSurgeon requires a SplittingConfiguration");

        isQualifyingDataPresent = false;

        Element root = document.getDocumentElement();

        transaction = DocumentUtil.position(root, new String[]{"interchange", "group", "transaction"});

        documentType = transaction.getAttribute("DocType");

        configuration = splittingConfiguration.getConfigurationFor(documentType);

        // An unconfigured DocType leaves isQualifyingDataPresent false, so extract returns null at
        // once and the transaction yields no output.
        if (configuration == null) {
            firstSegmentInLoop = null;
            isSplittingEnabled = false;
        } else {
            firstSegmentInLoop = configuration.getFirstSegmentInLoop();
            isSplittingEnabled = init();
        }

    }

    /**
     * Returns true only when at least two loops are accepted, since the first accepted loop stays
     * in the tree and only later ones are queued.
     */
    private boolean init() {
        boolean result = false;

        if (firstSegmentInLoop == null) return result;

        boolean firstLoopReceived = true;

        for (Element loop : DocumentUtil.getChildren(transaction, "loop")) {
            String loopId = loop.getAttribute("Id");
            // The loop Id is fixed by the first loop that starts with the configured segment;
            // later loops are then matched by that Id alone, whether or not they start with the
            // segment.
            if (loopName == null) {
                if (EdiDom.loopStartsWithSegment(loop, firstSegmentInLoop)) {
                    loopName = loopId;
                } else {
                    continue;
                }
            } else {
                if (!loopName.equals(loopId)) continue;
            }

            String label = configuration.accepts(loop);
            if (label == null) {
                // Rejected loops are dropped from the tree for good, so no extracted document
                // contains them.
                loop.getParentNode().removeChild(loop);
            } else {
                isQualifyingDataPresent = true;
                if (firstLoopReceived) {
                    labelOfAppliedFilter = label;
                    firstLoopReceived = false;
                    continue;
                }
                Node removed = loop.getParentNode().removeChild(loop);
                loops.add(removed);
                labels.add(label);
                result = true;
            }
        }

        return result;
    }

    // Return null if no more documents can be extracted
    public Document extract() {

        // Example: with loops A, B, C and D of the chosen Id and B rejected, the first call
        // returns the tree holding A, the next two calls swap in C and then D, and the fourth call
        // returns null.
        if (!isQualifyingDataPresent) return null;

        // With exactly one accepted loop the tree is returned unchanged once, then null.
        if (!isSplittingEnabled) {
            if (extractHasBeenCalled) {
                return null;
            } else {
                extractHasBeenCalled = true;
                return document;
            }
        }

        Document result = document;
        if (extractHasBeenCalled) {
            if (loops.size() == 0) {
                result = null;
            } else {
                Node newChild = loops.removeFirst();
                labelOfAppliedFilter = labels.removeFirst();
                // Only the first loop with the chosen Id is replaced, because of the break, and
                // the loop being replaced is discarded rather than queued again.
                List<Element> oldChildren = DocumentUtil.getChildrenHavingAttribute(transaction, "loop", "Id", loopName);
                for (Element oldChild : oldChildren) {
                    Node parent = oldChild.getParentNode();
                    parent.insertBefore(newChild, oldChild);
                    parent.removeChild(oldChild);
                    break;
                }
            }
        }

        extractHasBeenCalled = true;
        return result;
    }

    public Document getDocument() {
        return document;
    }

    public boolean isExtractHasBeenCalled() {
        return extractHasBeenCalled;
    }

    public void setExtractHasBeenCalled(boolean extractHasBeenCalled) {
        this.extractHasBeenCalled = extractHasBeenCalled;
    }

    public String getLabel() {
        return labelOfAppliedFilter;
    }

    private final Document document;
    private final Element transaction;
    private final String documentType;
    private final String firstSegmentInLoop;
    private final DocumentSplittingConfiguration configuration;
    private final LinkedList<Node> loops = new LinkedList<>();
    private final LinkedList<String> labels = new LinkedList<>();
    private final boolean isSplittingEnabled;

    private boolean isQualifyingDataPresent;
    private String loopName;
    private boolean extractHasBeenCalled;
    private String labelOfAppliedFilter;
}
