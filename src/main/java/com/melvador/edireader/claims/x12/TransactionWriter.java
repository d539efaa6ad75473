/*
 * Accumulates and writes the segments of an outgoing X12 interchange through a SegmentWriter. The
 * run date and time are taken once in the constructor, so every segment of one writer shares the
 * same timestamp. Callers drive the envelope in order: writeInterchangeHeader, then
 * startFunctionalGroup and startTransaction, then segments, then writeTransactionTrailer,
 * writeGroupTrailer and writeInterchangeTrailer. The counters read by the GS/ST subclasses and
 * written into the trailers live here. flushSegments is a hook that subclasses override to write
 * pending segments before SE.
 */
package com.melvador.edireader.claims.x12;

import com.melvador.ediwriter.segment.Segment;
import com.melvador.ediwriter.segment.SegmentNode;
import com.melvador.ediwriter.segment.DataElement;
import com.melvador.edireader.claims.ClaimIndex;
import com.melvador.edireader.claims.SegmentWriter;
import com.melvador.edireader.util.FixedLength;

import java.io.IOException;
import java.io.Writer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base for writers that accumulate segments of an outgoing transaction
 * before writing them to the SegmentWriter.
 */
public abstract class TransactionWriter {

    private final ClaimIndex claimIndex;
    private final SegmentWriter out;
    /**
     * This is yyyyMMdd. The interchange header uses it without its first two digits, which leaves
     * yyMMdd.
     */
    private final String date;
    /**
     * This is HHmm at construction, in the system default time zone.
     */
    private final String time;
    /**
     * This field is never assigned in this class, so the base getter returns null unless a
     * subclass overrides getSegmentIds.
     */
    private Set segmentIds;
    private int groupCount;
    /**
     * This count is only ever incremented, so ST02 and SE02 keep counting across groups and
     * interchanges of one writer.
     */
    private int transactionCount;
    /**
     * SE01 is written from this count. writeSegment adds one to it for each segment written, and
     * resetSegmentCount sets it directly.
     */
    private int segmentCount;

    public TransactionWriter(ClaimIndex claimIndex, Writer writer) {
        this.claimIndex = claimIndex;
        this.out = new SegmentWriter(writer);

        LocalDateTime now = LocalDateTime.now();
        DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyyMMdd");
        DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("HHmm");
        this.date = now.format(dateFormat);
        this.time = now.format(timeFormat);
    }

    public final int getGroupCount() {
        return groupCount;
    }

    public final int getTransactionCount() {
        return transactionCount;
    }

    public final ClaimIndex getClaimIndex() {
        return claimIndex;
    }

    public Set getSegmentIds() {
        return segmentIds;
    }

    public final String getDate() {
        return date;
    }

    public final String getTime() {
        return time;
    }

    /**
     * Elements are scanned in order and the scan stops at the first one past position, so elements
     * must be held in ascending position. Returns null when the position is absent or the element
     * there is a group.
     */
    public static String getElement(Segment segment, int position) {

        for (final Object o : segment.getElements()) {
            SegmentNode element = (SegmentNode) o;
            if (element.getPosition() < position) continue;
            if (element.getPosition() == position && !element.isGroup())
                return ((DataElement) element).getValue();
            break;
        }
        return null;
    }

    /**
     * Returns null for a null or empty element list, or when the first element is a group.
     */
    protected static String getFirstElement(final Segment segment) {
        List elements = segment.getElements();
        String result = null;
        if (elements != null && !elements.isEmpty()) {
            SegmentNode firstNode = (SegmentNode) elements.get(0);
            if (!firstNode.isGroup()) {
                result = ((DataElement) firstNode).getValue();
            }
        }
        return result;
    }

    /**
     * String.valueOf writes the number without padding, so 7 becomes "7".
     */
    protected static void addNumber(final Segment segment, final int number, final int position) {
        segment.addElement(new DataElement(String.valueOf(number), false), position);
    }

    protected static void addMapped(final Segment segment, final Map data, final String key, final int position) {
        // A null or empty map adds nothing. Otherwise the value for key is added even if the map
        // has no entry for it.
        if (data == null || data.isEmpty())
            return;

        segment.addElement(new DataElement((String) data.get(key), false), position);
    }

    protected static void addIfValid(final Segment segment, final String value, final int position) {
        // Values that FixedLength.isPresent rejects are dropped, so the element position is left
        // out instead of being written empty.
        if (FixedLength.isPresent(value))
            segment.addElement(new DataElement(value, false), position);
    }

