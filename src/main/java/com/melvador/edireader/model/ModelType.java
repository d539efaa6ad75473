/*
 * Integer codes for the three model types that EdiModel.getTypeCode returns.
 */
package com.melvador.edireader.model;

public final class ModelType {
    public static final int TypeI = 1;
    public static final int TypeII = 2;
    public static final int TypeIII = 3;
    private static final int[] allTypes = {TypeI, TypeII, TypeIII};

    public static int[] values() {
        // Returns a copy, so callers cannot alter the shared array.
        return allTypes.clone();
    }
}
