package com.melvador.edireader.validation;

import com.melvador.edireader.EDIAttributes;
import com.melvador.edireader.util.Strings;
import com.melvador.edireader.util.dom.ChildElements;
import com.melvador.edireader.util.dom.ElementQueries;
import com.melvador.edireader.util.dom.NodeUtils;
import com.melvador.edireader.error.element.ElementError;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/*
 Produces a CONTRL acknowledgment by rewriting a template so that it
 reports a list of errors.
 */
final class ContrlAcknowledgment extends AcknowledgmentWriter
{
    public ContrlAcknowledgment(SegmentGroups spec)
    {
        super(spec);
    }

    /**
     * Re-write the CONTRL template to report the given errors.
     */
    protected final void populate(Document document, List errors)
    {
        // An empty or null error list leaves the template unchanged.
        if (errors == null || errors.isEmpty()) return;

        // Locate the transaction in the template
        final Element interchange = ElementQueries.findByPath(document.getDocumentElement(), new String[]{"interchange", "group", "transaction"});
        if (interchange == null) throw new RuntimeException("Unable to position on message in CONTRL template");

        Node node = ElementQueries.findByPath(interchange, new String[]{"segment"});
        if (node == null) throw new RuntimeException("Unable to position on first segment in CONTRL template");

        Element uci = null;
        Element ucm = null;
        // Takes the first UCI and the first UCM among the transaction's child nodes, stopping
        // early once both are found or at the last sibling.
        while (uci == null || ucm == null)
        {
            // getId returns null for text nodes such as whitespace, so they never match.
            final String id = getId(node);
            if ("UCI".equals(id) && (uci == null))
            {
                uci = (Element) node;
            }
            else if ("UCM".equals(id) && (ucm == null))
            {
                ucm = (Element) node;
            }

            node = node.getNextSibling();
            if (node == null) break;
        }

        if (uci == null) throw new RuntimeException("Unable to position on UCI segment in CONTRL template");

        {
            // Step 1: Set UCI04 to '4'
            String elementId = "UCI04";
            Element element = null;
            for (Object child : new ChildElements(uci))
            {
                final Element e = (Element) child;
                if (elementId.equals(e.getAttribute("Id")))
                {
                    element = e;
                    break;
                }
            }
            if (element == null) throw new RuntimeException("Unable to position on UCI04 element in CONTRL template");
            element.setTextContent("4");
        }

        // Without a UCM in the template, the UCI becomes the UCM and a copy of it is inserted before it as the UCI
        if (ucm == null)
        {
            final Node theClone = uci.cloneNode(true);
            final Node parent = uci.getParentNode();
            parent.insertBefore(theClone, uci);
            ucm = uci;
            uci = (Element) theClone;
            ucm.setAttribute("Id", "UCM");

            // Rename the first two elements and extend UCM02 to five components
            Node segment = ucm.getFirstChild();
            segment.getAttributes().getNamedItem("Id").setTextContent("UCM01");
            node = segment.getNextSibling();
            node.getAttributes().getNamedItem("Id").setTextContent("UCM02");
            Node element10 = node.getFirstChild();
            Node element20 = element10.getNextSibling();
            // The second component is cloned three times to give components with Sequence 3, 4 and
            // 5.
            Node element30 = element20.cloneNode(true);
            element30.getAttributes().getNamedItem("Sequence").setTextContent("3");
            node.appendChild(element30);
            Node element40 = element30.cloneNode(true);
            element40.getAttributes().getNamedItem("Sequence").setTextContent("4");
            node.appendChild(element40);
            Node element50 = element40.cloneNode(true);
            element50.getAttributes().getNamedItem("Sequence").setTextContent("5");
            node.appendChild(element50);
            // The UCM02 values come from the first item of the first group in the spec, cast to
            // EDIAttributes.
            SegmentGroup group = (SegmentGroup) getSpec().getGroups().get(0);
            EDIAttributes transaction = (EDIAttributes) group.getItems().get(0);
            String control = transaction.getValue("Control");
            String docType = transaction.getValue("DocType");
            String version = transaction.getValue("Version");
            String release = transaction.getValue("Release");
            String agency = transaction.getValue("Agency");
            String association = transaction.getValue("Association");
            segment.setTextContent(control);
            element10.setTextContent(docType);
            element20.setTextContent(version);
            element30.setTextContent(release);
            element40.setTextContent(agency);
            element50.setTextContent(association);

            // Remove any elements after UCM02
            node = node.getNextSibling();
            // Only siblings inside the UCM after UCM02 are removed, leaving the UCM with two
            // elements.
            while (node != null)
            {
                final Node current = node;
                node = node.getNextSibling();
                current.getParentNode().removeChild(current);
            }
        }

        // UCI02 serves as the model for composite UCD02 elements
        Element ucd02 = (Element) NodeUtils.findById(uci, "UCI02");

        for (Object error1 : errors)
        {
            final SegmentBase error = (SegmentBase) error1;

            // Select the UCM for the transaction set
            final int tran = error.getTransactionNumber();
            final Element cm;
            // Transaction numbers 0 and 1 both map to the first UCM.
            if (tran < 2)
            {
                cm = ucm;
            }
            else
            {
                int count = 1;
                Node n = ucm;
                do
                {
                    n = n.getNextSibling();
                    if (n == null) throw new RuntimeException("Unable to select UCM");
                } while (!"UCM".equals(getId(n)) || ++count != tran);
                cm = (Element) n;
            }
            if (cm == null) throw new RuntimeException("Unexpected error: Unable to find UCM corresponding to message " + tran);

            // Set UCM03 to '4'
            setElementValue(cm, "UCM03", "4");

            // Find the UCS corresponding to the rejected segment
            int segment = error.getPosition();
            Element ucs = null;
            Element ucd = null;
            Node node1 = cm;
            // Scans forward from the UCM. A UCS with a matching UCS01 is reused and UCDs are
            // skipped. Any other node, such as the next UCM, ends the scan and becomes the
            // insertion point.
            while ((node1 = node1.getNextSibling()) != null)
            {
                final String id = getId(node1);
                if ("UCS".equals(id))
                {
                    final String s = NodeUtils.asText(NodeUtils.findById(node1, "UCS01"));
                    // A UCS01 that is not numeric throws NumberFormatException here.
                    final int segno = Integer.parseInt(s);
                    if (segno == segment)
                    {
                        ucs = (Element) node1;
                        break;
                    }
                }
                else if (!"UCD".equals(id))
                {
                    ucd = (Element) node1;
                    break;
                }
            }
            if (ucs == null)
            {
                // create the UCS
                ucs = createSegment(cm.getOwnerDocument(), "UCS", 2);
                setElementValue(ucs, "UCS01", String.valueOf(segment));
                // When the scan hit the end, ucd is null and insertBefore appends the new UCS
                // after the last child.
                cm.getParentNode().insertBefore(ucs, ucd);
            }

            // Set UCS02
            setElementValue(ucs, "UCS02", String.valueOf(error.getValue()));

            if (!error.isError() && !error.isIgnorable())
            {
                // Add a UCD01 for the data error
                final ElementError elementError = (ElementError) error;
                final Element sub = createSegment(uci.getOwnerDocument(), "UCD", 4);
                setElementValue(sub, "UCD01", elementError.getValue());

                // Add a UCD02 for the data element or composite component. Composite
                // components end up as element value sub-elements
                final int element = elementError.getElementIndex();
                final int component = elementError.getRepetitionIndex();
                if (component > 0)
                {
                    // ucd02 is replaced by its own renamed clone, so each later composite is
                    // cloned from the previous one.
                    ucd02 = (Element) ucd02.cloneNode(true);
                    ucd02.setAttribute("Id", "UCD02");
                    final Element c1 = (Element) ucd02.getFirstChild();
                    c1.setAttribute("Sequence", "1");
                    // Assumes each component's first child is a text node holding its value.
                    c1.getFirstChild().setNodeValue(String.valueOf(element));
                    final Element c2 = (Element) c1.getNextSibling();
                    c2.setAttribute("Sequence", "2");
                    c2.getFirstChild().setNodeValue(String.valueOf(component));
                    // Insert the composite at the proper place in the segment
                    Node refChild = null;
                    if (sub != null)
                    {
                        for (Object child : new ChildElements(sub))
                        {
                            final Element e = (Element) child;
                            if ("UCD02".equals(getId(e)))
                            {
                                refChild = e;
                                break;
                            }
                        }
                    }
                    // The composite replaces the skeletal UCD02 made by createSegment.
                    if (refChild != null) sub.replaceChild(ucd02, refChild);
                }
                else
                {
                    setElementValue(sub, "UCD02", String.valueOf(element));
                }

                // Insert the new UCD after the UCDs that follow the UCS
                Node node2 = ucs;
                do
                {
                    node2 = node2.getNextSibling();
                } while (node2 != null && "UCD".equals(getId(node2)));
                ucs.getParentNode().insertBefore(sub, node2);
            }
        }
    }

