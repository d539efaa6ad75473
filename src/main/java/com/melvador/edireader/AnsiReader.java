/*
 * Turns one X12 interchange into SAX events (interchange, sender, receiver, groups, transactions,
 * and TA1 as acknowledgment elements) and checks each trailer's counts and control numbers against
 * what was read. parseInterchange reads ISA, then hands each GS to parseGroup, which hands each ST
 * to parseTransaction. Each group and transaction leaves its outcome in groupAcks, which is
 * cleared at the start of the interchange. After the interchange element closes,
 * writeAcknowledgment builds a 997 or 999 from groupAcks, using the delimiter fields that the
 * tokenizer was configured with before parsing.
 */
package com.melvador.edireader;

import com.melvador.edireader.error.GroupControlNumberException;
import com.melvador.edireader.error.GroupCountException;
import com.melvador.edireader.error.InterchangeControlNumberException;
import com.melvador.edireader.error.TransactionControlNumberException;
import com.melvador.edireader.error.TransactionCountException;
import com.melvador.edireader.plugin.PluginController;
import com.melvador.edireader.util.FixedLength;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * Reads one ANSI X12 interchange: ISA, GS, ST ... SE, GE, IEA, with the delimiters given by the
 * fixed layout of the ISA segment. Envelope segments appear only as attributes of interchange,
 * group and transaction. While reading it can write a 997 (or a 999) acknowledging the
 * interchange.
 */
public class AnsiReader extends EDIReader {
    /**
     * Value of the Standard attribute on every interchange element this reader emits.
     */
    public static final String STANDARD_NAME = "ANSI X.12";

    /**
     * What the acknowledgment says of one group.
     */
    private static class GroupAck {
        /**
         * GS01, GS06, GS08, GS02 and GS03 as read, spaces kept, echoed back in AK1 and the
         * acknowledgment's GS.
         */
        String type, control, version, applSender, applReceiver;
        /**
         * declaredCount is GE01, or 0 when it is not a number; errorCode is 0 when the trailer
         * checks pass, 5 on a count mismatch and 4 on a control mismatch, with 4 kept when both
         * fail because it is set second.
         */
        int declaredCount, errorCode;
        /**
         * One array per ST, in reading order, as returned by parseTransaction.
         */
        final List<String[]> transactions = new ArrayList<>();
    }

    /**
     * One entry per GS, in reading order; writeAcknowledgment reads it once the IEA has been
     * reached.
     */
    private final List<GroupAck> groupAcks = new ArrayList<>();

    public AnsiReader() {
    }

