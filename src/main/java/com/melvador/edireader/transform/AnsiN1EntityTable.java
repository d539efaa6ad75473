package com.melvador.edireader.transform;

import com.melvador.edireader.util.handler.ValueSink;

/**
 * Hierarchical level codes for N1, ACT and NM1 entity codes.
 */
final class AnsiN1EntityTable extends HierarchicalLevelHandler
{
    /**
     * Each entry maps an entity code and a segment-loop key to a level letter.
     */
    AnsiN1EntityTable(ValueSink writer)
    {
        super(writer);

        // Populate everything we ever need to calculate the
        // hierarchical level codes.
        this.keyBuilder.put2("P5", "N1-1000", "A");
        // Several codes can share a letter, e.g. BO and TV both give C, and the many codes under
        // NM1-2100 give G.
        this.keyBuilder.put2("IN", "N1-1000", "B");
        this.keyBuilder.put2("BO", "N1-1000", "C");
        this.keyBuilder.put2("TV", "N1-1000", "C");
        this.keyBuilder.put2("35", "ACT-1100", "C");
        // Codes 74 and IL both give A under NM1-2100.
        this.keyBuilder.put2("74", "NM1-2100", "A");
        this.keyBuilder.put2("IL", "NM1-2100", "A");
        this.keyBuilder.put2("70", "NM1-2100", "B");
        this.keyBuilder.put2("31", "NM1-2100", "C");
        this.keyBuilder.put2("36", "NM1-2100", "D");
        this.keyBuilder.put2("M8", "NM1-2100", "E");
        this.keyBuilder.put2("S3", "NM1-2100", "F");
        this.keyBuilder.put2("6Y", "NM1-2100", "G");
        this.keyBuilder.put2("9K", "NM1-2100", "G");
        this.keyBuilder.put2("E1", "NM1-2100", "G");
        this.keyBuilder.put2("EI", "NM1-2100", "G");
        this.keyBuilder.put2("EXS", "NM1-2100", "G");
        this.keyBuilder.put2("GB", "NM1-2100", "G");
        this.keyBuilder.put2("GD", "NM1-2100", "G");
        this.keyBuilder.put2("J6", "NM1-2100", "G");
        this.keyBuilder.put2("LR", "NM1-2100", "G");
        this.keyBuilder.put2("QD", "NM1-2100", "G");
        this.keyBuilder.put2("S1", "NM1-2100", "G");
        this.keyBuilder.put2("TZ", "NM1-2100", "G");
        this.keyBuilder.put2("X4", "NM1-2100", "G");
        this.keyBuilder.put2("45", "NM1-2100", "H");
    }
}
