package com.melvador.edireader.claims.x12;

import com.melvador.ediwriter.segment.c;
import com.melvador.ediwriter.segment.d;
import com.melvador.ediwriter.segment.e;
import com.melvador.edireader.claims.ClaimIndex;
import com.melvador.edireader.claims.SegmentWriter;
import com.melvador.edireader.o.h;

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
    private final String date;
    private final String time;
    private Set segmentIds;
    private int groupCount;
    private int transactionCount;
    private int segmentCount;

    /**
     * Date and time are taken once, so every segment this writer produces carries the same stamp:
     * date is yyyyMMdd, time is HHmm.
     */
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
     * there has a() true.
     */
    public static String getElement(c segment, int position) {

        for (final Object o : segment.b()) {
            d element = (d) o;
            if (element.c() < position) continue;
            if (element.c() == position && !element.a())
                return ((e) element).e();
            break;
        }
        return null;
    }

    /**
     * Returns null for a null or empty element list, or when the first element has a() true.
     */
    protected static String getFirstElement(final c segment) {
        List elements = segment.b();
        String result = null;
        if (elements != null && !elements.isEmpty()) {
            d leader = (d) elements.getFirst();
            if (!leader.a()) {
                result = ((e) leader).e();
            }
        }
        return result;
    }

    protected static void addNumber(final c segment, final int i, final int position) {
        segment.a(new e(String.valueOf(i), false), position);
    }

    /**
     * Does nothing for a null or empty map; a key missing from a non-empty map still adds an
     * element holding null.
     */
    protected static void addMapped(final c segment, final Map data, final String key, final int position) {
        if (data == null || data.isEmpty())
            return;

        String testValue = (String) data.get(key);
        segment.a(new e(testValue, false), position);
    }

    protected static void addIfValid(final c segment, final String value, final int position) {
        if (h.a(value))
            segment.a(new e(value, false), position);
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well, so null and non-numeric
     * input both give 0.
     */
    public static int parseIntOrZero(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Always returns null, so a caller can write a pending segment and clear its field in one
     * assignment. A null leader is skipped and not counted. IOException is rethrown unchecked.
     */
    protected final c writeSegment(final c leader) {
        if (leader != null) try {
            leader.a(out);
            segmentCount++;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return null;
    }

    public final void resetSegmentCount(int count) {
        this.segmentCount = 2;
    }

    public final void writeInterchangeHeader(String senderQualifier, String senderId, String receiverQualifier, String receiverId, String version, String ackRequest, String testIndicator) {
        final c segment = new c("ISA");
        addIfValid(segment, "00", 1);
        addIfValid(segment, "          ", 2);
        addIfValid(segment, "00", 3);
        addIfValid(segment, "          ", 4);

        addIfValid(segment, h.a(receiverQualifier, 2), 5);
        addIfValid(segment, h.a(receiverId, 15), 6);
        addIfValid(segment, h.a(senderQualifier, 2), 7);
        addIfValid(segment, h.a(senderId, 15), 8);
        // The ISA date is six digits, the yyyyMMdd date without its first two digits.
        addIfValid(segment, date.substring(2), 9);
        addIfValid(segment, time, 10);
        addIfValid(segment, getRepetitionSeparator(version), 11);
        addIfValid(segment, version, 12);
        addIfValid(segment, "000000001", 13);
        addIfValid(segment, ackRequest, 14);
        addIfValid(segment, testIndicator, 15);
        addIfValid(segment, ":", 16);
        writeSegment(segment);
    }

    /**
     * A version that parses to 401 or less gets U; anything higher gets ^. For example, "00401"
     * gives U and "00501" gives ^. A version that h.a rejects, or that is not an integer, gets a
     * space.
     */
    private static String getRepetitionSeparator(final String version) {
        if (!h.a(version))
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

    /**
     * Only counts the group; subclasses call this and then write their own GS.
     */
    public void startFunctionalGroup(String functionalId, String senderCode, String receiverCode, String groupDate, String groupTime, String groupControl, String version, String industryVersion) {
        groupCount++;
    }

    public final void writeInterchangeTrailer() {
        final c segment = new c("IEA");
        addNumber(segment, groupCount, 1);
        addIfValid(segment, h.b("1", 9), 2);
        writeSegment(segment);
    }

    public final void writeGroupTrailer(int count) {
        final c segment = new c("GE");
        addNumber(segment, count, 1);
        addIfValid(segment, h.a(groupCount, 4), 2);
        writeSegment(segment);
    }

    /**
     * Only counts the transaction; subclasses call this and then write their own ST.
     */
    public void startTransaction(String transactionId, String transactionControl, String transactionVersion) {
        transactionCount++;
    }

    public final void writeTransactionTrailer() {
        // Pending segments are written first, so they come before SE and are included in the count
        // in SE01.
        flushSegments();
        final c segment = new c("SE");
        addNumber(segment, segmentCount, 1);
        addIfValid(segment, h.a(transactionCount, 4), 2);
        writeSegment(segment);
    }

    /**
     * Hook for subclasses that hold segments back; this class holds none.
     */
    protected void flushSegments() {
    }

    public void finish() {
    }
}
