/*
 * Turns EDIReader SAX events for an 837 claim interchange into calls on a claim writer. Element
 * ends drive the level: CLM01, LX01, HL03 and NM101 values switch the current Level and tell the
 * writer that a loop has started. Segment ends then hand the filled Segment to the writer under
 * that level. Interchange, group and document callbacks map to the writer's header, group,
 * transaction and trailer methods, and the handler keeps its own per-group transaction count for
 * GE01.
 */
package com.melvador.edireader.claims.x12.claim;

import com.melvador.ediwriter.segment.DataElement;
import com.melvador.edireader.claims.x12.EnvelopeHandler;
import com.melvador.edireader.claims.x12.Level;
import com.melvador.edireader.claims.x12.claim.writer.ClaimWriter;
import com.melvador.edireader.util.NameConverter;

import org.xml.sax.Attributes;

/**
 * Reads the events of an X12 837 claim transaction and passes them to an
 * AbstractClaimWriter that produces the 277CA response.
 */
public final class ClaimHandler extends EnvelopeHandler {

    /**
     * This is held as the abstract type, and its segment id set becomes the filter of segments the
     * handler builds.
     */
    private final AbstractClaimWriter writer;

    private String hierarchyId;

    public ClaimHandler(ClaimWriter writer) {
        this.writer = writer;

        // Only tags in ClaimWriter's set (BHT, NM1, HL, CLM, LX, SBR, SV1) become Segment objects;
        // every other segment's elements are skipped.
        this.allowedIds = writer.getSegmentIds();
        setLevel(Level.HEADER);
    }

    @Override
    protected final void endSegment(int charCount, int segmentCharCount) {

        if (segment == null) {
            return;
        }

        // The level can change during this segment's own elements, so an NM1 whose NM101 is 41 has
        // already set SUBMITTER and is handled as SUBMITTER-NM1.
        writer.handleSegment(getLevel(), segment);
        // Clearing the segment here keeps elements of a later rejected segment from being added to
        // this one.
        segment = null;
    }

    @Override
    protected final void endSegmentElement(String characters) {
        switch (elementId) {

            case "CLM01":
                // startClaim runs at CLM01, before the CLM segment ends, so the writer has loaded
                // its claim data by the time handleSegment receives CLAIM-CLM.
                setLevel(Level.CLAIM);
                writer.startClaim(characters);
                break;
            case "LX01":
                setLevel(Level.SERVICE);
                writer.startServiceLine();
                break;
            case "HL01":
                hierarchyId = characters;
                break;
            case "HL03":
                // Other HL03 values leave the level and writer unchanged.
                switch (characters) {
                    case "20":
                        setLevel(Level.PROVIDER);
                        writer.startProvider();
                        break;
                    case "22":
                        setLevel(Level.SUBSCRIBER);
                        writer.startSubscriber();
                        break;
                }
                break;
            case "NM101":
                // Other NM101 values keep the current level, so for example an NM1 inside a
                // subscriber loop is handled as SUBSCRIBER-NM1.
                switch (characters) {
                    case "40":
                        setLevel(Level.RECEIVER);
                        writer.startReceiver();
                        break;
                    case "41":
                        setLevel(Level.SUBMITTER);
                        writer.startSubmitter();
                        break;
                }
                break;
        }

        // Elements of rejected segments are not stored, and neither are null values. The level
        // switches above still happen for them.
        if (characters == null || segment == null)
            return;

        // The element is stored at the position that NameConverter.valueOf2TrailingDigits gives for its element id.
        int position = NameConverter.valueOf2TrailingDigits(elementId);
        segment.addElement(new DataElement(characters, false), position);
    }

    @Override
    protected final void beginExplicitGroup(int charCount, int segmentCharCount, final Attributes attributes) {
        // These counters belong to the handler; the writer keeps separate counts for GS and GE.
        groupCount++;
        // The transaction count restarts for each group and is passed as GE01 when the group ends.
        transactionCount = 0;

        String functionalId = attributes.getValue("GroupType");
        String senderCode        = attributes.getValue("ApplSender");
        String receiverCode      = attributes.getValue("ApplReceiver");
        String date              = attributes.getValue("Date");
        String time              = attributes.getValue("Time");
        groupControl             = attributes.getValue("Control");
        String version           = attributes.getValue("StandardCode");
        String industryVersion   = attributes.getValue("StandardVersion");

        writer.startFunctionalGroup(functionalId, senderCode, receiverCode, date, time, groupControl, version, industryVersion);
    }

    @Override
    protected final void endExplicitGroup(int charCount, int segmentCharCount) {
        writer.writeGroupTrailer(transactionCount);
    }

    @Override
    protected final void receiverAddress(String qualifier, String receiverId, String unused) {
        // The ISA is written only once the receiver address arrives, using sender and interchange
        // values stored earlier. This means beginInterchange and senderAddress must come before
        // this call.
        writer.writeInterchangeHeader(senderQualifier, senderId, qualifier, receiverId, version, ackRequest, testIndicator);
    }

    @Override
    protected final void endInterchange(int charCount, int segmentCharCount) {
        writer.writeInterchangeTrailer();
    }

    @Override
    protected final void beginDocument(int charCount, int segmentCharCount, final Attributes attributes) {
        transactionCount++;
        // The handler's segment count restarts with each transaction; the writer's own SE count is
        // set separately in startTransaction.
        segmentCount = 0;
        // Each transaction starts at HEADER, so its BHT is handled as HEADER-BHT.
        setLevel(Level.HEADER);

        String transactionId = attributes.getValue("DocType");
        transactionControl = attributes.getValue("Control");
        String transactionVersion = attributes.getValue("Version");

        writer.startTransaction(transactionId, transactionControl, transactionVersion);
    }

    @Override
    protected final void endDocument(int charCount, int segmentCharCount) {
        writer.writeTransactionTrailer();
    }
}
