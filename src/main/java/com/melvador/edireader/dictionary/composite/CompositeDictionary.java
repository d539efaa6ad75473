/*
 * Fills the dictionary at construction from the composite.dat classpath resource, one definition
 * for each non-blank, trimmed line of '|'-separated fields.
 */
package com.melvador.edireader.dictionary.composite;

import com.melvador.edireader.dictionary.CodeEntry;
import com.melvador.edireader.dictionary.base.AbstractDictionary;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class CompositeDictionary extends AbstractDictionary {

    public CompositeDictionary() {
        try (InputStream input = this.getClass().getClassLoader().getResourceAsStream("com/melvador/edireader/dictionary/x12/element/composite.dat");
         InputStreamReader inputStreamReader = new InputStreamReader(input);
         BufferedReader reader = new BufferedReader(inputStreamReader)) {

            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty()) {
                    String[] parts = line.split("\\|");
                    // Each line needs at least six fields. The first two form the key, the third
                    // and fourth go to addDefinition, the fifth is skipped and the sixth becomes
                    // the description. A shorter line throws ArrayIndexOutOfBoundsException, and
                    // so does a line whose last fields are empty, because split drops trailing
                    // empty strings.
                    CodeEntry compositeDefinition = addDefinition(parts[0] + "|" + parts[1], parts[2], parts[3], null);
                    compositeDefinition.setDescription(parts[5]);
                }
            }
        } catch (IOException e) {
            // A read error is only printed, so the definitions added before it remain and the
            // constructor still returns.
            e.printStackTrace();
        }
    }
}
