/*
 * Checks that at least one listed element is present; this rule has no trigger.
 */
package com.melvador.edireader.model.rules;

import java.util.Iterator;
import java.util.Set;

/**
 * Required
 * At least one of A, B, C is required.
 */
public final class RequiredRule extends ConditionRule {

    public RequiredRule(final String spec) {
        super(RuleType.REQUIRED, null, spec);
    }

    @Override
    public final RuleViolation check(final String enclosing, final int level, final Set present) {
        // Unlike the other rules, there is no early return on an empty present set, so having
        // nothing present always violates. The first element visited is cited, and an empty
        // element set cites 0.
        int citedElement = 0;

        for (Iterator it = getElements().iterator(); it.hasNext(); ) {
            final Integer next = (Integer) it.next();
            if (present.contains(next)) {
                return null;
            } else {
                if (citedElement == 0)
                    citedElement = next.intValue();
            }
        }
        return new RuleViolation("At least one of elements " + describeElements(enclosing, level)
                + " must be present.", citedElement, level);
    }
}