    @Override
    protected void parseInterchange() throws IOException, SAXException {
        // readSegment returns null at the end of the input, so empty input gets the same error as
        // a missing ISA.
        ParsedSegment isa = readSegment();
        if (isa == null || !"ISA".equals(isa.tag))
            throw new EDISyntaxException("ISA segment expected", tokenizer);
        // size() is the highest element index present, so the ISA needs all 16 positions; ISA16 is
        // copied into the acknowledgment.
        if (isa.size() != 16)
            throw new EDISyntaxException("ISA segment must have 16 elements, found " + isa.size(), tokenizer);

        EDIAttributes attributes = new EDIAttributes();
        attributes.addCDATA(xmlTags.getStandard(), STANDARD_NAME);
        attributes.addCDATA(xmlTags.getAuthorizationQual(), raw(isa, 1));
        attributes.addCDATA(xmlTags.getAuthorization(), raw(isa, 2));
        attributes.addCDATA(xmlTags.getSecurityQual(), raw(isa, 3));
        attributes.addCDATA(xmlTags.getSecurity(), raw(isa, 4));
        attributes.addCDATA(xmlTags.getDate(), raw(isa, 9));
        attributes.addCDATA(xmlTags.getTime(), raw(isa, 10));
        String isa11 = raw(isa, 11);
        // A single letter or digit in ISA11 is reported as StandardsId (for example "U"); anything
        // else, such as "^", is reported as the repetition separator.
        if (isa11.length() == 1 && Character.isLetterOrDigit(isa11.charAt(0)))
            attributes.addCDATA(xmlTags.getStandardsId(), isa11);
        else
            attributes.addCDATA(xmlTags.getRepetitionSeparator(), isa11);
        attributes.addCDATA(xmlTags.getVersion(), raw(isa, 12));
        attributes.addCDATA(xmlTags.getControl(), raw(isa, 13));
        attributes.addCDATA(xmlTags.getAcknowledgementRequest(), raw(isa, 14));
        attributes.addCDATA(xmlTags.getTestIndicator(), raw(isa, 15));
        if (includeSyntaxCharacters)
            attributes.addCDATA(xmlTags.getDelimiters(), getSyntaxCharacters());
        startElement(xmlTags.getInterchangeTag(), attributes);
        emitAddress(xmlTags.getSenderTag(), raw(isa, 5), raw(isa, 6));
        emitAddress(xmlTags.getReceiverTag(), raw(isa, 7), raw(isa, 8));

        // Kept raw and compared trimmed with IEA02, so padding differences do not count as a
        // mismatch.
        String interchangeControl = raw(isa, 13);
        int groupCount = 0;
        groupAcks.clear();
        while (true) {
            // Throws if the input ends before an IEA.
            ParsedSegment segment = readSegment("IEA");
            if ("GS".equals(segment.tag)) {
                groupCount++;
                parseGroup(segment);
            } else if ("TA1".equals(segment.tag)) {
                EDIAttributes ack = new EDIAttributes();
                ack.addCDATA(xmlTags.getControl(), raw(segment, 1));
                ack.addCDATA(xmlTags.getDate(), raw(segment, 2));
                ack.addCDATA(xmlTags.getTime(), raw(segment, 3));
                ack.addCDATA(xmlTags.getAcknowledgementCode(), raw(segment, 4));
                ack.addCDATA(xmlTags.getNotCode(), raw(segment, 5));
                startElement(xmlTags.getAcknowledgementTag(), ack);
                endElement(xmlTags.getAcknowledgementTag());
            } else if ("IEA".equals(segment.tag)) {
                // Leading zeros are ignored, so 2 groups match "0002"; an empty IEA01 gives null
                // and never matches.
                if (!countMatches(groupCount, segment.value(1)))
                    recover(new GroupCountException("Group count in IEA01 (" + segment.value(1) + ") does not match the "
                            + groupCount + " groups in the interchange", tokenizer));
                if (!interchangeControl.trim().equals(raw(segment, 2).trim()))
                    recover(new InterchangeControlNumberException("Control number in IEA02 (" + segment.value(2)
                            + ") does not match ISA13 (" + interchangeControl + ")", tokenizer));
                // The loop stops only here; recover has already thrown unless the error was
                // handled.
                break;
            } else {
                // Throws unless lenient; when lenient and recovered, the loop goes on past the
                // segment.
                unexpectedSegment("Unexpected segment " + segment.tag + " outside a functional group");
            }
        }
        endElement(xmlTags.getInterchangeTag());

        // Written only after a complete interchange, when every group is in groupAcks; if parsing
        // throws, no acknowledgment is written.
        if (ackStream != null) writeAcknowledgment(ackStream, isa, false);
        if (alternateAckStream != null) writeAcknowledgment(alternateAckStream, isa, true);
    }

    private void parseGroup(ParsedSegment gs) throws SAXException {
        EDIAttributes attributes = new EDIAttributes();
        attributes.addCDATA(xmlTags.getGroupType(), raw(gs, 1));
        attributes.addCDATA(xmlTags.getApplSender(), raw(gs, 2));
        attributes.addCDATA(xmlTags.getApplReceiver(), raw(gs, 3));
        attributes.addCDATA(xmlTags.getDate(), raw(gs, 4));
        attributes.addCDATA(xmlTags.getTime(), raw(gs, 5));
        attributes.addCDATA(xmlTags.getControl(), raw(gs, 6));
        attributes.addCDATA(xmlTags.getStandardCode(), raw(gs, 7));
        attributes.addCDATA(xmlTags.getStandardVersion(), raw(gs, 8));
        startElement(xmlTags.getGroupTag(), attributes);

        GroupAck groupAck = new GroupAck();
        groupAck.type = raw(gs, 1);
        groupAck.control = raw(gs, 6);
        groupAck.version = raw(gs, 8);
        groupAck.applSender = raw(gs, 2);
        groupAck.applReceiver = raw(gs, 3);
        // Registered before its transactions are read, so their results accumulate in this entry.
        groupAcks.add(groupAck);

        int transactionCount = 0;
        while (true) {
            ParsedSegment segment = readSegment("GE");
            if ("ST".equals(segment.tag)) {
                transactionCount++;
                groupAck.transactions.add(parseTransaction(segment));
            } else if ("GE".equals(segment.tag)) {
                // Stored whether or not it matches, for AK902.
                groupAck.declaredCount = parseCount(segment.value(1));
                if (!countMatches(transactionCount, segment.value(1))) {
                    groupAck.errorCode = 5;
                    recover(new TransactionCountException("Transaction count in GE01 (" + segment.value(1)
                            + ") does not match the " + transactionCount + " transactions in the group", tokenizer));
                }
                // Compared untrimmed, unlike the ISA13 and IEA02 check.
                if (!groupAck.control.equals(raw(segment, 2))) {
                    groupAck.errorCode = 4;
                    recover(new GroupControlNumberException("Control number in GE02 (" + segment.value(2)
                            + ") does not match GS06 (" + groupAck.control + ")", tokenizer));
                }
                // Called after both checks, so the reply reflects any error code set above.
                reply("group", groupAck.errorCode != 0);
                break;
            } else {
                unexpectedSegment("Unexpected segment " + segment.tag + " outside a transaction");
            }
        }
        endElement(xmlTags.getGroupTag());
    }

