package com.melvador.edireader.validator;

import com.melvador.edireader.util.FixedLength;
import com.melvador.edireader.util.dom.ChildElements;
import com.melvador.edireader.util.dom.DocumentUtil;
import com.melvador.edireader.util.dom.EdiDom;
import com.melvador.edireader.validator.element.ElementLevelComplianceError;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The AcknowledgementGeneratorEDIFACT is responsible for constructing, by way of editing the CONTRL
 * message template which contains the base acknowledgement,
 * an customized acknowledgement of the reception of one or more
 * inbound EDIFACT message. A list of instances of ComplianceError provides
 * only the erroneous segments and elements for each inbound message.
 * The CONTRL template is EDIFACT with segment and element IDs decorated so
 * that it can be decorated or marked up with information about errors that were
 * detected with it, generating a suitable CONTRL message..
 * <p/>
 * Note: the generator does not provide any of the envelope-related
 * bookkeeping information such as interchange control number, sender/recipient
 * identifications, group control numbers, etc. It is meant to be integrated
 * with business logic which maintains those.
 */
class AcknowledgementGeneratorEDIFACT extends AbstractAcknowledgementGenerator {

    /**
     * New UCI and UCM segments are inserted before the template UCI, followed by a UCS for each
     * new segment position and a UCD for each element error. The template UCI and UCM are removed
     * at the end.
     */
    @Override
    protected void edit(Document ackTemplate, List<ComplianceError> complianceErrors) {
        if (complianceErrors == null || complianceErrors.size() == 0)
            return;

        Element root = ackTemplate.getDocumentElement();
        Element transaction = DocumentUtil.position(root, new String[]{"interchange", "group", "transaction"});
        if (transaction == null)
            throw new InternalError("Unable to position on message in CONTRL template");

        Node node = DocumentUtil.position(transaction, new String[]{"segment"});
        if (node == null)
            throw new InternalError("Unable to position on first segment in CONTRL template");

        Element templateUCI = null;
        Element templateUCM = null;
        // All sibling segments are scanned; if UCI or UCM occurs more than once, the last
        // occurrence is the one used.
        do {
            if (node instanceof Element) {
                Element element = (Element) node;
                String segmentId = element.getAttribute("Id");
                if ("UCI".equals(segmentId))
                    templateUCI = element;
                else if ("UCM".equals(segmentId))
                    templateUCM = element;
            }
            node = node.getNextSibling();
        } while (node != null);

        if (templateUCI == null)
            throw new InternalError("Unable to position on UCI segment in CONTRL template");

        if (templateUCM == null)
            throw new RuntimeException("Unable to position on UCM segment in CONTRL template");

        // Must run before createUCM: both insert before the template UCI, so this order puts UCI
        // ahead of UCM.
        Element cloneableComposite = createUCI(templateUCI);

        createUCM(transaction, templateUCI, templateUCM);

        // Zero means no UCS has been written yet; an error at segment position 0 therefore gets no
        // UCS.
        int segmentPositionOfCurrentUCS = 0;

        for (ComplianceError complianceError : complianceErrors) {
            int segmentPosition = complianceError.getSegmentPosition();
            // A UCS is emitted only when the position differs from the previous error's, so errors
            // must arrive grouped by segment. Positions 3,3,5 give two UCS segments; 3,5,3 give
            // three.
            if (segmentPositionOfCurrentUCS != segmentPosition) {
                segmentPositionOfCurrentUCS = segmentPosition;
                Node ucs = createSegment(templateUCI.getOwnerDocument(), "UCS", 2);
                setValue(ucs, "UCS01", String.valueOf(segmentPosition));
                templateUCI.getParentNode().insertBefore(ucs, templateUCI);
            }

            // Segment- and loop-level errors contribute only their UCS.
            if (complianceError.isSegmentLevel() || complianceError.isLoopLevel())
                continue;

            // Any other error is an ElementLevelComplianceError.
            ElementLevelComplianceError elementLevelError = (ElementLevelComplianceError) complianceError;
            Node ucd = createSegment(templateUCI.getOwnerDocument(), "UCD", 4);
            setValue(ucd, "UCD01", elementLevelError.getCONTRLCode());

            int elementPosition = elementLevelError.getElementPosition();
            int subElementPosition = elementLevelError.getSubElementPosition();

            // The composite's first two children must be elements, each with a text node first;
            // they receive the element and sub-element positions.
            if (subElementPosition > 0) {  // it's a subelement-level error
                // Renamed from UCI02 so the composite matches its place in the UCD.
                cloneableComposite.setAttribute("Id", "UCD02");
                Element subelement = (Element) cloneableComposite.getFirstChild();
                subelement.setAttribute("Sequence", "1");
                subelement.getFirstChild().setNodeValue(String.valueOf(elementPosition));
                subelement = (Element) subelement.getNextSibling();
                subelement.setAttribute("Sequence", "2");
                subelement.getFirstChild().setNodeValue(String.valueOf(subElementPosition));
                setValue(ucd, "UCD02", cloneableComposite);
                templateUCI.getParentNode().insertBefore(ucd, templateUCI);
                // Once inserted, the composite belongs to this UCD, so a deep copy takes its place
                // for the next sub-element error.
                cloneableComposite = (Element) cloneableComposite.cloneNode(true);
            } else {   // it's an element-level error
                setValue(ucd, "UCD02", String.valueOf(elementPosition));
                templateUCI.getParentNode().insertBefore(ucd, templateUCI);
            }
        }

        // don't include the template acknowledgement segments
        templateUCI.getParentNode().removeChild(templateUCI);
        templateUCM.getParentNode().removeChild(templateUCM);
    }

