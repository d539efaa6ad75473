package com.melvador.edireader.transform;

import com.melvador.edireader.util.handler.ValueSink;

/**
 * Level codes for NM1 entity codes, with the same entries as Nm1EntityTableA.
 */
public final class Nm1EntityTableB extends HierarchicalLevelHandler
{
    public Nm1EntityTableB(ValueSink writer)
    {
        super(writer);

        // Replaces the counter set up by the superclass constructors with a new, empty one.
        sequences = new SequenceCounter();

        // Populate everything we ever need to calculate the
        // hierarchical level codes.
        this.keyBuilder.put2("40", "NM1-1000", "B");
        this.keyBuilder.put2("41", "NM1-1000", "A");
        // Codes under NM1-2010 have two letters, e.g. 85 gives AA.
        this.keyBuilder.put2("85", "NM1-2010", "AA");
        this.keyBuilder.put2("87", "NM1-2010", "AB");
        this.keyBuilder.put2("PE", "NM1-2010", "AC");
        this.keyBuilder.put2("IL", "NM1-2010", "BA");
        this.keyBuilder.put2("PR", "NM1-2010", "BB");
        this.keyBuilder.put2("QC", "NM1-2010", "CA");
        this.keyBuilder.put2("71", "NM1-2310", "A");
        this.keyBuilder.put2("72", "NM1-2310", "B");
        this.keyBuilder.put2("ZZ", "NM1-2310", "C");
        this.keyBuilder.put2("82", "NM1-2310", "D");
        this.keyBuilder.put2("77", "NM1-2310", "E");
        this.keyBuilder.put2("DN", "NM1-2310", "F");
        // IL gives A here but BA under NM1-2010.
        this.keyBuilder.put2("IL", "NM1-2330", "A");
        this.keyBuilder.put2("PR", "NM1-2330", "B");
        this.keyBuilder.put2("71", "NM1-2330", "C");
        this.keyBuilder.put2("72", "NM1-2330", "D");
        this.keyBuilder.put2("ZZ", "NM1-2330", "E");
        this.keyBuilder.put2("77", "NM1-2330", "F");
        this.keyBuilder.put2("82", "NM1-2330", "G");
        this.keyBuilder.put2("DN", "NM1-2330", "H");
        this.keyBuilder.put2("85", "NM1-2330", "I");
        this.keyBuilder.put2("72", "NM1-2420", "A");
        this.keyBuilder.put2("ZZ", "NM1-2420", "B");
        this.keyBuilder.put2("82", "NM1-2420", "C");
        this.keyBuilder.put2("DN", "NM1-2420", "D");
    }
}