    /**
     * @return ST01, ST02 and the AK5 error code ("" when accepted)
     */
    private String[] parseTransaction(ParsedSegment st) throws SAXException {
        String control = raw(st, 2);
        EDIAttributes attributes = new EDIAttributes();
        attributes.addCDATA(xmlTags.getDocumentType(), raw(st, 1));
        attributes.addCDATA(xmlTags.getControl(), control);
        // ST03 is optional; value returns null for an absent or empty element, so no Version
        // attribute is added then.
        if (st.value(3) != null)
            attributes.addCDATA(xmlTags.getVersion(), st.value(3));
        startElement(xmlTags.getDocumentTag(), attributes);

        PluginController controller = createPluginController("ANSI", raw(st, 1));
        // Starts at 2 to count ST and SE, with one added per body segment: ST, BEG, N1, SE gives
        // 4.
        int segmentCount = 2;
        ParsedSegment se;
        // readBodySegment throws if ST, GE or IEA comes before SE or the input ends.
        while (!"SE".equals((se = readBodySegment("SE", "ST", "GE", "IEA")).tag)) {
            emitBodySegment(controller, se);
            segmentCount++;
        }
        // Open loops must close before the transaction element ends, so that SAX elements nest.
        endBody(controller);
        // "4" for a segment count mismatch; a control mismatch below replaces it with "3".
        String errorCode = checkSegmentCount(se, segmentCount, "transaction") ? "" : "4";
        if (!control.equals(raw(se, 2))) {
            errorCode = "3";
            recover(new TransactionControlNumberException("Control number in SE02 (" + se.value(2)
                    + ") does not match ST02 (" + control + ")", tokenizer));
        }
        reply("transaction", !errorCode.isEmpty());
        endElement(xmlTags.getDocumentTag());
        return new String[]{raw(st, 1), control, errorCode};
    }

    /**
     * ISA05/07 becomes the Qual attribute and ISA06/08 the Id attribute of the address element.
     */
    private void emitAddress(String tag, String qualifier, String id) throws SAXException {
        EDIAttributes attributes = new EDIAttributes();
        attributes.addCDATA(xmlTags.getIdAttribute(), id);
        attributes.addCDATA(xmlTags.getQualifierAttribute(), qualifier);
        emitAddress(tag, attributes);
    }

