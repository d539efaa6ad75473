package com.melvador.edireader.dictionary;

/**
 * Finds dictionary entries by key.
 */
public interface DictionaryLookup {

    /**
     * @return the entry under the key, or null
     */
    CodeEntry find(String key);
}
