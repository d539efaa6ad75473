/*
 * Checks that when the trigger element is present, every listed element is too.
 */
package com.melvador.edireader.model.rules;

import java.util.Iterator;
import java.util.Set;

/**
 * Conditional
 * If A is present, then B must be present
 * "Required" if A is present.
 */
public final class ConditionalRule extends ConditionRule {

    public ConditionalRule(final String spec) {
        // The first two characters are the trigger and the rest are the elements, so "0203" means
        // if 02 then 03.
        super(RuleType.CONDITIONAL, spec.substring(0, 2), spec.substring(2));
    }

    @Override
    public final RuleViolation check(final String enclosing, final int level, final Set present) {
        if (present.isEmpty())
            return null;
        if (!present.contains(getTriggerElement()))
            return null;

        // Reports only the first missing element met in set order, though the message names all of
        // them. For example, trigger 2, elements {3} and present {2} cites 3.
        for (Iterator it = getElements().iterator(); it.hasNext(); ) {
            final Integer next = (Integer) it.next();
            if (present.contains(next))
                continue;

            return new RuleViolation("Element " + describeElement(getTriggerElement(), enclosing, level)
                    + " is present, so " + describeElements(enclosing, level) + " must be present.", next, level);
        }
        return null;
    }
}