    /**
     * Returns a deep copy of the template's UCI02 composite. The copy is taken before setValue,
     * because inserting uci02 into the new UCI moves it out of the template.
     */
    private Element createUCI(Element templateUCI) {
        Node uci = createSegment(templateUCI.getOwnerDocument(), "UCI", 4);

        // first element comes from template UCI
        Node uci01 = EdiDom.findChildWithId(templateUCI, "UCI01");
        // Copied as text; the template element stays in place.
        setValue(uci, "UCI01", EdiDom.valueOfElement(uci01));

        // second element is a composite taken from the template UCI;
        // a clone of it is kept for reuse in the UCD segments
        Node uci02 = EdiDom.findChildWithId(templateUCI, "UCI02");
        Element cloneableComposite = (Element) uci02.cloneNode(true);
        // A sender without qualifier is a plain element; its copy is given the two sub-elements.
        if (!(cloneableComposite.getFirstChild() instanceof Element)) {
            Document document = templateUCI.getOwnerDocument();
            cloneableComposite.setAttribute("Composite", "yes");
            cloneableComposite.setTextContent(null);
            for (int i = 0; i < 2; i++)
                cloneableComposite.appendChild(document.createElement("subelement")).appendChild(document.createTextNode(""));
        }
        setValue(uci, "UCI02", uci02);

        // third element comes from template UCI
        Node uci03 = EdiDom.findChildWithId(templateUCI, "UCI03");
        // Moved, not copied, into the new UCI.
        setValue(uci, "UCI03", uci03);

        // fourth element is a constant: code 7
        setValue(uci, "UCI04", "7");

        // now insert the segment
        templateUCI.getParentNode().insertBefore(uci, templateUCI);
        return cloneableComposite;
    }

    private void createUCM(Element transaction, Element templateUCI, Element templateUCM) {
        // UCM01 is copied as text, while the UCM02 node is moved from the template.
        Node ucm = createSegment(templateUCM.getOwnerDocument(), "UCM", 3);

        Node ucm01 = EdiDom.findChildWithId(templateUCM, "UCM01");
        setValue(ucm, "UCM01", EdiDom.valueOfElement(ucm01));

        Node ucm02 = EdiDom.findChildWithId(templateUCM, "UCM02");
        setValue(ucm, "UCM02", ucm02);

        // third element is constant: 4, because next there will be
        // at least one UCS segment stating the first error
        setValue(ucm, "UCM03", "4");

        // now insert the segment
        templateUCM.getParentNode().insertBefore(ucm, templateUCI);
    }

    /**
     * Builds a segment with numbered, empty elements; ("UCD", 4) yields UCD01 to UCD04. Each
     * element holds an empty text node so setValue can assign through getFirstChild.
     */
    private static Node createSegment(Document document, String segmentId, int numberOfElements) {
        Element segmentNode = document.createElement("segment");
        segmentNode.setAttribute("Id", segmentId);
        for (int i = 1; i <= numberOfElements; i++) {
            Element elementNode = document.createElement("element");
            String elementId = segmentId +
                    FixedLength.leadingZeros(String.valueOf(i), 2);
            elementNode.setAttribute("Id", elementId);
            elementNode.appendChild(document.createTextNode(""));
            segmentNode.appendChild(elementNode);
        }
        return segmentNode;
    }

    /**
     * If no element has the Id, a non-empty value is appended as a new element; a null or empty
     * value is then dropped.
     */
    private static void setValue(Node segmentNode, String elementId, String value) {
        boolean success = false;
        if (segmentNode != null) {
            for (Element childElement : new ChildElements(segmentNode)) {
                if (elementId.equals(childElement.getAttribute("Id"))) {
                    childElement.getFirstChild().setNodeValue(value);
                    success = true;
                    break;
                }
            }
        }

        // In a CONTRL message, any element following the one indicating the error may be omitted
        // so if an element is not even found in the message, we may simply create it.
        if (!success && value != null && value.length() != 0)
            createMissingElement(segmentNode, elementId, value);
    }

    /**
     * Unlike the String overload, this never creates a missing element; without a match the
     * composite is not inserted.
     */
    private void setValue(Node segmentNode, String elementId, Node composite) {
        Node elementNode = null;
        if (segmentNode != null) {
            for (Element childElement : new ChildElements(segmentNode)) {
                if (elementId.equals(childElement.getAttribute("Id"))) {
                    elementNode = childElement;
                    break;
                }
            }
        }
        if (elementNode == null)
            return;

        segmentNode.replaceChild(composite, elementNode);
    }

    /**
     * Appended at the end of the segment, whatever the Id order.
     */
    private static void createMissingElement(Node segmentNode, String elementId, String value) {
        Document document = segmentNode.getOwnerDocument();
        Element elementNode = document.createElement("element");
        elementNode.setAttribute("Id", elementId);
        elementNode.appendChild(document.createTextNode(value));
        segmentNode.appendChild(elementNode);
    }

}
