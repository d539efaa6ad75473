package com.melvador.edireader.transform;

import java.util.HashMap;
import java.util.Map;

import static com.melvador.edireader.util.Strings.hasText;

/**
 * Hands out sequence letters. Each name is given the letter
 * following the one last recorded for its parent, or A.
 */
public final class SequenceCounter
{
    /**
     * The letter last recorded for each name.
     */
    private final Map counters = new HashMap();

    /**
     * Gets the next sequence for the given node: the letter after
     * the one recorded for the parent, or A if the parent has none.
     * The result is recorded for the node.
     *
     * @param name  the name of the current node
     * @param parentName  the name of the parent node
     * @return the sequence to apply to the given node
     */
    public final String nextSequence(String name, String parentName)
    {
        // This stays A when the parent has no text or no recorded letter.
        String sequence = "A"; // the starting value before we start looking

        final String value;
        if (hasText(parentName)) {
            value = (String) counters.get(parentName);
            if (hasText(value)) {
                char c = value.charAt(0);
                // Only the first character of the recorded value counts, e.g. parent "B" gives
                // "C".
                sequence = String.valueOf((char) ++c);
            }
        }

        // A name without text gets a letter that is not recorded, and a repeated name overwrites
        // its earlier letter.
        if (hasText(name))
            counters.put(name, sequence);

        return sequence;
    }
}
