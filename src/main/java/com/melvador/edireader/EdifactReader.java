/*
 * Reads one EDIFACT interchange segment by segment and reports it as start and end elements: the
 * interchange with sender and receiver, then groups and documents. parseInterchange reads UNB,
 * passes each UNG to parseGroup and each UNH to parseMessage, and stops at UNZ. Messages not
 * inside a UNG are wrapped in a group element that opens at the first such UNH and closes at the
 * next UNG or at UNZ. Each parsed message adds an entry to messageAcks, and count or control
 * mismatches set interchangeError; writeAcknowledgment reads both only after UNZ to build the
 * CONTRL. The delimiters it uses are inherited fields that EDIReaderFactory.prepareEdifact sets
 * before parsing.
 */
package com.melvador.edireader;

import com.melvador.edireader.error.GroupControlNumberException;
import com.melvador.edireader.error.GroupCountException;
import com.melvador.edireader.error.InterchangeControlNumberException;
import com.melvador.edireader.error.TransactionControlNumberException;
import com.melvador.edireader.error.TransactionCountException;
import com.melvador.edireader.plugin.PluginController;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xml.sax.SAXException;

import static com.melvador.edireader.util.FixedLength.emptyIfNull;

/**
 * Reads one EDIFACT interchange: an optional UNA, UNB, optional UNG ... UNE groups, UNH ... UNT
 * messages, UNZ. Messages outside a UNG are reported inside a group element without attributes.
 * While reading it can write a CONTRL acknowledging the interchange.
 */
public class EdifactReader extends EDIReader {
    public static final String STANDARD_NAME = "EDIFACT";

    /**
     * True when the interchange began with a UNA segment.
     */
    boolean unaPresent;

    /**
     * UNH01, UNH02 components 1-4 and "" or the UCM03 action code of each message read.
     */
    private final List<String[]> messageAcks = new ArrayList<>();
    /**
     * Set only by the UNZ and UNE count and control checks; message errors go into that message's
     * action code instead. It chooses the UCI action in the CONTRL: 4 when set, 7 otherwise.
     */
    private boolean interchangeError;

    public EdifactReader() {
    }

    @Override
    protected void parseInterchange() throws IOException, SAXException {
        // If the tokenizer returns a UNA, it is skipped, so the first real segment must be UNB; a
        // null from either read means the input ended first.
        ParsedSegment unb = readSegment();
        if (unb != null && "UNA".equals(unb.tag)) unb = readSegment();
        if (unb == null || !"UNB".equals(unb.tag))
            throw new EDISyntaxException("UNB segment expected", tokenizer);

        EDIAttributes attributes = new EDIAttributes();
        attributes.addCDATA(xmlTags.getStandard(), STANDARD_NAME);
        // value(e, c) gives component c of element e, so this is UNB01 component 1; add drops null
        // values, so absent elements give no attribute.
        add(attributes, xmlTags.getSyntaxIdentifier(), unb.value(1, 1));
        add(attributes, xmlTags.getSyntaxVersion(), unb.value(1, 2));
        add(attributes, xmlTags.getDate(), unb.value(4, 1));
        add(attributes, xmlTags.getTime(), unb.value(4, 2));
        add(attributes, xmlTags.getControl(), unb.value(5));
        add(attributes, xmlTags.getRecipientReference(), unb.value(6, 1));
        add(attributes, xmlTags.getApplicationReference(), unb.value(7));
        add(attributes, xmlTags.getProcessingPriority(), unb.value(8));
        add(attributes, xmlTags.getAcknowledgementRequest(), unb.value(9));
        add(attributes, xmlTags.getInterchangeAgreementIdentifier(), unb.value(10));
        add(attributes, xmlTags.getTestIndicator(), unb.value(11));
        if (includeSyntaxCharacters)
            attributes.addCDATA(xmlTags.getDelimiters(), getSyntaxCharacters());
        startElement(xmlTags.getInterchangeTag(), attributes);
        emitAddress(xmlTags.getSenderTag(), unb, 2);
        emitAddress(xmlTags.getReceiverTag(), unb, 3);

        // An absent UNB05 becomes "", so it still matches an absent UNZ02 in the comparison below.
        String control = emptyIfNull(unb.value(5));
        // Cleared so that a later call on the same reader carries over no acknowledgments or error
        // state.
        messageAcks.clear();
        interchangeError = false;
        boolean implicitGroupOpen = false;
        int groupCount = 0;
        int messageCount = 0;
        while (true) {
            ParsedSegment segment = readSegment("UNZ");
            if ("UNG".equals(segment.tag)) {
                // Closes the implicit group before a UNG, so groups never nest inside it.
                if (implicitGroupOpen) {
                    endElement(xmlTags.getGroupTag());
                    implicitGroupOpen = false;
                }
                groupCount++;
                parseGroup(segment);
            } else if ("UNH".equals(segment.tag)) {
                if (!implicitGroupOpen) {
                    startElement(xmlTags.getGroupTag(), new EDIAttributes());
                    implicitGroupOpen = true;
                }
                messageCount++;
                parseMessage(segment);
            } else if ("UNZ".equals(segment.tag)) {
                if (implicitGroupOpen) endElement(xmlTags.getGroupTag());
                // When any UNG was seen, UNZ01 must count groups; otherwise it counts messages.
                // Two groups holding five messages need UNZ01 = 2, and three loose messages need
                // 3. When both kinds appear, only the groups are counted.
                int expected = groupCount > 0 ? groupCount : messageCount;
                if (!countMatches(expected, segment.value(1))) {
                    interchangeError = true;
                    String what = groupCount > 0 ? " groups" : " messages";
                    String msg = "Count in UNZ01 (" + segment.value(1) + ") does not match the " + expected + what + " in the interchange";
                    // If recover returns, reading goes on to the control check and the reply.
                    recover(groupCount > 0 ? new GroupCountException(msg, tokenizer) : new TransactionCountException(msg, tokenizer));
                }
                if (!control.equals(emptyIfNull(segment.value(2)))) {
                    interchangeError = true;
                    recover(new InterchangeControlNumberException("Control reference in UNZ02 (" + segment.value(2)
                            + ") does not match UNB05 (" + control + ")", tokenizer));
                }
                // Runs after both checks, so the reply reflects every interchange-level error.
                reply("interchange", interchangeError);
                break;
            } else {
                unexpectedSegment("Unexpected segment " + segment.tag + " outside a message");
            }
        }
        endElement(xmlTags.getInterchangeTag());

        // Runs after the closing element, when messageAcks holds every message; each stream given
        // gets its own copy.
        if (ackStream != null) writeAcknowledgment(ackStream, unb);
        if (alternateAckStream != null) writeAcknowledgment(alternateAckStream, unb);
    }

