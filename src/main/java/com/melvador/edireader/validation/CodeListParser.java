package com.melvador.edireader.validation;

import com.melvador.edireader.model.AbstractElement;
import com.melvador.edireader.model.CodeList;
import com.melvador.edireader.model.EdiModel;
import com.melvador.edireader.model.SegmentDefinition;
import com.melvador.edireader.model.SegmentGroup;
import com.melvador.edireader.model.SegmentReference;
import com.melvador.edireader.util.ElementIds;
import com.melvador.edireader.util.Strings;
import com.melvador.edireader.util.sax.QueuedStartItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A SequentialParser for models whose loops, or segments, share a first segment and differ by the
 * codes their elements take: a loop is opened only when the values of its first segment are in
 * the code lists the model gives for that loop.
 */
public class CodeListParser extends SequentialParser {

    public CodeListParser(EdiModel model) {
        super(model);
    }

    @Override
    protected boolean accepts(SegmentGroup group, List parseStack) {
        final SegmentReference first = group.getFirstSegment();
        final Map values = buildCodeMap(first.getBaseName(), parseStack);
        for (final AbstractElement element : first.getSegment().getElements()) {
            if (element.isComposite()) continue;
            final CodeList codeList = getModel().getCodeList(EdiModel.qualify(group.getName(), element.getName(), element.getElementId()));
            if (codeList == null) continue;
            // The first element with a code list for this loop decides.
            return !codeList.contains((String) values.get(elementId(first.getBaseName(), element)));
        }
        return false;
    }

    /**
     * Collects the values of the elements of one segment from the look-ahead, up to the start of
     * the next segment.
     *
     * @return the values by element id, such as "N101"
     */
    public static Map buildCodeMap(String segmentId, List rules) {
        final Map values = new HashMap();
        for (Object item : rules) {
            if (!(item instanceof QueuedStartItem)) continue;
            final QueuedStartItem rule = (QueuedStartItem) item;
            if ("segment".equals(rule.getLocalName())) break;
            if (!"element".equals(rule.getLocalName())) continue;
            final String id = rule.getAttributes().getValue("Id");
            if (id == null || !segmentId.equals(ElementIds.toSegmentId(id))) continue;
            // The same element may come twice, before and after its text is known.
            if (Strings.isPresent(rule.getData()) || !values.containsKey(id)) values.put(id, rule.getData());
        }
        return values;
    }

    /**
     * @return whether each value that has a code list for this segment in the model is in it
     */
    public static boolean validateData(SegmentDefinition segment, EdiModel model, Map values) {
        if (segment == null) return false;
        for (final AbstractElement element : segment.getElements()) {
            if (element.isComposite()) continue;
            final String value = (String) values.get(elementId(segment.getBaseName(), element));
            if (!Strings.isPresent(value)) continue;
            CodeList codeList = model.getCodeList(EdiModel.qualify(segment.getName(), element.getName(), element.getElementId()));
            if (codeList == null) codeList = model.getCodeList(element.getElementId());
            if (codeList != null && !codeList.hasCode(value)) return false;
        }
        return true;
    }

    private static String elementId(String segmentId, AbstractElement element) {
        return segmentId + Strings.zeroPad(ElementIds.toIndex(element.getName()), 2);
    }
}
