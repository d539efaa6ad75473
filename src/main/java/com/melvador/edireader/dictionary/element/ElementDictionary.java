/*
 * Builds the element dictionary at construction by reading a classpath resource line by line and
 * splitting each line on the pipe character. The first three fields are registered through the
 * inherited addEntry. When optional trailing fields are present, they set the descriptor and note
 * on the returned CodeEntry.
 */
package com.melvador.edireader.dictionary.element;

import com.melvador.edireader.dictionary.CodeEntry;
import com.melvador.edireader.dictionary.base.AbstractDictionary;
import com.melvador.edireader.util.Strings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Element dictionary loaded from the element.dat resource, one
 * pipe-delimited entry per line.
 */
public final class ElementDictionary extends AbstractDictionary{
    private static final String ELEMENT_DAT = "com/melvador/edireader/dictionary/x12/element/element.dat";

    public ElementDictionary() {
        // read the element dictionary file from the classpath
        try (InputStream is = getClass().getClassLoader().getResourceAsStream(ELEMENT_DAT);
            BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
            String line;
            while ((line = br.readLine()) != null) {
                String[] fields = line.split("\\|");

                CodeEntry entry;
                // Fields 0 to 2 are required, so a line with fewer fields, including an empty one,
                // fails on the index and aborts the whole load.
                entry = addEntry(fields[0], fields[1], fields[2], null);
                boolean mandatory = false;
                if (fields.length > 3)
                    mandatory = fields[3].startsWith("M");
                if (fields.length > 4)
                    entry.setDescriptor(fields[4]);
                if (fields.length > 5) {
                    String format = fields[5];
                }
                if (fields.length > 6) {
                    String dataType = fields[6];
                    Strings.validate(dataType);
                }
                if (fields.length > 7) {
                    entry.setNote(fields[7]);
                }
            }
        } catch (Throwable e) {
            // Any failure ends up here, including a missing resource (a null stream makes the
            // reader constructor throw), and the message names only the resource path.
            throw new RuntimeException("Cannot load element dictionary from resource: " + ELEMENT_DAT);
        }
    }
}