    private void parseGroup(ParsedSegment ung) throws SAXException {
        EDIAttributes attributes = new EDIAttributes();
        add(attributes, xmlTags.getGroupType(), ung.value(1));
        add(attributes, xmlTags.getApplSender(), ung.value(2, 1));
        add(attributes, xmlTags.getApplReceiver(), ung.value(3, 1));
        add(attributes, xmlTags.getDate(), ung.value(4, 1));
        add(attributes, xmlTags.getTime(), ung.value(4, 2));
        add(attributes, xmlTags.getControl(), ung.value(5));
        add(attributes, xmlTags.getStandardCode(), ung.value(6));
        add(attributes, xmlTags.getStandardVersion(), ung.value(7, 1));
        startElement(xmlTags.getGroupTag(), attributes);

        String control = emptyIfNull(ung.value(5));
        int messageCount = 0;
        while (true) {
            ParsedSegment segment = readSegment("UNE");
            if ("UNH".equals(segment.tag)) {
                messageCount++;
                parseMessage(segment);
            } else if ("UNE".equals(segment.tag)) {
                // UNE01 is checked against this group's messages only; they are also counted
                // nowhere in the interchange total.
                if (!countMatches(messageCount, segment.value(1))) {
                    interchangeError = true;
                    recover(new TransactionCountException("Message count in UNE01 (" + segment.value(1)
                            + ") does not match the " + messageCount + " messages in the group", tokenizer));
                }
                if (!control.equals(emptyIfNull(segment.value(2)))) {
                    interchangeError = true;
                    recover(new GroupControlNumberException("Control reference in UNE02 (" + segment.value(2)
                            + ") does not match UNG05 (" + control + ")", tokenizer));
                }
                break;
            } else {
                unexpectedSegment("Unexpected segment " + segment.tag + " outside a message");
            }
        }
        endElement(xmlTags.getGroupTag());
    }

    private void parseMessage(ParsedSegment unh) throws SAXException {
        String control = emptyIfNull(unh.value(1));
        String type = emptyIfNull(unh.value(2, 1));
        EDIAttributes attributes = new EDIAttributes();
        add(attributes, xmlTags.getControl(), unh.value(1));
        add(attributes, xmlTags.getDocumentType(), unh.value(2, 1));
        add(attributes, xmlTags.getMessageVersion(), unh.value(2, 2));
        add(attributes, xmlTags.getMessageRelease(), unh.value(2, 3));
        add(attributes, xmlTags.getAgency(), unh.value(2, 4));
        add(attributes, xmlTags.getAssociation(), unh.value(2, 5));
        add(attributes, xmlTags.getAccessReference(), unh.value(3));
        startElement(xmlTags.getDocumentTag(), attributes);

        PluginController controller = createPluginController("EDIFACT", type);
        // Starts at 2 to count UNH and UNT themselves, and each body segment adds one. UNH, BGM,
        // DTM, UNT gives 4, which UNT01 must equal.
        int segmentCount = 2;
        ParsedSegment unt;
        // The loop ends only when the segment returned is tagged UNT; every other segment is
        // emitted as message body.
        while (!"UNT".equals((unt = readBodySegment("UNT", "UNH", "UNE", "UNZ")).tag)) {
            emitBodySegment(controller, unt);
            segmentCount++;
        }
        endBody(controller);
        // "" marks the message as accepted and "4" as rejected; the CONTRL writes "" as 7 in
        // UCM03.
        String action = checkSegmentCount(unt, segmentCount, "message") ? "" : "4";
        if (!control.equals(emptyIfNull(unt.value(2)))) {
            action = "4";
            recover(new TransactionControlNumberException("Message reference in UNT02 (" + unt.value(2)
                    + ") does not match UNH01 (" + control + ")", tokenizer));
        }
        reply("transaction", !action.isEmpty());
        endElement(xmlTags.getDocumentTag());
        // The order is reference, type, version, release, agency, action; writeAcknowledgment
        // relies on it for UCM01, the UCM02 composite and UCM03.
        messageAcks.add(new String[]{control, type, emptyIfNull(unh.value(2, 2)), emptyIfNull(unh.value(2, 3)), emptyIfNull(unh.value(2, 4)), action});
    }

