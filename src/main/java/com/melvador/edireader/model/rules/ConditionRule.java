/*
 * Turns a compact rule spec into one of five rule subclasses and holds what they share: the rule
 * type, an optional trigger element and a set of element numbers. parse picks the subclass from
 * the spec's first letter, and each subclass constructor splits the rest into trigger and elements
 * for the base constructor. Subclasses implement check against the element numbers present, using
 * the describe helpers for message labels, and toSpec rebuilds a normalized spec string.
 */
package com.melvador.edireader.model.rules;

import com.melvador.edireader.util.Strings;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Base class for inter-element condition rules within a segment.
 */
public abstract class ConditionRule {

    private final RuleType type;
    private final Integer triggerElement;
    /**
     * This is a HashSet, so a number repeated in the spec is kept once and iteration follows the
     * set, not the spec.
     */
    private final Set elements = new HashSet();

    /**
     * @param typeCode  type of the rule
     * @param trigger   two-digit trigger element number, or null
     * @param flagSpec  concatenated two-digit element numbers
     */
    public ConditionRule(final RuleType typeCode, final String trigger, final String flagSpec) {
        this.type = typeCode;
        triggerElement = Strings.isPresent(trigger) ?
                Integer.valueOf(Integer.parseInt(trigger)) : null;
        // Consumes the spec two characters at a time, so "0304" gives {3, 4}; a trailing odd
        // character is dropped and a non-digit pair throws NumberFormatException.
        String s = flagSpec;
        while (s.length() >= 2) {
            String flag = s.substring(0, 2);
            elements.add(Integer.parseInt(flag));
            s = s.substring(2);
        }
    }

    public static ConditionRule parse(final String spec) {
        // Needs the letter plus at least four characters, e.g. "C0203"; a shorter spec or an
        // unknown letter reaches the exception below.
        if (Strings.isPresent(spec) && spec.length() >= 5) {
            final char code = spec.charAt(0);
            String remainder = spec.substring(1);
            switch (code) {
                case 'R':
                    return new RequiredRule(remainder);
                case 'P':
                    return new PairedRule(remainder);
                case 'L':
                    return new ListConditionalRule(remainder);
                case 'C':
                    return new ConditionalRule(remainder);
                case 'E':
                    return new ExclusionRule(remainder);
            }
        }
        throw new RuntimeException("Invalid condition rule syntax: " + spec);
    }

    public final Integer getTriggerElement() {
        return triggerElement;
    }

    public final Set getElements() {
        return elements;
    }

    public abstract RuleViolation check(final String enclosureId, final int level, final Set present);

    /**
     * Joins the labels for the element set: one label stands alone, two are joined by "and", more
     * form a list. For example, {1,2,3} in N1 at level 0 gives "N1-1, N1-2, and N1-3" in set
     * order, and an empty set yields "".
     */
    public final String describeElements(final String enclosureId, final int level) {
        if (elements.size() == 1) {
            return describeElement(((Integer) elements.iterator().next()).intValue(), enclosureId, level);
        } else if (elements.size() == 2) {
            final Iterator iter = elements.iterator();
            return describeElement(((Integer) iter.next()).intValue(), enclosureId, level)
                    + " and " + describeElement(((Integer) iter.next()).intValue(), enclosureId, level);
        } else {
            boolean first = true;
            final StringBuilder sb = new StringBuilder();
            int current = 0;
            Iterator iter = elements.iterator();
            while (iter.hasNext()) {
                final boolean last = elements.size() == ++current;
                first = current == 1;
                if (last) {
                    sb.append(", and ");
                } else if (!first) {
                    sb.append(", ");
                }
                sb.append(describeElement(((Integer) iter.next()).intValue(), enclosureId, level));
            }
            return sb.toString();
        }
    }

    protected static String describeElement(final int elementId, final String enclosureId, final int level) {
        // The String on the left makes the char '-' append as text, so element 3 at level 2 in N1
        // gives "N1-2-3".
        String prefix = enclosureId + "-";
        if (level > 0)
            return prefix + level + '-' + elementId;
        else
            return prefix + elementId;
    }

    public final String toSpec() {
        // Writes the type code, the trigger if any, then each element, each number padded by
        // Strings.zeroPad to width 2 in set order. Specs differing only by a repeated number
        // therefore give equal strings.
        final StringBuilder sb = new StringBuilder(type.getCode());
        if (triggerElement != null)
            sb.append(Strings.zeroPad(triggerElement.intValue(), 2));

        for (Iterator it = elements.iterator(); it.hasNext(); ) {
            final Integer next = (Integer) it.next();
            sb.append(Strings.zeroPad(next.intValue(), 2));
        }
        return sb.toString();
    }

}
