/*
 * Rewrites a tree shaped ediroot, interchange, group, transaction, segment so that, in each
 * transaction that contains an HL segment, segments are regrouped by their HL number. It walks
 * every interchange, group and transaction, detaches the segments and sorts them into three parts:
 * a lead list, per-HL lists keyed by number, and one CTT slot. It then appends them back to the
 * same transaction. Transactions without an HL segment are not touched.
 */
package com.melvador.edireader.dom;

import com.melvador.edireader.util.dom.ElementQueries;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class HlReorderer {
    private final Document document;
    private final Map levels = new TreeMap();

    public HlReorderer(Document document) {
        this.document = document;
    }

    /**
     * In each transaction that has HL segments, puts the segments preceding the first HL first,
     * then each HL segment with the segments that follow it in ascending HL number order,
     * then the CTT segment.
     */
    public final void reorderSegments() {
        List<Element> interchanges = ElementQueries.childElements(this.document.getDocumentElement(), "interchange");
        for (Element interchange : interchanges) {
            Iterator groupIterator = ElementQueries.childElements(interchange, "group").iterator();
            while (groupIterator.hasNext()) {
                Element group = (Element) groupIterator.next();
                List<Element> transactions = ElementQueries.childElements(group, "transaction");
                for (Element transaction : transactions) {
                    // Segments are matched by their Id attribute, which DomTreeBuilder sets on
                    // each segment node.
                    List hlSegments = ElementQueries.childElementsWithAttribute(transaction, "segment", "Id", "HL");
                    if (!hlSegments.isEmpty()) {
                        List<Element> rootItems = new ArrayList<>();
                        Element ctt = null;
                        Map<Integer, List<Element>> groups = new TreeMap<>();
                        List<Element> current = new ArrayList<>();
                        int hlNumber = 0;
                        // The first segment is never detached, so its parent, the transaction,
                        // stays reachable as the node to append everything back into.
                        Element first = null;

                        List<Element> segments = ElementQueries.childElements(transaction, "segment");
                        for (Element segment : segments) {
                            String segmentName = segment.getAttribute("Id");
                            if (first == null) {
                                first = segment;
                            } else {
                                // Every later segment is detached here and reattached below; the
                                // first segment is moved by appendChild alone, which relocates a
                                // node already in the tree.
                                segment.getParentNode().removeChild(segment);
                            }

                            if ("HL".equals(segmentName)) {
                                current = new ArrayList<>();
                                current.add(segment);
                                Element element = ElementQueries.firstChildElement(segment, "element");
                                // The HL number is the integer text of the segment's first
                                // element; non-numeric text throws NumberFormatException and stops
                                // the whole reorder.
                                hlNumber = Integer.parseInt(element.getTextContent());
                                groups.put(Integer.valueOf(hlNumber), current);
                            } else if ("CTT".equals(segmentName)) {
                                ctt = segment;
                            } else if (!groups.isEmpty()) {
                                current.add(segment);
                            } else {
                                rootItems.add(segment);
                            }
                        }

                        for (Element followRoot : rootItems) {
                            first.getParentNode().appendChild(followRoot);
                        }
                        // TreeMap returns values in ascending key order, which puts the HL lists
                        // in numeric order whatever order they arrived in.
                        List<List<Element>> hlGroups = new ArrayList<>(groups.values());
                        for (Iterator<List<Element>> hlIterator = hlGroups.iterator(); hlIterator.hasNext(); ) {
                            List<Element> hlGroup = hlIterator.next();
                            for (Element elt : hlGroup) {
                                first.getParentNode().appendChild(elt);
                            }
                        }
                        // Only the last CTT seen is kept and placed at the end.
                        if (ctt != null)
                            first.getParentNode().appendChild(ctt);
                    }
                }
            }
        }
    }
}
