package com.melvador.edireader.dictionary.x12.transaction;

import com.melvador.edireader.dictionary.CodeEntry;
import com.melvador.edireader.dictionary.base.AbstractDictionary;

/**
 * Names of X12 transaction sets by transaction set identifier (ST01), each with the functional
 * identifier code (GS01) of the group that carries it.
 */
public final class TransactionSetDictionary extends AbstractDictionary {

    public TransactionSetDictionary() {
        addEntry("277", "HN", null, "Health Care Information Status Notification");
        addEntry("824", "AG", null, "Application Advice");
        addEntry("837", "HC", null, "Health Care Claim");
        addEntry("997", "FA", null, "Functional Acknowledgment");
        addEntry("999", "FA", null, "Implementation Acknowledgment");
    }

    /**
     * @return the GS01 code for the transaction set, such as "HC" for "837", or null if unknown
     */
    public String gs01CodeFor(String docType) {
        CodeEntry entry = getEntry(docType);
        return entry == null ? null : entry.getIdAssignedByStandard();
    }
}
