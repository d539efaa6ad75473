/*
 * Fills the table of X12 segment names in its constructor, one put per tag: thirty-four tags, in
 * alphabetical order, none repeated.
 */
package com.melvador.edireader.dictionary.x12.segment;

import com.melvador.edireader.dictionary.base.AbstractDictionary;

/**
 * Names of X12 segments by segment tag.
 */
public final class SegmentDictionary extends AbstractDictionary {

    public SegmentDictionary() {
        // AK1 through AK9 are the segments of a functional acknowledgment, which answers a
        // received group (AK1) and its transaction sets (AK2 to AK5).
        put("AK1", "Functional Group Response Header");
        put("AK2", "Transaction Set Response Header");
        put("AK3", "Data Segment Note");
        put("AK4", "Data Element Note");
        put("AK5", "Transaction Set Response Trailer");
        put("AK9", "Functional Group Response Trailer");
        put("AMT", "Monetary Amount Information");
        put("BGN", "Beginning Segment");
        put("BHT", "Beginning of Hierarchical Transaction");
        put("CAS", "Claims Adjustment");
        put("CLM", "Claim Information");
        put("DMG", "Demographic Information");
        put("DTM", "Date/Time Reference");
        put("DTP", "Date or Time or Period");
        put("HI", "Health Care Information Codes");
        // HL loops are the ones HierarchicalLoopNester nests inside each other by their qualifier.
        put("HL", "Hierarchical Level");
        put("LX", "Transaction Set Line Number");
        put("N1", "Party Identification");
        put("N3", "Party Location");
        put("N4", "Geographic Location");
        put("NM1", "Individual or Organizational Name");
        put("NTE", "Note/Special Instruction");
        put("OI", "Other Health Insurance Information");
        put("OTI", "Original Transaction Identification");
        put("PAT", "Patient Information");
        put("PER", "Administrative Communications Contact");
        put("PRV", "Provider Information");
        put("REF", "Reference Information");
        put("SBR", "Subscriber Information");
        // SE closes each transaction set that ST opens; EDITestData writes in it the segment count
        // with ST and SE included, 14 for ten line items.
        put("SE", "Transaction Set Trailer");
        put("ST", "Transaction Set Header");
        put("SV1", "Professional Service");
        put("SVD", "Line Adjudication Information");
        put("TED", "Technical Error Description");
    }
}
