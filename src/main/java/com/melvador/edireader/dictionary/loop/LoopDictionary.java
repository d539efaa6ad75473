/*
 * Loads a pipe-delimited loop resource into the inherited map at construction, skipping blank
 * lines and keying each entry on its first two fields joined by a pipe.
 */
package com.melvador.edireader.dictionary.loop;

import com.melvador.edireader.dictionary.base.AbstractDictionary;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class LoopDictionary extends AbstractDictionary {

    public LoopDictionary() {

        String filename = "com/melvador/edireader/dictionary/x12/loop/loop.dat";
        try (InputStream is = getClass().getClassLoader().getResourceAsStream(filename);
             InputStreamReader isr = new InputStreamReader(is);
             BufferedReader br = new BufferedReader(isr)) {

            String key;
            String value;
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }

                // the first two fields form the key, the third is the value
                String[] tokens = line.split("\\|");
                // For a line "A|B|C", the key is "A|B" and the value is "C". Later fields are
                // ignored, and a line with fewer than three fields throws an index exception that
                // this IOException handler does not catch.
                key = tokens[0] + "|" + tokens[1];
                value = tokens[2];
                put(key, value);
            }
        } catch (IOException e) {
            // Read errors are only printed, so the dictionary may be left partly filled.
            e.printStackTrace();
        }
    }
}
