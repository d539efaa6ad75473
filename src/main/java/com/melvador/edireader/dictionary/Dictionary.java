package com.melvador.edireader.dictionary;

import com.melvador.edireader.EDIStandard;

/**
 * A dictionary of one EDI standard.
 */
public class Dictionary extends BaseDictionary {

    /**
     * @return the standard of this dictionary, or null when it belongs to none
     */
    public EDIStandard getStandard() {
        return null;
    }
}
