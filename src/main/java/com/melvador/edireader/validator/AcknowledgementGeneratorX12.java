package com.melvador.edireader.validator;

import com.melvador.edireader.util.FixedLength;
import com.melvador.edireader.util.dom.DocumentUtil;
import com.melvador.edireader.validator.element.ElementLevelComplianceError;
import com.melvador.edireader.validator.segment.SegmentWithElementErrors;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The AcknowledgementGeneratorX12 is responsible for constructing, by way of editing
 * of the 997 message template which contains the base acknowledgement,
 * an customized acknowledgement of the reception of one or more
 * inbound X12 message. A List of instances of ComplianceError provides
 * only the erroneous segments and elements for each inbound message.
 * The 997 template is X12 with segment and tag IDs decorated so
 * that it can be decorated or marked up with information about errors that were
 * detected with it, generating a suitable 997 message..
 * <p/>
 * Note: apart from an interchange control number derived from the current time,
 * the generator does not provide any of the envelope-related
 * bookkeeping information such as sender/recipient
 * identifications, group control numbers, etc. It is meant to be integrated
 * with business logic which maintains those.
 */
class AcknowledgementGeneratorX12 extends AbstractAcknowledgementGenerator {

    /**
     * Stamps a control number, marks AK5 and AK9 as rejected, then inserts AK3/AK4 segments before
     * AK5 in list order.
     */
    @Override
    protected void edit(Document doc, List<ComplianceError> complianceErrors) {
        if (complianceErrors == null || complianceErrors.size() == 0)
            return;

        // Set an interchange control number attribute based on the
        // current time
        generateInterchangeControlNumber(doc);

        Node node;
        Element ak5 = null;
        Element ak9 = null;
        String msg = "Unable to position on first segment in 997 template";
        // Any exception while positioning is reported as the same InternalError.
        try {
            // find the first segment of the transaction in the template
            node = DocumentUtil.position(doc.getDocumentElement(), new String[]{"interchange", "group", "transaction", "segment"});
            if (node == null)
                throw new InternalError(msg);
        } catch (Exception e) {
            throw new InternalError(msg);
        }

        // The scan stops at the first AK9, so an AK5 after it is never found; the last AK5 before
        // it is used.
        do {
            if (node instanceof Element) {
                Element element = (Element) node;
                String segmentId = element.getAttribute("Id");
                if ("AK9".equals(segmentId)) {
                    ak9 = element;
                    break;
                } else if ("AK5".equals(segmentId)) {
                    ak5 = element;
                }
            }
            node = node.getNextSibling();
        } while (node != null);

        if (ak5 == null)
            throw new InternalError("Unable to position on AK5 segment in 997 template");

        if (ak9 == null)
            throw new RuntimeException("Unable to position on AK9 segment in 997 template");

        // Set the AK5 acceptance status code to rejected
        setValues(ak5, "R", null, null, null);

        // similarly, "R" in AK9 signals Rejected
        setValues(ak9, "R", null, null, null);

        // next, generate the error segments, one set per compliance error instance
        Element akSegment = (Element) ak9.cloneNode(true);

        // AK3/AK4 are clones of the already edited AK9 and relabeled, so they take on its element
        // layout and its "R".
        for (ComplianceError complianceError : complianceErrors) {

            // Segment- and loop-level errors give one AK3: name, position, an empty third value,
            // and the 997 code.
            if (complianceError.isSegmentLevel() || complianceError.isLoopLevel()) {
                akSegment.setAttribute("Id", "AK3");
                Element ak3Segment = (Element) akSegment.cloneNode(true);
                setValues(ak3Segment, complianceError.getSegmentName(), String.valueOf(complianceError.getSegmentPosition()), "", complianceError.get997Code());
                ak5.getParentNode().insertBefore(ak3Segment, ak5);
            } else {
                ElementLevelComplianceError ece = (ElementLevelComplianceError) complianceError;
                // Each element error gives its own AK3 followed by an AK4, so two errors in one
                // segment produce two AK3 segments.
                SegmentWithElementErrors segmentWithElementErrors = new SegmentWithElementErrors(ece);
                // generate an AK3 representing each invalid segment
                akSegment.setAttribute("Id", "AK3");
                Element ak3Segment = (Element) akSegment.cloneNode(true);
                setValues(ak3Segment, segmentWithElementErrors.getSegmentName(), String.valueOf(segmentWithElementErrors.getSegmentPosition()), "", segmentWithElementErrors.get997Code());
                ak5.getParentNode().insertBefore(ak3Segment, ak5);
                // generate an AK4 representing each invalid element
                akSegment = (Element) ak9.cloneNode(true);
                // The working copy is re-cloned from AK9 here, and any later AK3 relabels this
                // same copy.
                akSegment.setAttribute("Id", "AK4");
                Element ak4Segment = (Element) akSegment.cloneNode(true);
                // emptyInsteadOfNull blanks these fields instead of leaving the text cloned from
                // AK9.
                setValues(ak4Segment, String.valueOf(ece.getElementPosition()), emptyInsteadOfNull(ece.getDictionaryId()), ece.get997Code(), emptyInsteadOfNull(ece.getInvalidValue()));
                ak5.getParentNode().insertBefore(ak4Segment, ak5);
            }

        }
    }

    /**
     * Sets the Control attribute on the interchange element.
     */
    private void generateInterchangeControlNumber(Document document) {
        Element interchangeNode;
        String msg = "Unable to position on interchange in 997 template";
        try {
            interchangeNode = DocumentUtil.position(document.getDocumentElement(), new String[]{"interchange"});
            if (interchangeNode == null)
                throw new InternalError(msg);
        } catch (Exception e) {
            throw new InternalError(msg);
        }

        // The remainder stays below one billion, so it fits in nine digits and in an int. For
        // example, 1700000123456 ms gives 123456. Values repeat about every 11.6 days, and two
        // runs in the same millisecond get equal numbers.
        long modulus = 1000000000L;  // 1 Billion
        long millis = System.currentTimeMillis();
        int serialNumber = (int) (millis % modulus);

        // use the low digits of the current time as the interchange control number
        String controlNumber = FixedLength.valueOf(serialNumber, 9);
        interchangeNode.setAttribute("Control", controlNumber);
    }

}
