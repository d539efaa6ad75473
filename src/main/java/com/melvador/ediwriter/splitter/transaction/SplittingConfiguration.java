/*
 * Maps a document type to its DocumentSplittingConfiguration; configuring a type again replaces
 * its entry, and an unconfigured type yields null.
 */
package com.melvador.ediwriter.splitter.transaction;

import java.util.HashMap;
import java.util.Map;

public class SplittingConfiguration {

    public void configure(String docType, DocumentSplittingConfiguration documentSplittingConfiguration) {
        map.put(docType, documentSplittingConfiguration);
    }

    public DocumentSplittingConfiguration getConfigurationFor(String docType) {
        return map.get(docType);
    }

    private final Map<String, DocumentSplittingConfiguration> map = new HashMap<>();
}