    public static int parseIntOrZero(String text) {
        try {
            // Integer.parseInt throws NumberFormatException for null as well as for non-numeric
            // text, so both null and "12a" give 0.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Always returns null, so a caller can write a pending segment and clear its field in one
     * assignment. A null segment is skipped and not counted. IOException is rethrown unchecked.
     */
    protected final Segment writeSegment(final Segment pendingSegment) {
        if (pendingSegment != null) try {
            pendingSegment.write(out);
            segmentCount++;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return null;
    }

    /**
     * ClaimWriter sets this to 2 right after writing ST, so that SE01 counts ST and SE themselves
     * plus every segment written in between.
     */
    public final void resetSegmentCount(int count) {
        this.segmentCount = count;
    }

    public final void writeInterchangeHeader(String senderQualifier, String senderId, String receiverQualifier, String receiverId, String version, String ackRequest, String testIndicator) {
        // The group count restarts for each interchange, so IEA01 counts only the groups started
        // after this header.
        groupCount = 0;
        final Segment segment = new Segment("ISA");
        addIfValid(segment, "00", 1);
        addIfValid(segment, "          ", 2);
        addIfValid(segment, "00", 3);
        addIfValid(segment, "          ", 4);

        // The receiver is placed in ISA05/06 and the sender in ISA07/08, so the values received as
        // sender become the receiver of this outgoing interchange.
        addIfValid(segment, FixedLength.valueOf(receiverQualifier, 2), 5);
        addIfValid(segment, FixedLength.valueOf(receiverId, 15), 6);
        addIfValid(segment, FixedLength.valueOf(senderQualifier, 2), 7);
        addIfValid(segment, FixedLength.valueOf(senderId, 15), 8);
        addIfValid(segment, date.substring(2), 9);
        addIfValid(segment, time, 10);
        addIfValid(segment, getRepetitionSeparator(version), 11);
        addIfValid(segment, version, 12);
        // ISA13 is a fixed control number, and IEA02 is built from the same value, so the two
        // match.
        addIfValid(segment, "000000001", 13);
        addIfValid(segment, ackRequest, 14);
        addIfValid(segment, testIndicator, 15);
        addIfValid(segment, ":", 16);
        writeSegment(segment);
    }

    /**
     * A version that parses to 401 or less gets U; anything higher gets ^. For example, "00401"
     * gives U and "00501" gives ^. A version that FixedLength.isPresent rejects, or that is not an integer, gets a
     * space.
     */
    private static String getRepetitionSeparator(final String version) {
        if (!FixedLength.isPresent(version))
            return " ";

        int intVersion;
        try {
            intVersion = Integer.parseInt(version);
        } catch (NumberFormatException e) {
            return " ";
        }

        if (intVersion <= 401)
            return "U";

        return "^";
    }

    public void startFunctionalGroup(String functionalId, String senderCode, String receiverCode, String groupDate, String groupTime, String groupControl, String version, String industryVersion) {
        // Subclasses call this first, so getGroupCount already includes the new group when they
        // build GS.
        groupCount++;
    }

    public final void writeInterchangeTrailer() {
        final Segment segment = new Segment("IEA");
        // IEA01 is the number of groups started since the last interchange header.
        addNumber(segment, groupCount, 1);
        addIfValid(segment, FixedLength.leadingZeros("1", 9), 2);
        writeSegment(segment);
    }

    public final void writeGroupTrailer(int count) {
        final Segment segment = new Segment("GE");
        // GE01 is the transaction count supplied by the caller. GE02 is formatted from groupCount
        // the same way ClaimWriter formats GS06, so the trailer matches its GS.
        addNumber(segment, count, 1);
        addIfValid(segment, FixedLength.valueOf(groupCount, 4), 2);
        writeSegment(segment);
    }

    public void startTransaction(String transactionId, String transactionControl, String transactionVersion) {
        // Subclasses call this first, so getTransactionCount already includes the new transaction
        // when they build ST.
        transactionCount++;
    }

    public final void writeTransactionTrailer() {
        // Pending segments are written before SE01 is read, so they are included in the count. For
        // example, ST, BHT, HL and NM1 give 2 + 3 = 5.
        flushSegments();
        final Segment segment = new Segment("SE");
        addNumber(segment, segmentCount, 1);
        addIfValid(segment, FixedLength.valueOf(transactionCount, 4), 2);
        writeSegment(segment);
    }

    /**
     * This is a hook, empty here. ClaimWriter overrides it to write its held segments in a fixed
     * order.
     */
    protected void flushSegments() {
    }

    public void finish() {
    }
}
