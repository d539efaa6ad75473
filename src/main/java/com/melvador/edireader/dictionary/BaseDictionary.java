package com.melvador.edireader.dictionary;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Entries by key. A dictionary that adds nothing is an empty one, whose lookups all give null.
 */
public class BaseDictionary implements DictionaryLookup {

    private final Map<String, CodeEntry> entries = new LinkedHashMap<>();

    /**
     * Adds an entry; a later entry under the same key replaces the earlier one.
     *
     * @param key         the lookup key, such as "CLM01" or "1138|P"
     * @param code        the id the standard assigns, such as element number "1028"
     * @param dataType    the data type, such as "ID" or "AN"
     * @param description the description
     */
    protected CodeEntry addEntry(String key, String code, String dataType, String description) {
        CodeEntry entry = new CodeEntry(key, code, dataType, description);
        entries.put(key, entry);
        return entry;
    }

    protected CodeEntry addDefinition(String key, String code, String dataType, String description) {
        return addEntry(key, code, dataType, description);
    }

    protected CodeEntry addCode(String key, String description) {
        return addEntry(key, null, null, description);
    }

    protected void put(String key, String description) {
        addCode(key, description);
    }

    public Collection<CodeEntry> getEntries() {
        return entries.values();
    }

    /**
     * @return the entry under the key, or null
     */
    public CodeEntry getEntry(String key) {
        return entries.get(key);
    }

    public CodeEntry lookup(String key) {
        return getEntry(key);
    }

    @Override
    public CodeEntry find(String key) {
        return getEntry(key);
    }
}