    private void emitAddress(String tag, ParsedSegment unb, int index) throws SAXException {
        EDIAttributes attributes = new EDIAttributes();
        add(attributes, xmlTags.getIdAttribute(), unb.value(index, 1));
        add(attributes, xmlTags.getQualifierAttribute(), unb.value(index, 2));
        add(attributes, xmlTags.getAddressExtraAttribute(), unb.value(index, 3));
        emitAddress(tag, attributes);
    }

    /**
     * Writes a CONTRL interchange acknowledging the one just read, with the same delimiters,
     * sender and receiver exchanged: UCI for the interchange and a UCM for each message.
     */
    private void writeAcknowledgment(Writer out, ParsedSegment unb) throws IOException {
        // Date and time come from the clock at writing, formatted for UNB04 as yyMMdd and HHmm.
        Date now = new Date();
        String date = new SimpleDateFormat("yyMMdd").format(now);
        String time = new SimpleDateFormat("HHmm").format(now);
        String control = emptyIfNull(unb.value(5));
        String sender = composite(unb.value(2, 1), unb.value(2, 2));
        String receiver = composite(unb.value(3, 1), unb.value(3, 2));

        StringBuilder sb = new StringBuilder();
        // A UNA is written only when the input had one, repeating its service characters; a
        // release or repetition separator that is not positive is written as a blank.
        if (unaPresent)
            sb.append("UNA").append(subDelimiter).append(delimiter).append(decimalMark)
                    .append(release > 0 ? (char) release : ' ').append(repetitionSeparator > 0 ? (char) repetitionSeparator : ' ')
                    .append(terminator).append(terminatorSuffix);
        // Sender and receiver are exchanged, and the interchange control reference of the input's
        // UNB05 is reused in UNB and UNZ.
        segment(sb, "UNB", composite(unb.value(1, 1), unb.value(1, 2)), receiver, sender, composite(date, time), escape(control));
        // Counts the segments from UNH through the last UCM; UNT01 adds one for UNT itself. For
        // two messages that is UNH, UCI and two UCM, 4, so UNT01 is 5.
        int segments = 0;
        segments += segment(sb, "UNH", "1", composite("CONTRL", "D", "3", "UN"));
        segments += segment(sb, "UCI", escape(control), sender, receiver, interchangeError ? "4" : "7");
        for (String[] message : messageAcks)
            segments += segment(sb, "UCM", escape(message[0]), composite(message[1], message[2], message[3], message[4]),
                    message[5].isEmpty() ? "7" : message[5]);
        segment(sb, "UNT", String.valueOf(segments + 1), "1");
        segment(sb, "UNZ", "1", escape(control));
        out.write(sb.toString());
        out.flush();
    }

    /**
     * Returns 1 so callers can add up segment counts while appending.
     */
    private int segment(StringBuilder sb, String tag, String... elements) {
        sb.append(tag);
        for (String element : elements) sb.append(delimiter).append(element);
        sb.append(terminator).append(terminatorSuffix);
        return 1;
    }

    /**
     * @return the components, escaped and joined by the sub-element delimiter, with empty trailing ones left out
     */
    private String composite(String... components) {
        // Trailing null or empty components are dropped, but inner ones are kept: ("ID", "", null)
        // gives "ID", while ("", "ZZ") gives ":ZZ" with ':' as the sub-element delimiter.
        int last = components.length;
        while (last > 0 && (components[last - 1] == null || components[last - 1].isEmpty())) last--;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < last; i++) {
            if (i > 0) sb.append(subDelimiter);
            sb.append(escape(components[i]));
        }
        return sb.toString();
    }

    private String escape(String value) {
        if (value == null) return "";
        // A release value of -1 means there is no release character, so values are written
        // unescaped.
        if (release <= 0) return value;
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            // With '?' as release and '+' as delimiter, "A+B" becomes "A?+B". A repetition
            // separator of -1 never equals a char, so it escapes nothing.
            if (c == release || c == delimiter || c == subDelimiter || c == terminator || c == repetitionSeparator)
                sb.append((char) release);
            sb.append(c);
        }
        return sb.toString();
    }

    private static void add(EDIAttributes attributes, String name, String value) {
        // Only null is skipped; an empty string still becomes an attribute.
        if (value != null) attributes.addCDATA(name, value);
    }
}
