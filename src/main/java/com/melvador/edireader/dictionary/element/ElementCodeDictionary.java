/*
 * Loads element code definitions from the code.dat classpath resource at construction and offers
 * two lookups over them. Each non-blank line is split on '|' and passed to addCode under a key
 * built from its first two fields, with the third field as the second argument. findCodes groups
 * every entry by the first part of its key, in a map it builds on its first call.
 * lookupDescription fetches one entry by the full two-part key.
 */
package com.melvador.edireader.dictionary.element;

import com.melvador.edireader.dictionary.CodeEntry;
import com.melvador.edireader.dictionary.DictionaryEntry;
import com.melvador.edireader.dictionary.base.AbstractDictionary;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ElementCodeDictionary extends AbstractDictionary {

    /**
     * Maps the first key part to the CodeEntry objects that share it. It stays null until
     * findCodes first runs and is never rebuilt, so entries added after that call are not indexed.
     */
    private Map codeIndex;

    public ElementCodeDictionary() {
        // getResourceAsStream returns null for a missing resource; the InputStreamReader
        // constructor then throws NullPointerException, which the IOException handler does not
        // catch.
        try (InputStream input = this.getClass().getClassLoader().getResourceAsStream("com/melvador/edireader/dictionary/x12/element/code.dat");
         InputStreamReader inputStreamReader = new InputStreamReader(input);
         BufferedReader reader = new BufferedReader(inputStreamReader)) {

            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    // split drops trailing empty fields, so a line such as "98|AB|" gives two
                    // parts and fails the check below.
                    String[] parts = line.split("\\|");
                    if (parts.length < 3) {
                        throw new RuntimeException("Too few fields in code definition line: " + line);
                    }
                    // Example: the line "98|AB|Text" registers key "98|AB" with "Text"; fields
                    // after the third never reach addCode.
                    addCode(parts[0] + "|" + parts[1], parts[2]);
                    if (parts.length > 3) {
                        // the fifth field, when present, is read but not used
                        if (parts.length > 4) {
                            String fifthField = parts[4];
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final List findCodes(String id) {
        if (codeIndex == null) {
            codeIndex = new HashMap();

            for (Object entry : getEntries()) {
                CodeEntry codeEntry = (CodeEntry) entry;
                String key = codeEntry.getKey();
                // This assumes each key holds a '|', as the keys built by the constructor do;
                // without one, index 1 throws.
                String[] parts = key.split("\\|");

                String source = parts[0];
                String elementId = parts[1];

                List list = (List) codeIndex.computeIfAbsent(source, k -> new ArrayList());
                list.add(codeEntry);
            }
        }

        List codeList = (List) codeIndex.get(id);
        if (codeList == null || codeList.isEmpty()) {
            // Example: "0098" misses, is stripped to "98" and is looked up once more. "000" strips
            // to the empty string. The result can still be null, so callers must handle null.
            if (id.startsWith("0")) {
                // retry the lookup without leading zeros
                while (id.startsWith("0")) {
                    id = id.substring(1);
                }
                codeList = (List) codeIndex.get(id);
            }
        }

        return codeList;
    }

    /**
     * @return the description of the code for the element the entry describes, or null if unknown
     */
    public final String lookupDescription(DictionaryEntry elementEntry, String code) {
        // Uses the constructor's key form: standard id "98" with code "AB" gives "98|AB".
        CodeEntry entry = getEntry(elementEntry.getIdAssignedByStandard() + "|" + code);
        return entry == null ? null : entry.getDescription();
    }

}
