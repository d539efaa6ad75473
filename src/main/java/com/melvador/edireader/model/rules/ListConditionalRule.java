/*
 * Checks that when the trigger element is present, at least one of the listed elements is also
 * present.
 */
package com.melvador.edireader.model.rules;

import java.util.Iterator;
import java.util.Set;

/**
 * Conditional
 * If A is present, at least one of the other list/set must be present.
 */
public final class ListConditionalRule extends ConditionRule {

    public ListConditionalRule(final String rawBlock) {
        super(RuleType.LIST_CONDITIONAL, rawBlock.substring(0, 2), rawBlock.substring(2));
    }

    @Override
    public final RuleViolation check(final String enclosing, final int level, final Set present) {
        // With nothing present, or the trigger absent, the rule does not apply.
        if (present.isEmpty())
            return null;
        if (!present.contains(getTriggerElement()))
            return null;

        // Any present listed element satisfies the rule at once; otherwise the first element
        // visited is cited. For example, trigger 1, elements {2,3} and present {1} cites the first
        // of 2 and 3 in set order.
        int citedElement = 0;
        for (Iterator it = getElements().iterator(); it.hasNext(); ) {
            final Integer next = (Integer) it.next();
            if (present.contains(next))
                return null;
            else {
                if (citedElement == 0)
                    citedElement = next.intValue();
            }
        }

        final StringBuilder sb = new StringBuilder("Element ")
                .append(describeElement(getTriggerElement(), enclosing, level))
                .append(" is present, so ");
        // With a single element, the message omits "at least one of".
        if (getElements().size() == 1)
            sb.append(describeElements(enclosing, level));
        else
            sb.append("at least one of ")
                    .append(describeElements(enclosing, level));
        sb.append(" must be present.");
        return new RuleViolation(sb.toString(), citedElement, level);
    }
}
