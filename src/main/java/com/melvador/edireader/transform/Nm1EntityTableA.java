/*
 * Builds a hierarchical level handler whose qualifiers table pairs NM1 entity codes with a second
 * key, NM1-1000, NM1-2010, NM1-2310, NM1-2330 or NM1-2420, to give a level code. An entity code
 * can recur under different keys with different codes, so both keys are needed to pick one.
 */
package com.melvador.edireader.transform;

import com.melvador.edireader.util.handler.ValueSink;

public final class Nm1EntityTableA extends HierarchicalLevelHandler
{
    public Nm1EntityTableA(ValueSink writer)
    {
        super(writer);

        // A new SequenceCounter has nothing recorded, so its first letter for any parent is A.
        sequences = new SequenceCounter();

        // Populate everything we ever need to calculate the
        // hierarchical level codes.
        this.qualifiers.put("40", "NM1-1000", "B");
        this.qualifiers.put("41", "NM1-1000", "A");
        // Codes under NM1-2010 are two letters, unlike the single letters under the other keys.
        this.qualifiers.put("85", "NM1-2010", "AA");
        this.qualifiers.put("87", "NM1-2010", "AB");
        this.qualifiers.put("PE", "NM1-2010", "AC");
        this.qualifiers.put("IL", "NM1-2010", "BA");
        this.qualifiers.put("PR", "NM1-2010", "BB");
        this.qualifiers.put("QC", "NM1-2010", "CA");
        this.qualifiers.put("71", "NM1-2310", "A");
        this.qualifiers.put("72", "NM1-2310", "B");
        this.qualifiers.put("ZZ", "NM1-2310", "C");
        this.qualifiers.put("82", "NM1-2310", "D");
        this.qualifiers.put("77", "NM1-2310", "E");
        this.qualifiers.put("DN", "NM1-2310", "F");
        // IL gives BA under NM1-2010 but A here under NM1-2330.
        this.qualifiers.put("IL", "NM1-2330", "A");
        this.qualifiers.put("PR", "NM1-2330", "B");
        this.qualifiers.put("71", "NM1-2330", "C");
        this.qualifiers.put("72", "NM1-2330", "D");
        this.qualifiers.put("ZZ", "NM1-2330", "E");
        this.qualifiers.put("77", "NM1-2330", "F");
        this.qualifiers.put("82", "NM1-2330", "G");
        this.qualifiers.put("DN", "NM1-2330", "H");
        this.qualifiers.put("85", "NM1-2330", "I");
        this.qualifiers.put("72", "NM1-2420", "A");
        this.qualifiers.put("ZZ", "NM1-2420", "B");
        this.qualifiers.put("82", "NM1-2420", "C");
        this.qualifiers.put("DN", "NM1-2420", "D");
    }
}
