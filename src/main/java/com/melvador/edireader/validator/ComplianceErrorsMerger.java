/*
 * Inserts a complianceError element, with position attributes and a message child, into a DOM
 * document for each ComplianceError, next to the item the error refers to. The public merge stores
 * the document, its first interchange and a prototype element in fields before placing errors one
 * by one, so the helpers depend on it running first. Placement walks group, transaction and
 * segment children by 1-based position, counting segments nested in loops, then descends to
 * element or sub-element for element-level errors. Positions past the end fall back to the last
 * match.
 */
package com.melvador.edireader.validator;

import com.melvador.edireader.util.NameConverter;
import com.melvador.edireader.util.dom.DocumentUtil;
import com.melvador.edireader.validator.element.ElementLevelComplianceError;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ComplianceErrorsMerger {
    private Element theInterchange;
    private Element complianceErrorPrototype;
    private Document document;
    private int segmentCount;

    public void merge(Document document, List<ComplianceError> complianceErrors) {
        // With no errors, the document is left untouched and no fields are set.
        if (null == complianceErrors || complianceErrors.isEmpty()) {
            return;
        }
        this.document = document;
        Element root = document.getDocumentElement();
        theInterchange = DocumentUtil.getFirstChild(root, "interchange");
        // Created once per call and deep-cloned for each error.
        complianceErrorPrototype = document.createElement("complianceError");
        for (ComplianceError ce : complianceErrors) {
            merge(ce);
        }
    }

    private void merge(ComplianceError ce) {
        int functionalGroupPosition = ce.getFunctionalGroupPosition();
        // A position of 0, which ComplianceError's shorter constructor leaves, is taken as 1.
        if (functionalGroupPosition == 0) functionalGroupPosition = 1;
        int transactionPosition = ce.getTransactionPosition();
        if (transactionPosition == 0) transactionPosition = 1;
        int segmentPosition = ce.getSegmentPosition();
        if (segmentPosition == 0) segmentPosition = 1;

        Element complianceErrorElement = (Element) complianceErrorPrototype.cloneNode(true);
        complianceErrorElement.setAttribute("segmentPosition", String.valueOf(segmentPosition));
        complianceErrorElement.setAttribute("groupPosition", String.valueOf(functionalGroupPosition));
        complianceErrorElement.setAttribute("transactionPosition", String.valueOf(transactionPosition));
        Element message = document.createElement("message");
        message.setTextContent(ce.getMessage());
        // A null reference node makes insertBefore append, so the message becomes the last child.
        complianceErrorElement.insertBefore(message, null);

        // position on the segment where the error is
        Element segmentElement = positionOnSegment(functionalGroupPosition, transactionPosition, segmentPosition);
        // Without a group, transaction or segment to follow, the error goes at the end of the interchange.
        if (segmentElement == null) {
            theInterchange.appendChild(complianceErrorElement);
            return;
        }

        // Segment-level errors become the segment's next sibling; insertBefore with a null next
        // sibling appends at the end of the parent.
        if (ce.isSegmentLevel())
            segmentElement.getParentNode().insertBefore(complianceErrorElement, segmentElement.getNextSibling());
        else if (ce.isElementLevel()) {
            // Element-level errors must be ElementLevelComplianceError instances, or the cast
            // fails.
            ElementLevelComplianceError ee = (ElementLevelComplianceError) ce;
            int elementPosition = ee.getElementPosition();
            complianceErrorElement.setAttribute("elementPosition", String.valueOf(elementPosition));

            Element ediElementElement = positionOnElement(segmentElement, elementPosition);

            if (ediElementElement == null)
                segmentElement.getParentNode().insertBefore(complianceErrorElement, segmentElement.getNextSibling());
            else if (ee.isSubElement()) {
                int subElementPosition = ee.getSubElementPosition();
                complianceErrorElement.setAttribute("subElementPosition", String.valueOf(subElementPosition));
                Element subElement = positionOnSubElement(ediElementElement, subElementPosition);
                // When the element has no sub-element children, the error goes after the element.
                if (subElement == null) subElement = ediElementElement;
                subElement.getParentNode().insertBefore(complianceErrorElement, subElement.getNextSibling());
            } else
                ediElementElement.getParentNode().insertBefore(complianceErrorElement, ediElementElement.getNextSibling());
        } else if (ce.isLoopLevel()) {
            // Loop-level errors go after the segment's parent, which is a loop element or, for a
            // top-level segment, the transaction.
            Element loop = positionOnLoop(segmentElement);
            loop.getParentNode().insertBefore(complianceErrorElement, loop.getNextSibling());
        }
    }

    private Element positionOnLoop(Element segmentElement) {
        return (Element) segmentElement.getParentNode();
    }

    private Element positionOnSegment(int functionalGroupPosition, int transactionPosition, int segmentPosition) {
        List<Element> groups = DocumentUtil.getChildren(theInterchange, "group");

        // find the Nth <group> child
        int groupNumber = 0;
        Element targetGroup = null;
        // A position past the end leaves the last group chosen, so a null result means only that
        // there is no group.
        for (Element group : groups) {
            groupNumber++;
            targetGroup = group;
            if (groupNumber == functionalGroupPosition)
                break;
        }
        if (targetGroup == null) return null; // out of range

        List<Element> transactions = DocumentUtil.getChildren(targetGroup, "transaction");

        // find the Nth <transaction> child
        int transactionNumber = 0;
        Element targetTransaction = null;
        // Same rule as for groups: a position that is too large selects the last transaction.
        for (Element transaction : transactions) {
            transactionNumber++;
            targetTransaction = transaction;
            if (transactionNumber == transactionPosition)
                break;
        }
        if (targetTransaction == null) return null; // out of range

        List<Element> segmentsAndLoops = DocumentUtil.getChildren(targetTransaction);

        // count all <segment> elements, including those nested in loops - return the Nth one
        segmentCount = 0;
        Element segment = positionOnSegment(segmentPosition, segmentsAndLoops);
        // Past the last segment, the walk has counted them all and the last one is taken.
        if (segment == null && segmentCount > 0) {
            // For example, position 10 in a transaction with 7 segments: the first walk returns
            // null with segmentCount at 7, and the second returns the 7th segment.
            final int lastSegment = segmentCount;
            segmentCount = 0;
            segment = positionOnSegment(lastSegment, segmentsAndLoops);
        }
        return segment;
    }

    /**
     * Returns the first element whose Id's two-digit suffix value is at least elementPosition,
     * otherwise the last element, or null if there are none. For example, N101, N102 and N104 with
     * position 3 yield N104.
     */
    private Element positionOnElement(Element segment, int elementPosition) {
        Element result = null;
        for (Element e : DocumentUtil.getChildren(segment, "element")) {
            result = e;
            String id = e.getAttribute("Id");
            if (NameConverter.valueOf2TrailingDigits(id) >= elementPosition)
                break;
        }
        return result;
    }

    /**
     * Same search on subelement Sequence attributes; a non-numeric Sequence throws
     * NumberFormatException.
     */
    private Element positionOnSubElement(Element ediElementElement, int subElementPosition) {
        Element result = null;
        for (Element e : DocumentUtil.getChildren(ediElementElement, "subelement")) {
            result = e;
            String sequence = e.getAttribute("Sequence");
            if (Integer.parseInt(sequence) >= subElementPosition)
                break;
        }
        return result;
    }

    /**
     * Depth-first walk that counts segment elements in document order, descending into loop
     * children, and returns the one at which the running count reaches segmentPosition; other tags
     * are skipped.
     */
    private Element positionOnSegment(int segmentPosition, List<Element> segmentsAndLoops) {

        for (Element segmentOrLoop : segmentsAndLoops) {
            String tagName = segmentOrLoop.getTagName();
            if ("segment".equals(tagName)) {
                segmentCount++;
                if (segmentPosition == segmentCount)
                    return segmentOrLoop;
            } else if ("loop".equals(tagName)) {
                Element e = positionOnSegment(segmentPosition, DocumentUtil.getChildren(segmentOrLoop));
                if (e != null) return e;
            }
        }
        return null;
    }
}
