package com.melvador.edireader.transform;

import com.melvador.edireader.util.handler.ValueSink;

/**
 * Level codes for NM1 entity codes, keyed by entity code and segment-loop key.
 */
public final class Nm1EntityTableC extends HierarchicalLevelHandler
{
    public Nm1EntityTableC(ValueSink writer)
    {
        super(writer);

        // Replaces the counter set up by the superclass constructors with a new, empty one.
        sequences = new SequenceCounter();

        // Populate everything we ever need to calculate the
        // hierarchical level codes.
        this.keyBuilder.put2("40", "NM1-1000", "B");
        this.keyBuilder.put2("41", "NM1-1000", "A");
        this.keyBuilder.put2("85", "NM1-2010", "AA");
        this.keyBuilder.put2("87", "NM1-2010", "AB");
        this.keyBuilder.put2("PE", "NM1-2010", "AC");
        this.keyBuilder.put2("IL", "NM1-2010", "BA");
        this.keyBuilder.put2("PR", "NM1-2010", "BB");
        this.keyBuilder.put2("QC", "NM1-2010", "CA");
        // DN and P3 share A under NM1-2310.
        this.keyBuilder.put2("DN", "NM1-2310", "A");
        this.keyBuilder.put2("P3", "NM1-2310", "A");
        this.keyBuilder.put2("82", "NM1-2310", "B");
        this.keyBuilder.put2("77", "NM1-2310", "C");
        this.keyBuilder.put2("DQ", "NM1-2310", "D");
        this.keyBuilder.put2("PW", "NM1-2310", "E");
        this.keyBuilder.put2("45", "NM1-2310", "F");
        this.keyBuilder.put2("IL", "NM1-2330", "A");
        this.keyBuilder.put2("PR", "NM1-2330", "B");
        this.keyBuilder.put2("DN", "NM1-2330", "C");
        // DN and P3 share C under NM1-2330.
        this.keyBuilder.put2("P3", "NM1-2330", "C");
        this.keyBuilder.put2("82", "NM1-2330", "D");
        this.keyBuilder.put2("77", "NM1-2330", "E");
        this.keyBuilder.put2("DQ", "NM1-2330", "F");
        this.keyBuilder.put2("85", "NM1-2330", "G");
        this.keyBuilder.put2("82", "NM1-2420", "A");
        this.keyBuilder.put2("QB", "NM1-2420", "B");
        this.keyBuilder.put2("77", "NM1-2420", "C");
        this.keyBuilder.put2("DQ", "NM1-2420", "D");
        this.keyBuilder.put2("DK", "NM1-2420", "E");
        this.keyBuilder.put2("DN", "NM1-2420", "F");
        // DN and P3 share F under NM1-2420. The letters for 82, 77 and DQ differ from one loop key
        // to another.
        this.keyBuilder.put2("P3", "NM1-2420", "F");
        this.keyBuilder.put2("PW", "NM1-2420", "G");
        this.keyBuilder.put2("45", "NM1-2420", "H");
    }
}
