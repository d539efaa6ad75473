/*
 * Builds a fixed lookup from three-letter segment codes to readable names by calling the inherited
 * addName once for each pair inside the constructor, so the table is complete as soon as
 * construction finishes. The calls fall into two runs, each mostly in alphabetical order: the
 * first runs from ACT to XRT and the second from QRS to VLI. Only QRS and ROD appear in both runs,
 * so those two codes are added twice with different names.
 */
package com.melvador.edireader.segmentnames;

import com.melvador.edireader.dictionary.names.NameTable;

/**
 * Table mapping segment names to their meanings.
 */
public final class SegmentNameTable extends NameTable {
    /**
     * Every key is three upper-case letters. Descriptions are kept exactly as typed, so some are
     * all capitals and others are in sentence case, and code that shows them should not assume one
     * style.
     */
    public SegmentNameTable() {
        // The NameTable constructor finishes before the first addName call below; the language
        // would insert this call even if it were not written.
        super();

        // Keys are written in upper case. Whether a lookup ignores case depends on NameTable, so
        // give new keys the same form.
        addName("ACT", "Action");
        addName("ADR", "Address");
        addName("AGR", "AGREEMENT IDENTIFICATION");
        addName("AJT", "ADJUSTMENT DETAILS");
        addName("ALC", "Allowance or charge");
        addName("ALI", "ADDITIONAL INFORMATION");
        addName("APR", "ADDITIONAL PRICE INFORMATION");
        addName("ARD", "AMOUNTS RELATIONSHIP DETAILS");
        addName("ARR", "ARRAY INFORMATION");
        addName("ASI", "ARRAY STRUCTURE IDENTIFICATION");
        addName("ATT", "Attribute");
        addName("AUT", "AUTHENTICATION RESULT");
        addName("BGM", "BEGINNING OF MESSAGE");
        addName("BII", "STRUCTURE IDENTIFICATION");
        addName("BIN", "Boolean indicator");
        addName("BUS", "BUSINESS FUNCTION");
        addName("CAV", "CHARACTERISTIC VALUE");
        addName("CCD", "CREDIT COVER DETAILS");
        addName("CCI", "CHARACTERISTIC/CLASS ID");
        addName("CDI", "PHYSICAL OR LOGICAL STATE");
        addName("CDS", "CODE SET IDENTIFICATION");
        addName("CDV", "CODE VALUE DEFINITION");
        addName("CED", "COMPUTER ENVIRONMENT DETAILS");
        addName("CIN", "CLINICAL INFORMATION");
        addName("CLI", "CLINICAL INTERVENTION");
        addName("CLS", "Clause");
        addName("CMP", "COMPOSITE DATA ELEMENT IDENTIFICATION");
        addName("CNI", "CONSIGNMENT INFORMATION");
        addName("CNT", "CONTROL TOTAL");
        addName("COD", "COMPONENT DETAILS");
        addName("COM", "Communication contacts");
        addName("COT", "CONTRIBUTION DETAILS");
        addName("CPI", "CHARGE PAYMENT INSTRUCTIONS");
        addName("CPS", "CONSIGNMENT PACKING SEQUENCE");
        addName("CPT", "ACCOUNT IDENTIFICATION");
        addName("CST", "CUSTOMS STATUS OF GOODS");
        addName("CTA", "CONTACT INFORMATION");
        addName("CUX", "Currencies");
        addName("DAM", "Loss");
        addName("DED", "Deductible");
        addName("DFN", "DEFINITION FUNCTION");
        addName("DGS", "DANGEROUS GOODS");
        addName("DII", "DIRECTORY IDENTIFICATION");
        addName("DIM", "DIMENSIONS");
        addName("DLI", "DOCUMENT LINE IDENTIFICATION");
        addName("DLM", "DELIVERY LIMITATIONS");
        addName("DMS", "DOCUMENT/MESSAGE SUMMARY");
        addName("DOC", "Document/message details");
        addName("DOD", "Damaged object");
        addName("DSG", "DOSAGE ADMINISTRATION");
        addName("DSI", "DATA SET IDENTIFICATION");
        // DPT sits after DSI and DSG, out of alphabetical order, so a scan by position can miss an
        // existing code. Search the whole constructor before adding a key.
        addName("DPT", "Claimant");
        // Slashes in descriptions like this one are plain text; these strings are not escaped or
        // split here.
        addName("DTM", "Date/Time");
        addName("EDT", "EDITING DETAILS");
        addName("EFI", "EXTERNAL FILE LINK IDENTIFICATION");
        addName("ELM", "SIMPLE DATA ELEMENT DETAILS");
        addName("ELU", "DATA ELEMENT USAGE DETAILS");
        addName("ELV", "ELEMENT VALUE DEFINITION");
        addName("EMP", "EMPLOYMENT DETAILS");
        addName("EQA", "ATTACHED EQUIPMENT");
        addName("EQD", "EQUIPMENT DETAILS");
        addName("EQN", "NUMBER OF UNITS");
        addName("ERC", "APPLICATION ERROR INFORMATION");
        addName("ERP", "ERROR POINT DETAILS");
        addName("EVT", "Event");
        addName("FCA", "FINANCIAL CHARGES ALLOCATION");
        addName("FII", "FINANCIAL INSTITUTION INFORMATION");
        addName("FND", "Fund");
        addName("FNS", "FOOTNOTE SET");
        addName("FNT", "FOOTNOTE");
        addName("FTX", "Free text");
        addName("GDS", "NATURE OF CARGO");
        addName("GEC", "Geographical coordinates set");
        // GIS is added before GID, another break in the ordering of this run.
        addName("GIS", "Processing indicator");
        addName("GID", "GOODS ITEM DETAILS");
        addName("GIN", "GOODS IDENTITY NUMBER");
        addName("GIR", "RELATED IDENTIFICATION NUMBERS");
        addName("GOR", "GOVERNMENTAL REQUIREMENTS");
        addName("GRU", "SEGMENT GROUP USAGE DETAILS");
        addName("HAN", "HANDLING INSTRUCTIONS");
        addName("HYN", "HIERARCHY INFORMATION");
        addName("ICD", "Guarantee");
        addName("IDD", "Cover");
        addName("IDE", "IDENTITY");
        addName("IFD", "Formula");
        addName("IHC", "PERSON CHARACTERISTIC");
        addName("IMD", "Item description");
        addName("IND", "Index");
        addName("INP", "PARTIES AND INSTRUCTION");
        addName("INV", "INVENTORY MANAGEMENT RLATED DETAILS");
        addName("IPD", "Product");
        addName("IRD", "Rate");
        addName("IRQ", "INFORMATION REQUIRED");
        addName("ISD", "Subguarantee");
        addName("LAN", "LANGUAGE");
        addName("LIN", "Line item");
        addName("LOC", "PLACE/LOCATION IDENTIFICATION");
        addName("MEA", "MEASUREMENTS");
        addName("MEM", "MEMBERSHIP DETAILS");
        addName("MKS", "MARKET/SALES CHANNEL INFORMATION");
        addName("MMD", "MultiMedia Datafile");
        addName("MOA", "Monetary amount");
        addName("MSG", "MESSAGE TYPE IDENTIFICATION");
        addName("NAT", "NATIONALITY");
        addName("NME", "Name");
        addName("PAC", "PACKAGE");
        addName("PAI", "PAYMENT INSTRUCTIONS");
        addName("PAR", "Parameter");
        addName("PAS", "ATTENDANCE");
        addName("PAT", "Settlement");
        addName("PCC", "PREMIUM CALCULATION COMPONENT DETAILS");
        addName("PCD", "Percentage");
        addName("PCI", "PACKAGE IDENTIFICATION");
        addName("PDI", "PERSON DEMOGRAPHIC INFORMATION");
        addName("PER", "Period");
        addName("PFN", "Profession");
        addName("PGI", "PRODUCT GROUP INFORMATION");
        addName("PIA", "ADDITIONAL PRODUCT ID");
        addName("PNA", "PARTY IDENTIFICATION");
        addName("POC", "PURPOSE OF CONVEYANCE CALL");
        addName("PRC", "PROCESS IDENTIFICATION");
        addName("PRI", "PRICE DETAILS");
        addName("PSD", "PHYSICAL SAMPLE DESCRIPTION");
        addName("PTY", "Priority");
        // QRS is added here as "Declaration" and again in the second run as "QUERY AND RESPONSE".
        // Both calls run, in that order, and the name a QRS lookup returns depends on how
        // NameTable.addName treats a repeated key.
        addName("QRS", "Declaration");
        addName("QTY", "Quantity");
        addName("RDT", "Response details");
        addName("RFF", "Reference");
        addName("RLE", "External role");
        // ROD is also added twice: "Risk Object" here and "RISK OBJECT TYPE" in the second run.
        // The same repeated-key handling as for QRS decides which name is kept.
        addName("ROD", "Risk Object");
        addName("RPT", "Related party");
        addName("SRO", "Subsidiary risk object");
        addName("VAL", "Valuation");
        // The last six codes are three header and trailer pairs, for exchange unit, group and
        // segment group. In each pair the codes differ only in the final letter, H or T; for
        // example XEH pairs with XET.
        addName("XEH", "Exchange unit header");
        addName("XET", "Exchange unit trailer");
        addName("XGH", "Group header");
        addName("XGT", "Group trailer");
        addName("XRH", "Segment group header");
        addName("XRT", "Segment group trailer");

        // The second run starts again from Q. Apart from QRS and ROD, its codes are new to the
        // table, so each adds a fresh key.
        addName("QRS", "QUERY AND RESPONSE");
        addName("QUA", "QUALIFICATION");
        addName("QVR", "QUANTITY VARIANCES");
        addName("RCS", "REQUIREMENTS AND CONDITIONS");
        addName("REL", "RELATIONSHIP");
        addName("RJL", "ACCOUNTING JOURNAL IDENTIFICATION");
        addName("RNG", "RANGE DETAILS");
        addName("ROD", "RISK OBJECT TYPE");
        addName("RSL", "RESULT");
        addName("RTE", "RATE DETAILS");
        addName("SAL", "REMUNERATION TYPE IDENTIFICATION");
        addName("SCC", "SCHEDULING CONDITIONS");
        addName("SCD", "STRUCTURE COMPONENT DEFINITION");
        addName("SEG", "SEGMENT IDENTIFICATION");
        addName("SEL", "SEAL NUMBER");
        addName("SEQ", "SEQUENCE DETAILS");
        addName("SFI", "SAFETY INFORMATION");
        addName("SGP", "SPLIT GOODS PLACEMENT");
        addName("SGU", "SEGMENT USAGE DETAILS");
        addName("SPR", "ORGANISATION CLASSIFICATION DETAILS");
        addName("SPS", "SAMPLING PARAMETERS FOR SUMMARY STATISTICS");
        addName("STA", "STATISTICS");
        addName("STC", "STATISTICAL CONCEPT");
        addName("STG", "STAGES");
        addName("STS", "STATUS");
        // No code beginning with T appears in the first run, so everything from here to TSR is
        // added exactly once.
        addName("TAX", "DUTY/TAX/FEE DETAILS");
        addName("TCC", "TRANSPORT CHARGE/RATE CALCULATIONS");
        addName("TDT", "DETAILS OF TRANSPORT");
        addName("TEM", "TEST METHOD");
        addName("TMD", "TRANSPORT MOVEMENT DETAILS");
        addName("TMP", "TEMPERATURE");
        addName("TOD", "TERMS OF DELIVERY OR TRANSPORT");
        addName("TPL", "TRANSPORT PLACEMENT");
        addName("TRU", "TECHNICAL RULES");
        addName("TSR", "TRANSPORT SERVICE REQUIREMENTS");
        // This is the last entry. A new code goes in a further addName call after it, with a key
        // not used above, unless the repeated-key behaviour of addName is intended.
        addName("VLI", "VALUE LIST IDENTIFICATION");
    }
}
