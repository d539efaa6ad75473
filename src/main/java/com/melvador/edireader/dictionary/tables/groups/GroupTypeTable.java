package com.melvador.edireader.dictionary.tables.groups;

import com.melvador.edireader.dictionary.x12.transaction.TransactionSetDictionary;

/**
 * The functional group type (GS01) that carries each X12 transaction set.
 */
public final class GroupTypeTable {

    private static final TransactionSetDictionary transactionSets = new TransactionSetDictionary();

    /**
     * @return the GS01 code for the transaction set, such as "HC" for "837", or null if unknown
     */
    public static String groupTypeFor(String docType) {
        return transactionSets.gs01CodeFor(docType);
    }
}
