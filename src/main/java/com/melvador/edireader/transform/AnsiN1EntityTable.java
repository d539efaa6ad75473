/*
 * Builds a hierarchical level handler whose qualifiers table pairs entity codes with one of three
 * second keys, N1-1000, ACT-1100 or NM1-2100, to give a one-letter level code. Several entity
 * codes share a letter, so the letter alone does not tell which entity code produced it.
 */
package com.melvador.edireader.transform;

import com.melvador.edireader.util.handler.ValueSink;

/**
 * Hierarchical level codes for N1, ACT and NM1 entity codes.
 */
final class AnsiN1EntityTable extends HierarchicalLevelHandler
{
    AnsiN1EntityTable(ValueSink writer)
    {
        super(writer);

        // Populate everything we ever need to calculate the
        // hierarchical level codes.
        this.qualifiers.put("P5", "N1-1000", "A");
        this.qualifiers.put("IN", "N1-1000", "B");
        // BO and TV both give C under N1-1000, and 35 gives C as well, but under ACT-1100.
        this.qualifiers.put("BO", "N1-1000", "C");
        this.qualifiers.put("TV", "N1-1000", "C");
        this.qualifiers.put("35", "ACT-1100", "C");
        this.qualifiers.put("74", "NM1-2100", "A");
        this.qualifiers.put("IL", "NM1-2100", "A");
        this.qualifiers.put("70", "NM1-2100", "B");
        this.qualifiers.put("31", "NM1-2100", "C");
        this.qualifiers.put("36", "NM1-2100", "D");
        this.qualifiers.put("M8", "NM1-2100", "E");
        this.qualifiers.put("S3", "NM1-2100", "F");
        // Thirteen entity codes, from 6Y through X4, all map to G under NM1-2100.
        this.qualifiers.put("6Y", "NM1-2100", "G");
        this.qualifiers.put("9K", "NM1-2100", "G");
        this.qualifiers.put("E1", "NM1-2100", "G");
        this.qualifiers.put("EI", "NM1-2100", "G");
        this.qualifiers.put("EXS", "NM1-2100", "G");
        this.qualifiers.put("GB", "NM1-2100", "G");
        this.qualifiers.put("GD", "NM1-2100", "G");
        this.qualifiers.put("J6", "NM1-2100", "G");
        this.qualifiers.put("LR", "NM1-2100", "G");
        this.qualifiers.put("QD", "NM1-2100", "G");
        this.qualifiers.put("S1", "NM1-2100", "G");
        this.qualifiers.put("TZ", "NM1-2100", "G");
        this.qualifiers.put("X4", "NM1-2100", "G");
        // 45 is the only entry that gives H.
        this.qualifiers.put("45", "NM1-2100", "H");
    }
}
