package com.melvador.edireader.transform;

import com.melvador.edireader.util.handler.ValueSink;

/**
 * Hierarchical level codes for N1 entity codes.
 */
final class N1PayerTable extends HierarchicalLevelHandler
{
    N1PayerTable(ValueSink writer)
    {
        super(writer);

        // Populate everything we ever need to calculate the
        // hierarchical level codes.
        this.qualifiers.put("PR", "N1-1000", "A");
        // Only PR and PE under N1-1000 have a level code; any other code gets none here.
        this.qualifiers.put("PE", "N1-1000", "B");

    }
}
