package com.melvador.edireader.transform;

import java.util.HashMap;
import java.util.Map;

import static com.melvador.edireader.util.Strings.hasText;

/**
 * A lookup table keyed by two strings.
 */
public final class TwoKeyTable
{
    /**
     * Maps the first key to a map of the second key to the value.
     */
    private final Map table = new HashMap();

    /**
     * Adds the value provided
     *
     * @param key1  the first key
     * @param key2  the second key
     * @param value the value stored under the two keys
     */
    public final void put(String key1, String key2, String value)
    {
        final Map subTable;
        // The inner map is created the first time key1 is seen, and later puts under the same key1
        // reuse it.
        subTable = (Map) table.computeIfAbsent(key1, key -> new HashMap<>());

        // Putting the same pair of keys again replaces the earlier value.
        subTable.put(key2, value);
    }

    /**
     * Locates the value stored under the two keys.
     *
     * @param key1 the first key
     * @param key2 the second key
     * @return the value or null if the keys are not found
     */
    public final String get(String key1, String key2)
    {
        // A key1 without text returns null without looking in the table.
        if (!hasText(key1))
            return null;

        Map subTable = (Map) table.get(key1);
        if (subTable == null)
            return null;

        return (String) subTable.get(key2);
    }
}
