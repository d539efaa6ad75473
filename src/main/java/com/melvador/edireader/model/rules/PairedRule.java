/*
 * Checks that the listed elements are all present or all absent, returning a violation at the
 * first element that breaks the pattern set by earlier ones.
 */
package com.melvador.edireader.model.rules;

import java.util.Iterator;
import java.util.Set;

/**
 * PairedOrMultiple
 * If any of A, B, C is present, they all must be present.
 */
public final class PairedRule extends ConditionRule {

    public PairedRule(final String spec) {
        super(RuleType.PAIRED_OR_MULTIPLE, null, spec);
    }

    @Override
    public final RuleViolation check(final String enclosing, final int level, final Set present) {
        if (present.isEmpty())
            return null;

        // The first element visited fixes the expectation, and the first element that differs from
        // it is cited, so the cited one may be present or absent. For example, with elements {1,2}
        // and present {1}: if 1 is visited first, 2 is cited; if 2 is visited first, 1 is cited.
        boolean onePresent = false;
        boolean oneAbsent = false;
        for (Iterator it = getElements().iterator(); it.hasNext(); ) {
            final Integer next = (Integer) it.next();
            if (present.contains(next)) {
                if (oneAbsent)
                    return new RuleViolation(buildMessage(enclosing, level), next, level);
                else
                    onePresent = true;
            } else { // not present
                if (onePresent)
                    return new RuleViolation(buildMessage(enclosing, level), next, level);
                else
                    oneAbsent = true;
            }
        }
        return null; // found all or none
    }

    private String buildMessage(final String enclosing, final int level) {
        final StringBuilder sb = new StringBuilder();
        // Two elements say "both" and more say "all of them"; describeLevel switches to
        // "sub-elements" when level is above 0.
        if (getElements().size() == 2)
            sb.append("One of ")
                    .append(describeLevel(level))
                    .append(describeElements(enclosing, level))
                    .append(" is present, so both must be present.");
        else
            sb.append("One or more of ")
                    .append(describeLevel(level))
                    .append(describeElements(enclosing, level))
                    .append(" are present, so all of them must be present.");
        return sb.toString();
    }

    private static String describeLevel(final int level) {
        return level > 0 ? "sub-elements " : "elements ";
    }
}