    // Id attribute of an element; null for any other node
    private static String getId(Node node)
    {
        if (node instanceof Element)
        {
            return ((Element) node).getAttribute("Id");
        }
        return null;
    }

    // Create a skeletal element structure for a segment with a particular Id and a particular number of elements
    private static Element createSegment(Document document, String id, int elementsCount)
    {
        Element segment = document.createElement("segment");
        segment.setAttribute("Id", id);
        for (int i = 1; i <= elementsCount; i += 1)
        {
            Element element = document.createElement("element");
            element.setAttribute("Id", id + Strings.padLeft(String.valueOf(i), 2));
            element.appendChild(document.createTextNode(""));
            segment.appendChild(element);
        }
        return segment;
    }

    // Set the value of the element with the given Id, appending one if it is missing and the value is not empty
    private static void setElementValue(Node segment, String id, String value)
    {
        boolean found = false;
        if (segment != null)
        {
            for (Object child : new ChildElements(segment))
            {
                final Element element = (Element) child;
                if (id.equals(element.getAttribute("Id")))
                {
                    element.getFirstChild().setNodeValue(value);
                    found = true;
                    break;
                }
            }
        }
        // A missing element is only appended for a non-empty value. A null or "" value is dropped.
        if (!found && value != null && !value.isEmpty())
        {
            appendElement(segment, id, value);
        }
    }

    // Add an element value onto a segment
    private static void appendElement(Node segment, String id, String value)
    {
        Document document = segment.getOwnerDocument();
        Element element = document.createElement("element");
        element.setAttribute("Id", id);
        element.appendChild(document.createTextNode(value));
        segment.appendChild(element);
    }
}
