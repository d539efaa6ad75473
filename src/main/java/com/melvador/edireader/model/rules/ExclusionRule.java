/*
 * Flags a segment where more than one of the listed elements is present; this rule has no trigger.
 */
package com.melvador.edireader.model.rules;

import java.util.Iterator;
import java.util.Set;

/**
 * Exclusion
 * Of A, B, C, at most one must be present.
 */
public final class ExclusionRule extends ConditionRule {

    public ExclusionRule(final String spec) {
        super(RuleType.EXCLUSION, null, spec);
    }

    @Override
    public final RuleViolation check(final String enclosing, final int level, final Set present) {
        // Set on the first present element; the second present one is cited. For example, elements
        // {1,2,3} with present {1,3} cites whichever of 1 and 3 the set visits later.
        boolean firstMatch = false;
        for (Iterator it = getElements().iterator(); it.hasNext(); ) {
            final Integer next = (Integer) it.next();
            if (present.contains(next)) {
                if (firstMatch) {
                    return new RuleViolation("At most one of elements " + describeElements(enclosing, level)
                            + " may be present.", next, level);
                }
                firstMatch = true;
            }
        }
        return null;
    }
}
