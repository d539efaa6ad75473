/*
 * Builds a hierarchical level handler whose qualifiers table pairs NM1 entity codes with second
 * keys to give level codes. It shares the NM1-1000 and NM1-2010 entries with Nm1EntityTableA but
 * has its own sets for NM1-2310, NM1-2330 and NM1-2420, with H as the highest letter under
 * NM1-2420.
 */
package com.melvador.edireader.transform;

import com.melvador.edireader.util.handler.ValueSink;

public final class Nm1EntityTableC extends HierarchicalLevelHandler
{
    public Nm1EntityTableC(ValueSink writer)
    {
        super(writer);

        // An empty SequenceCounter, so the letters it hands out begin at A for every parent.
        sequences = new SequenceCounter();

        // Populate everything we ever need to calculate the
        // hierarchical level codes.
        this.qualifiers.put("40", "NM1-1000", "B");
        this.qualifiers.put("41", "NM1-1000", "A");
        this.qualifiers.put("85", "NM1-2010", "AA");
        this.qualifiers.put("87", "NM1-2010", "AB");
        this.qualifiers.put("PE", "NM1-2010", "AC");
        this.qualifiers.put("IL", "NM1-2010", "BA");
        this.qualifiers.put("PR", "NM1-2010", "BB");
        this.qualifiers.put("QC", "NM1-2010", "CA");
        // DN and P3 give the same code wherever both appear: A here, C under NM1-2330 and F under
        // NM1-2420.
        this.qualifiers.put("DN", "NM1-2310", "A");
        this.qualifiers.put("P3", "NM1-2310", "A");
        this.qualifiers.put("82", "NM1-2310", "B");
        this.qualifiers.put("77", "NM1-2310", "C");
        this.qualifiers.put("DQ", "NM1-2310", "D");
        this.qualifiers.put("PW", "NM1-2310", "E");
        this.qualifiers.put("45", "NM1-2310", "F");
        this.qualifiers.put("IL", "NM1-2330", "A");
        this.qualifiers.put("PR", "NM1-2330", "B");
        this.qualifiers.put("DN", "NM1-2330", "C");
        this.qualifiers.put("P3", "NM1-2330", "C");
        this.qualifiers.put("82", "NM1-2330", "D");
        this.qualifiers.put("77", "NM1-2330", "E");
        this.qualifiers.put("DQ", "NM1-2330", "F");
        this.qualifiers.put("85", "NM1-2330", "G");
        // 82 gives A under NM1-2420, B under NM1-2310 and D under NM1-2330.
        this.qualifiers.put("82", "NM1-2420", "A");
        this.qualifiers.put("QB", "NM1-2420", "B");
        this.qualifiers.put("77", "NM1-2420", "C");
        this.qualifiers.put("DQ", "NM1-2420", "D");
        this.qualifiers.put("DK", "NM1-2420", "E");
        this.qualifiers.put("DN", "NM1-2420", "F");
        this.qualifiers.put("P3", "NM1-2420", "F");
        this.qualifiers.put("PW", "NM1-2420", "G");
        this.qualifiers.put("45", "NM1-2420", "H");
    }
}
