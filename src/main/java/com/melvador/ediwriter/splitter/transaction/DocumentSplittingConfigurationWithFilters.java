/*
 * Narrows the base acceptance of a loop with a list of LoopFilter rules. A loop that starts with
 * the configured segment is accepted only when a segment in one of its child loops has an element
 * whose value matches a filter, and that filter's label is returned. Filters are tried in the
 * order they were added, after any given to the constructor.
 */
package com.melvador.ediwriter.splitter.transaction;

import com.melvador.edireader.util.dom.DocumentUtil;
import com.melvador.edireader.util.dom.EdiDom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

public class DocumentSplittingConfigurationWithFilters extends DocumentSplittingConfiguration {

    public DocumentSplittingConfigurationWithFilters(String targetLoopName, LoopFilter... filters) {
        super(targetLoopName);
        // A null varargs array leaves the list empty, and with no filters accepts returns null for
        // every loop.
        if (filters != null) Collections.addAll(loopFilters, filters);
    }

    public List<LoopFilter> getLoopFilters() {
        return loopFilters;
    }

    public void addLoopFilter(LoopFilter loopFilter) {
        loopFilters.add(loopFilter);
    }

    @Override
    public String accepts(Element loop) {
        // The loop must first start with the configured segment; the base label is then discarded
        // in favour of a filter label.
        if ((super.accepts(loop) == null)) return null;

        // Return the label of the first matching filter, or return null
        // if no filter matches and the loop should not be accepted for
        // splitting output

        for (Element subLoop : DocumentUtil.getChildren(loop, "loop")) {
            // Only segments of the loop's child loops are examined, in document order, and for
            // each segment the filters are tried in list order, so the first hit in that order
            // decides the label: if one segment matches filter B and a later one matches filter A,
            // B's label is returned.
            for (Element segment : DocumentUtil.getChildren(subLoop, "segment")) {
                for (LoopFilter filter : loopFilters) {
                    if (filter.getSegmentName().equals(segment.getAttribute("Id"))) {
                        String qualifyingValue = filter.getQualifyingValue();
                        // Every element of the segment whose Id equals the filter's element name
                        // is compared, so a repeated element can qualify on any occurrence.
                        for (Element qualifier : DocumentUtil.getChildrenHavingAttribute(segment, "element", "Id", filter.getElementName())) {
                            if (qualifyingValue.equals(EdiDom.valueOfElement(qualifier))) {
                                return filter.getLabel();
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    private final List<LoopFilter> loopFilters = new ArrayList<>();
}
