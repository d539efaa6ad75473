package com.melvador.edireader.filter;

import com.melvador.edireader.EDIReader;

/**
 * Puts a reader in front of the raw EDIReader made for each interchange, such as one passing the
 * events through an adapter.
 */
public interface EdiReaderFilter {

    /**
     * @param raw the reader made for the interchange, whose content handler is already set
     * @return the reader to parse the interchange with
     */
    EDIReader filter(EDIReader raw);
}
