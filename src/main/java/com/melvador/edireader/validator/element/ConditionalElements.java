package com.melvador.edireader.validator.element;

import java.util.List;

/**
 * 997 error code 1.
 * Some, but not all, of a set of codependent data elements are present.
 * For example U DTP04-01=[D8 D6 DT], U DTP04-02=[D8 D6 TM], and U DTP04-03=[RD]
 * The ConditionalElements validity rule is used to identify any combinations of these 3 elements that are missing
 */
public class ConditionalElements extends ElementLevelComplianceError {

    /**
     * The codependents argument arrives already formatted, so it goes into the message unchanged.
     * The message names elementName as the missing one and lists the whole group, e.g. "Element
     * DTP04-02 is missing. These elements must all be present or all omitted: DTP04-01, DTP04-02".
     */
    public ConditionalElements(String elementName,
                               int segmentPosition, int transactionPosition,
                               int functionalGroupPosition,
                               String segment, String group, String codependents) {
        super(segment, segmentPosition,
                transactionPosition, functionalGroupPosition, group,
                String.format("Element %s is missing. These elements must all be present or all omitted: %s", elementName, codependents));
        setElementName(elementName);
    }

    /**
     * Joins names with ", ". For example [A, B, C] gives "A, B, C", and an empty list gives "".
     */
    private String listOfElements(List<String> codependents) {
        StringBuilder sb = new StringBuilder();
        for (String c : codependents) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * 997 code 1, the same code used for required and not-used elements.
     */
    @Override
    public String get997Code() {
        return "1";
    }

    /**
     * CONTRL code 13 goes with 997 code 1 in this package.
     */
    @Override
    public String getCONTRLCode() {
        return "13";
    }

}
