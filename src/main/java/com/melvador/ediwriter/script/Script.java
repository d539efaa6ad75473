package com.melvador.ediwriter.script;

import com.melvador.edireader.util.FixedLength;
import com.melvador.edireader.util.dom.DocumentUtil;
import com.melvador.edireader.util.dom.EdiDom;

import java.lang.invoke.MethodHandles;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * {@code Script} objects contain utility methods used to manipulate an XML
 * DOM that represents plain EDI content that has been read into a DOM
 * according to an EDI standard like X12 or EDIFACT.<p>
 * <p>
 * The intended use of a {@code Script} object is to provide a very concise
 * way of manipulating data to prepare or edit the DOM prior to generating
 * a new EDI document from it.
 */
public abstract class Script implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass().getSimpleName());
    private boolean verbose;
    private Element interchangeElement;
    private Element groupElement;
    private Element transactionElement;

    private String[] args;

    /**
     * Caches the interchange, group and transaction elements. Every helper that takes a null loop
     * searches this transaction element, so this must be called before run().
     */
    public void setDocument(Document ediDom) {
        this.interchangeElement = DocumentUtil.position(ediDom.getDocumentElement(), "interchange");
        this.groupElement = DocumentUtil.position(interchangeElement, "group");
        this.transactionElement = DocumentUtil.position(groupElement, "transaction");
    }

    public void setArgs(String[] args) {
        this.args = args;
    }

    public String[] getArgs() {
        return args;
    }

    public Element getInterchangeElement() {
        return interchangeElement;
    }

    public Element getGroupElement() {
        return groupElement;
    }

    public Element getTransactionElement() {
        return transactionElement;
    }

    public Element findSenderAddress() {
        return DocumentUtil.position(interchangeElement, "sender", "address");
    }

    public Element findReceiverAddress() {
        return DocumentUtil.position(interchangeElement, "receiver", "address");
    }

    /**
     * Supports looking for a segment (e.g. DTP) in the DOM tree by searching
     * only among the top-level children (both loops and segments) of this
     * transaction set DOM.
     * <p/>
     * The {@code findFirstSegment()} method directs searching for a
     * specific segment to the {@code transactionElement} subtree.
     *
     * @param segmentName the name of the searched-for segment
     * @return the segment, if found, or else {@code null}
     */
    protected Element findFirstSegment(String segmentName) {
        return findFirstSegment(segmentName, null);
    }

    /**
     * Supports looking for the first segment of a specified name within a
     * specified loop. If no such segment exists, {@code null} is returned.
     *
     * @param segmentName the name of the searched-for segment (e.g. "REF")
     * @param loop        the loop in which the search is to be constrained
     * @return the found segment, or {@code null} if the search is not successful
     */
    protected Element findFirstSegment(String segmentName, Element loop) {

        Element targetLoop = loop == null ? transactionElement : loop;
        Element result = firstIn(DocumentUtil.getChildrenHavingAttribute(targetLoop, "segment", "Id", segmentName));
        if (result != null && verbose) dumpSegment("findFirstSegment: ", result);

        return result;
    }

    /**
     * Returns the first direct child segment of the loop, or of the transaction when loop is null,
     * whose element at elementNumber equals codeValue. Only the first element carrying that Id is
     * compared. Unlike findFirstSegment, a miss throws instead of returning null, and the message
     * names the segment, the code and the loop.
     */
    protected Element findSegmentHavingCodeValue(String segmentName, Element loop, int elementNumber, String codeValue) {
        Element result = null;
        Element targetLoop = loop == null ? transactionElement : loop;
        List<Element> segments = DocumentUtil.getChildrenHavingAttribute(targetLoop, "segment", "Id", segmentName);
        for (Element candidateSegment : segments) {
            String elementId = elementId(candidateSegment, elementNumber);
            List<Element> ediElements = DocumentUtil.getChildrenHavingAttribute(candidateSegment, "element", "Id", elementId);
            if (ediElements.size() != 0)
                if (codeValue.equals(EdiDom.valueOfElement(firstIn(ediElements)))) {
                    result = candidateSegment;
                    break;
                }
        }
        if (result == null) {
            // Reported as top-level when the search ran against the transaction.
            String loopName = loop == null ? "top-level" : attribute("Id", loop);
            String message = "*** Markup expected to have a " + segmentName + "*" + codeValue + " segment in " + loopName + " loop";
            throw new RuntimeException(message);
        }
        if (verbose) dumpSegment("FindSegment: ", result);

        return result;
    }

    private String attribute(String id, Element element) {
        String attribute = element.getAttribute(id);
        if (!element.hasAttribute(id)) {
            String message = "*** Required attribute " + id + " missing in " + element.getTagName() + " element";
            throw new RuntimeException(message);
        }
        return attribute;
    }

    /**
     * Provides capability of finding the first segment of a specified
     * loop, where the first segment is constrained to have a particular
     * code value (element).
     * <p>
     * Searching in this form is limited to the immediate children of the
     * transaction.
     *
     * @param loopName      the name of the loop to be searched
     * @param elementNumber the Id of the element within the segment to match
     * @param elementValue  the value of the element to match
     * @return the found segment; a RuntimeException is thrown if the search is not successful
     */
    protected Element findFirstSegment(String loopName, int elementNumber, String elementValue) {
        return findFirstSegmentInLoop(loopName, null, elementNumber, elementValue);
    }

    /**
     * Supports searching for the first segment of a loop meeting specified criteria.
     * The search begins within the {@code searchLoop} and no ancestors of the
     * {@code searchLoop} are considered.
     * <p>
     * Only children of a {@code searchLoop} are considered, not descendents of those children.
     *
     * @param loopName      the name (e.g. "N1") of the loop to be matched
     * @param searchLoop    the loop to be searched (if {@code null} search the
     *                      transaction)
     * @param elementNumber the Id of the element within the segment to match
     * @param elementValue  the value of the element to match
     * @return the found segment; a RuntimeException is thrown if no segment
     * meeting the criteria is found
     */
    protected Element findFirstSegmentInLoop(String loopName, Element searchLoop, int elementNumber, String elementValue) {
        Element result = null;
        Element targetLoop = searchLoop == null ? transactionElement : searchLoop;
        // Each candidate loop is judged only by its first segment; later segments in the loop are
        // never examined.
        for (Element candidateLoop : DocumentUtil.getChildrenHavingAttribute(targetLoop, "loop", "Id", loopName)) {
            Element leadingSegment = DocumentUtil.getFirstChild(candidateLoop, "segment");
            String elementId = elementId(leadingSegment, elementNumber);
            List<Element> ediElements = DocumentUtil.getChildrenHavingAttribute(leadingSegment, "element", "Id", elementId);
            if (ediElements.size() != 0)
                if (elementValue.equals(EdiDom.valueOfElement(firstIn(ediElements)))) {
                    result = leadingSegment;
                    if (verbose) dumpSegment("findFirstSegmentInLoop: ", result);
                    break;
                }
        }
        if (result == null) {
            throw new RuntimeException("Script failure: unable to find first segment in " + loopName + " loop");
        }
        return result;
    }

    /**
     * Supports searching for a loop meeting specified criteria. The search
     * begins within the {@code searchLoop} and no ancestors of the
     * {@code searchLoop} will be considered.
     *
     * @param firstSegmentName the name of the first segment in the searched-for loop (e.g. "N1")
     * @param ordinal          the count of occurrences of the matched criteria in this search
     * @param searchLoop       the loop to be searched (if {@code null} search the transaction)
     * @param element1Code     if non-{@code null}, a match will only be successful if
     *                         the leading segment has this value as its first element
     * @return the found loop; a RuntimeException is thrown if no loop meeting
     * the criteria is found
     */
    protected Element findLoopWithSegmentHavingCode(String firstSegmentName, int ordinal, Element searchLoop, String element1Code) {
        if (verbose) {
            String msg = "finding loop with leading " + firstSegmentName + " segment";
            if (searchLoop != null && "loop".equals(searchLoop.getTagName())) {
                String id = searchLoop.getAttribute("Id");
                msg = msg + "\n... within loop (Id=" + id + ")";
            } else {
                msg = msg + "\n... at the top level";
            }
            if (element1Code != null)
                msg = msg + "\n... having " + firstSegmentName + "01 with code value " + element1Code;
            if (ordinal > 1) msg = msg + "\n... occurrence " + ordinal + " of loop meeting criteria";

            logger.debug(msg);
        }

        Element result = null;
        int count = 0;
        Element targetLoop = searchLoop == null ? transactionElement : searchLoop;
        for (Element candidateLoop : DocumentUtil.getChildren(targetLoop, "loop")) {
            Element leadingSegment = DocumentUtil.getFirstChild(candidateLoop, "segment");
            String elementId = leadingSegment.getAttribute("Id");
            // Loops are matched on the Id of their leading segment, not on the loop's own Id.
            if (!firstSegmentName.equals(elementId)) continue;
            if (element1Code != null) {
                // The code is read from element <name>01, e.g. N101 for an N1 segment. A leading
                // segment without that element is skipped.
                Node childWithId = EdiDom.findChildWithId(leadingSegment, firstSegmentName + "01");
                if (childWithId == null) continue;
                String actualCodeValue = EdiDom.valueOfElement(childWithId);
                if (!element1Code.equals(actualCodeValue))
                    continue;
            }
            // result is overwritten on every match, and the search stops once count reaches
            // ordinal. An ordinal of 0 or 1 gives the first match. When fewer loops match than
            // ordinal asks for, the last match is returned instead of failing: ordinal 3 with two
            // matches returns the second.
            result = candidateLoop;
            if (++count >= ordinal) break;
        }
        if (result == null) {
            throw new RuntimeException("Script failure: unable to find first loop with leading segment " + firstSegmentName + " and code value " + element1Code);
        }
        if (verbose) {
            String id = result.getAttribute("Id");
            logger.debug("... found loop (Id=" + id + ")");
        }
        return result;
    }

    /**
     * Produces and inserts a clone segment in the DOM tree immediately
     * before the supplied {@code patternSegment}.
     *
     * @param patternSegment segment to be replicated
     * @return the cloned version of the {@code patternSegment}
     */
    protected Element cloneSegment(Element patternSegment) {
        // The deep copy carries every element and attribute, including a keep flag. Inserting
        // before the pattern leaves the pattern last, so repeated clones of one pattern appear in
        // call order ahead of it.
        Element clone = (Element) patternSegment.cloneNode(true);
        patternSegment.getParentNode().insertBefore(clone, patternSegment);
        return clone;
    }

    /**
     * Supports cloning a loop, inserting the clone after the other instances of the loop.
     *
     * @param loopName the name (Id) of the loop to be cloned
     * @return the cloned loop
     */
    protected Element cloneLoop(String loopName) {
        return cloneLoop(loopName, null);
    }

    /**
     * Supports cloning a loop, inserting the clone after the other instances of the loop.
     *
     * @param loopName   the name (Id) of the loop to be cloned
     * @param parentLoop the loop containing the loop to be cloned (if {@code null}, the transaction)
     * @return the cloned loop
     */
    protected Element cloneLoop(String loopName, Element parentLoop) {
        parentLoop = parentLoop == null ? transactionElement : parentLoop;
        // The first loop with this Id is the template, so the clone holds whatever values that
        // loop has at the time, including ones already substituted.
        Element patternLoop = firstIn(DocumentUtil.getChildrenHavingAttribute(parentLoop, "loop", "Id", loopName));
        if (patternLoop == null) {
            throw new RuntimeException("Cannot find loop " + loopName);
        }
        Node clone = patternLoop.cloneNode(true);
        insertAfterAllClones(clone, patternLoop);
        return (Element) clone;
    }

    /**
     * Skips the run of following siblings that share the pattern's Id. Non-element nodes such as
     * whitespace text do not end the run. The clone goes before the first element with a different
     * Id. If there is none, it is appended, because insertBefore with a null reference appends.
     */
    protected void insertAfterAllClones(Node clone, Element patternLoop) {
        Element insertBeforeElement = null;
        String id = patternLoop.getAttribute("Id");
        for (Node nextSibling = patternLoop.getNextSibling(); nextSibling != null; nextSibling = nextSibling.getNextSibling()) {
            if (nextSibling instanceof Element) {
                Element sibling = (Element) nextSibling;
                if (!id.equals(sibling.getAttribute("Id"))) {
                    insertBeforeElement = sibling;
                    break;
                }
            }
        }
        patternLoop.getParentNode().insertBefore(clone, insertBeforeElement);
    }

    protected void dump(String title) {
        // The tree walk is skipped entirely unless debug logging is on.
        if (logger.isDebugEnabled()) {
            dump(title, transactionElement);
        }
    }

    /**
     * Utility to dump a DOM
     *
     * @param title              a line to label the dump
     * @param transactionElement the DOM to be dumped
     */
    public static void dump(String title, Element transactionElement) {
        logger.debug("");
        logger.debug(title);
        logger.debug("Summary of " + transactionElement.getAttribute("DocType"));
        dumpLoop("", transactionElement);
    }

    /**
     * Indents four spaces per nesting level. Children other than segments and loops are not
     * listed.
     */
    private static void dumpLoop(String prefix, Element element) {
        String id = element.getAttribute("Id");
        String tagName = element.getTagName();
        logger.debug(prefix + tagName + " " + id);
        List<Element> children = DocumentUtil.getChildren(element);
        prefix = prefix + "    ";
        for (Element child : children) {
            switch (child.getTagName()) {
                case "segment":
                    logger.debug(segmentAsString(prefix, child));
                    break;
                case "loop":
                    dumpLoop(prefix, child);
            }
        }
    }

    private static void dumpSegment(String prefix, Element segment) {
        logger.debug(segmentAsString(prefix, segment));
    }

    public static String segmentAsString(String prefix, Element segment) {
        String id = segment.getAttribute("Id");
        // A non-blank prefix gets a separating space; a blank prefix is kept as it is, so it works
        // as indentation. Prefix x with segment N1 holding N101=ST gives "x segment N1 N101=ST".
        StringBuilder text = new StringBuilder(prefix.trim().length() > 0 ? prefix + " " : prefix);
        text.append("segment ").append(id);
        List<Element> elements = DocumentUtil.getChildren(segment, "element");
        for (Element ediElement : elements)
            text.append(" ").append(ediElement.getAttribute("Id")).append("=").append(EdiDom.valueOfElement(ediElement));
        return text.toString();
    }

    /**
     * Supports setting the value of a particular element of a segment. The
     * segment's "keep" attribute is set to "true", to prevent the segment
     * from being removed in a normalization step.
     *
     * @param segment            the DOM representation of the entire segment
     * @param elementNumber      sequence number of the element among its siblings
     * @param replacementValueAsString the value to be substituted
     */
    protected void setElementValue(Element segment, int elementNumber, String replacementValueAsString) {
        // The current value must still be a {...} pattern, otherwise this throws. So each element
        // can be set only once, and static values cannot be overwritten.
        String id = elementId(segment, elementNumber);
        List<Element> elements = DocumentUtil.getChildrenHavingAttribute(segment, "element", "Id", id);
        // A missing element only logs a warning. The segment is not marked keep, so normalization
        // may still drop it.
        if (elements.isEmpty()) {
            logger.warn("Markup segment does not contain element {}", id);
            return;
        }
        String valueOfElement = EdiDom.valueOfElement(firstIn(elements));
        logger.debug("replacing {} in element {} with {}", valueOfElement, elementNumber, replacementValueAsString);
        ReplacementPattern pattern;
        try {
            pattern = new ReplacementPattern(valueOfElement);
        } catch (Exception e) {
            throw new RuntimeException("Pattern " + valueOfElement + " is not a syntactically valid pattern");
        }
        if (!pattern.isValid(replacementValueAsString)) {
            throw new RuntimeException("Cannot substitute " + valueOfElement + " with " + replacementValueAsString);
        }

        EdiDom.setValue(segment, id, replacementValueAsString);
        // The segment is kept even if other elements still hold patterns; normalization blanks
        // those.
        keep(segment);
    }

    protected void setElementValue(Element segment, int elementNumber, int replacementValue) {
        setElementValue(segment, elementNumber, String.valueOf(replacementValue));
    }

    /**
     * Follows the same once-only pattern rule as setElementValue. Sub-elements are chosen by their
     * Sequence attribute, not by an Id, so subElementNumber 2 matches Sequence="2".
     */
    protected void setSubElementValue(Element segment, int elementNumber, int subElementNumber, String replacementValueAsString) {
        String id = elementId(segment, elementNumber);
        List<Element> elements = DocumentUtil.getChildrenHavingAttribute(segment, "element", "Id", id);
        if (elements.isEmpty()) {
            logger.warn("Markup segment does not contain element {}", id);
            return;
        }
        Element compositeElement = firstIn(elements);
        // Only elements flagged Composite="yes" have sub-elements to address, and anything else
        // throws rather than warning.
        if (!"yes".equals(compositeElement.getAttribute("Composite"))) {
            throw new RuntimeException("Attempt to setSubElementValue() on an element that is not a composite");
        }
        List<Element> subElements = DocumentUtil.getChildrenHavingAttribute(compositeElement, "subelement", "Sequence", String.valueOf(subElementNumber));
        if (subElements.isEmpty()) {
            logger.warn("Markup does not contain sub-element {}", id + "-" + subElementNumber);
            return;
        }
        Element subElement = firstIn(subElements);

        String valueOfElement = EdiDom.valueOfElement(subElement);
        logger.debug("replacing {} in element {} with {}", valueOfElement, elementNumber, replacementValueAsString);
        ReplacementPattern pattern;
        try {
            pattern = new ReplacementPattern(valueOfElement);
        } catch (Exception e) {
            throw new RuntimeException("Pattern " + valueOfElement + " is not a syntactically valid pattern");
        }
        if (!pattern.isValid(replacementValueAsString)) {
            throw new RuntimeException("Cannot substitute " + valueOfElement + " with " + replacementValueAsString);
        }
        // Writes the sub-element's first child node directly, so that node is expected to hold its
        // text.
        subElement.getFirstChild().setNodeValue(replacementValueAsString);
        keep(segment);
    }

    private void keep(Element segment) {
        segment.setAttribute("keep", "true");
    }

    /**
     * Ids join the segment Id and a two-character element number, so element 2 of REF is looked up
     * as REF02.
     */
    private String elementId(Element segment, int elementNumber) {
        String segmentId = segment.getAttribute("Id");
        String suffix = FixedLength.valueOf(elementNumber, 2);
        return segmentId + suffix;
    }

    /**
     * Helper method
     *
     * @param elementList list of elements
     * @return the first element in the list, or {@code null} if the list is empty
     */
    protected Element firstIn(List<Element> elementList) {
        return elementList.size() == 0 ? null : elementList.get(0);
    }

    /**
     * @param text to be stripped of hyphens
     * @return input with hyphens stripped out
     */
    protected String removeHyphens(String text) {
        // Null yields an empty string rather than null.
        return text != null ? text.replaceAll("-", "") : "";
    }

    /**
     * Trims trailing zeros, then a dangling point, but only when the text contains a point. 12.500
     * gives 12.5, 3.00 gives 3, and 100 is unchanged. Null text is not accepted.
     */
    public String formatR(String text) {
        if (text.contains(".")) {
            while (text.endsWith("0")) {
                text = text.substring(0, text.length() - 1);
            }
            if (text.endsWith(".")) {
                text = text.substring(0, text.length() - 1);
            }
        }
        return text;
    }

}
