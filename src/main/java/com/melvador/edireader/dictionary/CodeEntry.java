package com.melvador.edireader.dictionary;

/**
 * A dictionary entry as its callers name it and its members.
 */
public class CodeEntry extends DictionaryEntry {

    public CodeEntry(String key, String code, String dataType, String description) {
        super(key, code, dataType, description);
    }

    public String getCode() {
        return getIdAssignedByStandard();
    }

    /**
     * @return the id the standard assigns, the prefix of the code and composite keys of this entry
     */
    public String getLookupKey() {
        return getIdAssignedByStandard();
    }

    /**
     * @return the key, for a code entry "elementId|code"
     */
    public String getValue() {
        return getKey();
    }
}