    /**
     * Writes a 997 (or, alternate, a 999) interchange acknowledging the one just read, with the
     * same delimiters, sender and receiver exchanged.
     */
    private void writeAcknowledgment(Writer out, ParsedSegment isa, boolean alternate) throws IOException {
        // One timestamp serves all three formats, so dates and time agree across ISA and GS.
        Date now = new Date();
        String date6 = new SimpleDateFormat("yyMMdd").format(now);
        String date8 = new SimpleDateFormat("yyyyMMdd").format(now);
        String time = new SimpleDateFormat("HHmm").format(now);
        String control = raw(isa, 13);
        // ISA13 without leading zeros, so "000000123" becomes "123"; only a blank ISA13 yields ""
        // and falls back to "1".
        String groupControl = trimLeadingZeros(control);
        if (groupControl.isEmpty()) groupControl = "1";

        StringBuilder sb = new StringBuilder();
        // Sender and receiver are swapped (ISA07/08 first); authorization and security are "00"
        // with ten spaces, and ISA14 "0" requests no acknowledgment.
        segment(sb, "ISA", "00", "          ", "00", "          ", raw(isa, 7), raw(isa, 8), raw(isa, 5), raw(isa, 6),
                date6, time, raw(isa, 11), raw(isa, 12), control, "0", raw(isa, 15), raw(isa, 16));
        // The group answers the first group read, from its receiver to its sender.
        GroupAck first = groupAcks.isEmpty() ? null : groupAcks.get(0);
        // GS08 is the fixed 999 version when alternate; otherwise the first group's GS08 cut to
        // six characters (for example "004010X098A1" gives "004010"), or ISA12 plus "0" when there
        // were no groups.
        segment(sb, "GS", "FA", first == null ? raw(isa, 8).trim() : first.applReceiver,
                first == null ? raw(isa, 6).trim() : first.applSender, date8, time, groupControl, "X",
                alternate ? "005010X231A1" : first == null ? raw(isa, 12) + "0" : first.version.substring(0, Math.min(6, first.version.length())));
        // n numbers the groups; each group gets one ST, so n is also GE01.
        int n = 0;
        for (GroupAck group : groupAcks) {
            n++;
            // ST02 comes from the group's position via FixedLength.valueOf(n, 4) and is repeated
            // in SE02.
            String stControl = FixedLength.valueOf(n, 4);
            // Counts ST through AK9; SE adds itself below.
            int segments = 0;
            // The null ST03 of a 997 is a trailing element and is dropped by segment.
            segments += segment(sb, "ST", alternate ? "999" : "997", stControl, alternate ? "005010X231A1" : null);
            segments += segment(sb, "AK1", group.type, group.control, group.version);
            int accepted = 0;
            // The group is reported with an error if its own trailer failed or any transaction
            // below had an error code.
            boolean errors = group.errorCode != 0;
            for (String[] transaction : group.transactions) {
                segments += segment(sb, "AK2", transaction[0], transaction[1]);
                // An empty code means accepted ("A"); otherwise "E" with the code from
                // parseTransaction.
                if (transaction[2].isEmpty()) {
                    segments += segment(sb, alternate ? "IK5" : "AK5", "A");
                } else {
                    segments += segment(sb, alternate ? "IK5" : "AK5", "E", transaction[2]);
                    errors = true;
                }
                accepted++;
            }
            // AK905 is null when the group had no error and is then dropped as trailing.
            segments += segment(sb, "AK9", errors ? "E" : "A", String.valueOf(group.declaredCount),
                    String.valueOf(group.transactions.size()), String.valueOf(accepted),
                    group.errorCode == 0 ? null : String.valueOf(group.errorCode));
            // With two transactions: ST, AK1, two AK2/AK5 pairs and AK9 make 7, so SE01 is "8".
            segment(sb, "SE", String.valueOf(segments + 1), stControl);
        }
        // GE02 repeats groupControl so it matches the GS06 written above.
        segment(sb, "GE", String.valueOf(n), groupControl);
        segment(sb, "IEA", "1", control);
        // The whole acknowledgment is built first and then written in one call and flushed.
        out.write(sb.toString());
        out.flush();
    }

    /**
     * Appends one segment; trailing null or empty elements are left out.
     *
     * @return 1
     */
    private int segment(StringBuilder sb, String tag, String... elements) {
        // Trailing null or empty elements are dropped: with '*' as delimiter, ("A", "2", null)
        // gives "AK9*A*2".
        int last = elements.length;
        while (last > 0 && (elements[last - 1] == null || elements[last - 1].isEmpty())) last--;
        sb.append(tag);
        for (int i = 0; i < last; i++)
            sb.append(delimiter).append(elements[i] == null ? "" : elements[i]);
        sb.append(terminator).append(terminatorSuffix);
        // Returns 1 so callers can add up the segments of a transaction set for SE01.
        return 1;
    }

    /**
     * @return the element's value as read (spaces kept), or "" if absent
     */
    private static String raw(ParsedSegment segment, int index) {
        // Leading and trailing spaces are kept, as the ISA's fixed-width fields need to be copied
        // as read.
        return FixedLength.emptyIfNull(segment.value(index));
    }

    private static int parseCount(String count) {
        try {
            // A null count raises NullPointerException and a non-number NumberFormatException;
            // both are RuntimeExceptions and give 0.
            return Integer.parseInt(count.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
