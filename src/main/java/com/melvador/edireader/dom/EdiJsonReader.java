/*
 * Walks a Jackson token stream once, from top to bottom, and turns an EDI-JSON document into calls
 * on an EdiListener. For each interchange it reports the header, then either ANSI functional
 * groups or a single empty EDIFACT group, then transactions, segments, loops, elements and
 * components, then the trailer. parse drives the outer levels and hands off to readTransactions,
 * which calls readTransactionSet or readMessageHeader, which call readSegments, readSegmentOrLoop,
 * readLoop and readComposite in turn. Every method reads from the shared parser field, so each
 * must leave the parser on the token the next step expects, often a FIELD_NAME whose name
 * expectKey then checks. The format field is fixed by the first ISA or UN header key and decides
 * which branch each level takes.
 */
package com.melvador.edireader.dom;

import com.melvador.edireader.EDISyntaxException;
import com.melvador.edireader.EDIStandard;
import com.melvador.edireader.util.ElementIds;
import com.melvador.edireader.util.Strings;
import com.melvador.edireader.json.JsonWriter;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.Reader;
import java.lang.invoke.MethodHandles;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.melvador.edireader.EDIStandard.ANSI;
import static com.melvador.edireader.EDIStandard.EDIFACT;
import static com.fasterxml.jackson.core.JsonToken.END_ARRAY;
import static com.fasterxml.jackson.core.JsonToken.END_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.FIELD_NAME;
import static com.fasterxml.jackson.core.JsonToken.START_ARRAY;
import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_NULL;
import static com.fasterxml.jackson.core.JsonToken.VALUE_STRING;

/**
 * Reads a JSON document in EDI-JSON format and reports the interchanges,
 * functional groups, transactions, segments, elements and components it finds
 * to an {@link EdiListener}.
 */
public final class EdiJsonReader {
  /**
   * The logger is named with this class's simple name, looked up through MethodHandles; every log
   * call here is at debug level.
   */
  private static final Logger log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass().getSimpleName());

  /**
   * Created afresh by each parse call; all private methods pull tokens from it, so they only work
   * when called in the order the document's tokens arrive.
   */
  private JsonParser parser;
  /**
   * Used only as a debug-log prefix: increaseIndent adds two spaces for each segment object, loop
   * object or composite entered, and decreaseIndent removes them on the way out.
   */
  private String indent = "";
  private EdiListener handler;
  /**
   * Stays null until the first ISA or UN header key is read and is not reset between interchanges
   * or parse calls, so a later interchange whose header has neither kind of key is reported in the
   * previous format.
   */
  private EDIStandard format;

  /**
   * Must be called before parse, which throws a RuntimeException when no listener is set.
   */
  public final void setHandler(EdiListener handler) {
    this.handler = handler;
  }

  /**
   * Records the format and tells the listener at once; callers invoke it only when the format
   * changes, so onStandard fires once per switch, not once per header key.
   */
  private void setFormat(EDIStandard format) {
    this.format = format;
    handler.onStandard(format);
  }

  /**
   * Parses an EDI file in JSON format, with element names for ANSI X12 or
   * UN/EDIFACT, depending upon the keys given in the interchange header.
   *
   * @param reader containing the JSON document to be parsed.
   */
  @SneakyThrows
  public final void parse(Reader reader) {
    // Checked IOExceptions from Jackson escape undeclared through @SneakyThrows; the listener
    // check comes first, so no parser is created without one.
    if (handler == null)
      throw new RuntimeException("Required EdiContentHandler is missing");

    parser = new JsonFactory().createParser(reader);

    // The document must open as {"interchanges": [ { and expectKey checks the name of the
    // FIELD_NAME token just read, without advancing.
    expectToken(START_OBJECT); // top-level
    expectToken(FIELD_NAME);
    expectKey("interchanges");

    expectToken(START_ARRAY); // interchanges
    expectToken(START_OBJECT);

    do {
      // An interchange object must start with a key; the loop below reads keys until one begins
      // with neither ISA nor UN and leaves the parser on that key, so the next expectKey can check
      // it.
      JsonToken token = expectToken(FIELD_NAME);
      log.debug("--- ISA or UNB ---");

      String isa01 = null;
      String isa02 = null;
      String isa03 = null;
      String isa04 = null;
      String isa05 = null;
      String isa06 = null;
      String isa07 = null;
      String isa08 = null;
      String isa09 = null;
      String isa10 = null;
      String isa11 = null;
      String isa12 = null;
      String isa13 = null;
      String isa14 = null;
      String isa15 = null;

      String unb01SubElement1 = null;
      String unb01SubElement2 = null;
      String unbSender = null;
      String unbSenderQual = null;
      String unbRecipient = null;
      String unbRecipientQual = null;
      String unbDate = null;
      String unbTime = null;
      String unbControlRef = null;

      while (token == FIELD_NAME) {
        String key = parser.currentName();
        if (key.startsWith("ISA")) {
          if (ANSI != format)
            setFormat(ANSI);

          // Every ISA value must be a JSON string, or expectToken throws with the position.
          expectToken(VALUE_STRING);
          String text = parser.getText();

          // Keys are cut to six characters and stripped of underscores before matching, so
          // "ISA_01_AuthorizationQualifier" becomes "ISA_01" and then "ISA01", and "ISA01_x" also
          // becomes "ISA01"; other ISA keys are read as strings and dropped.
          if (key.length() > 6)
            key = key.substring(0, 6);

          switch (key.replaceAll("_", "")) {
            case "ISA01":
              isa01 = text;
              break;
            case "ISA02":
              isa02 = text;
              break;
            case "ISA03":
              isa03 = text;
              break;
            case "ISA04":
              isa04 = text;
              break;
            case "ISA05":
              isa05 = text;
              break;
            case "ISA06":
              isa06 = text;
              break;
            case "ISA07":
              isa07 = text;
              break;
            case "ISA08":
              isa08 = text;
              break;
            case "ISA09":
              isa09 = text;
              break;
            case "ISA10":
              isa10 = text;
              break;
            case "ISA11":
              isa11 = text;
              break;
            case "ISA12":
              isa12 = text;
              break;
            case "ISA13":
              isa13 = text;
              break;
            case "ISA14":
              isa14 = text;
              break;
            case "ISA15":
              isa15 = text;
              break;
          }
          token = parser.nextToken();
        } else if (key.startsWith("UN")) {
          if (EDIFACT != format)
            setFormat(EDIFACT);
          // The two fields are taken by position: each name is read and then overwritten by its
          // value, so only field order counts, and a third field makes the END_OBJECT check throw.
          if (key.startsWith("UNB_01")) {
            expectToken(START_OBJECT);
            expectToken(FIELD_NAME);
            unb01SubElement1 = parser.currentName();
            expectToken(VALUE_STRING);
            unb01SubElement1 = parser.getText();
            expectToken(FIELD_NAME);
            unb01SubElement2 = parser.currentName();
            expectToken(VALUE_STRING);
            unb01SubElement2 = parser.getText();
            expectToken(END_OBJECT);
          } else if (key.startsWith("UNB_02")) {
            expectToken(START_OBJECT);
            expectToken(FIELD_NAME);
            unbSender = parser.currentName();
            expectToken(VALUE_STRING);
            unbSender = parser.getText();
            expectToken(FIELD_NAME);
            unbSenderQual = parser.currentName();
            expectToken(VALUE_STRING);
            unbSenderQual = parser.getText();
            expectToken(END_OBJECT);
          } else if (key.startsWith("UNB_03")) {
            expectToken(START_OBJECT);
            expectToken(FIELD_NAME);
            unbRecipient = parser.currentName();
            expectToken(VALUE_STRING);
            unbRecipient = parser.getText();
            expectToken(FIELD_NAME);
            unbRecipientQual = parser.currentName();
            expectToken(VALUE_STRING);
            unbRecipientQual = parser.getText();
            expectToken(END_OBJECT);
          } else if (key.startsWith("UNB_04")) {
            expectToken(START_OBJECT);
            expectToken(FIELD_NAME);
            unbDate = parser.currentName();
            expectToken(VALUE_STRING);
            unbDate = parser.getText();
            expectToken(FIELD_NAME);
            unbTime = parser.currentName();
            expectToken(VALUE_STRING);
            unbTime = parser.getText();
            expectToken(END_OBJECT);
          } else if (key.startsWith("UNB_05")) {
            // UNB_05 is a plain string, not an object.
            expectToken(VALUE_STRING);
            unbControlRef = parser.getText();
          } else {
            // Other UN keys, such as UNB_07 or the "UNB" description, are read and dropped.
            parser.nextToken();
            // skipChildren moves past the matching close when the value is an object or array and
            // does nothing for a scalar, so any value shape is accepted here.
            parser.skipChildren();
          }

          // Moves to the next header key; any other token ends the loop.
          token = parser.nextToken();
        } else break;
      }

      // Header keys that are absent reach the listener as null. The exception arises only while
      // format is still unset, that is, when this reader has seen no ISA or UN key at all.
      if (format == ANSI)
        handler.startAnsiInterchange(isa01, isa02, isa03, isa04, isa05, isa06, isa07, isa08, isa09, isa10, isa11,
            isa12, isa13, isa14, isa15);
      else if (format == EDIFACT)
        handler.startEdifactInterchange(unb01SubElement1, unb01SubElement2, unbSender, unbSenderQual,
            unbRecipient, unbRecipientQual, unbDate, unbTime, unbControlRef);
      else
        throw new EDISyntaxException(describeLocation() + "Did not find either ISA or UNB content in the JSON document");

      if (format == ANSI) {
        // The key that ended the header loop must be "functional_groups", and its array must hold
        // at least one group object.
        expectKey("functional_groups");
        expectToken(START_ARRAY); // functional groups
        expectToken(START_OBJECT); // first functional group

        JsonToken groupToken;
        do {
          log.debug("--- GS ---");
          String gs01 = null;
          String gs02 = null;
          String gs03 = null;
          String gs04 = null;
          String gs05 = null;
          String gs06 = null;
          String gs07 = null;
          String gs08 = null;
          // String-valued keys starting with GS are matched by prefix, so
          // "GS_01_FunctionalIdentifierCode" sets gs01; the first other key ends the loop and must
          // be "transactions" for readTransactions.
          while ((groupToken = parser.nextToken()) == FIELD_NAME) {
            String key = parser.currentName();
            if (!key.startsWith("GS"))
              break;
            expectToken(VALUE_STRING);
            String text = parser.getText();
            log.debug(key + " " + text);
            if (key.startsWith("GS_01"))
              gs01 = text;
            else if (key.startsWith("GS_02"))
              gs02 = text;
            else if (key.startsWith("GS_03"))
              gs03 = text;
            else if (key.startsWith("GS_04"))
              gs04 = text;
            else if (key.startsWith("GS_05"))
              gs05 = text;
            else if (key.startsWith("GS_06"))
              gs06 = text;
            else if (key.startsWith("GS_07"))
              gs07 = text;
            else if (key.startsWith("GS_08"))
              gs08 = text;
          }

          handler.startGroup(gs01, gs02, gs03, gs04, gs05, gs06, gs07, gs08);

          // Consumes from the "transactions" key through the END_ARRAY of that array.
          readTransactions();

          handler.onEnd(); // transactions

          log.debug("--- GS ---");
          String gs01e = null;
          String gs02e = null;
          String gs03e = null;
          String gs04e = null;
          String gs05e = null;
          String gs06e = null;
          String gs07e = null;
          String gs08e = null;

          boolean seenGe = false;
          // After the transactions array the group may repeat GS keys as its trailer; only GS_01
          // to GS_08 set seenGe, and other GS keys are read and passed over by continue.
          while ((groupToken = parser.nextToken()) == FIELD_NAME) {
            String key = parser.currentName();
            if (!key.startsWith("GS"))
              break;
            expectToken(VALUE_STRING);
            String text = parser.getText();
            log.debug(key + " " + text);
            if (key.startsWith("GS_01"))
              gs01e = text;
            else if (key.startsWith("GS_02"))
              gs02e = text;
            else if (key.startsWith("GS_03"))
              gs03e = text;
            else if (key.startsWith("GS_04"))
              gs04e = text;
            else if (key.startsWith("GS_05"))
              gs05e = text;
            else if (key.startsWith("GS_06"))
              gs06e = text;
            else if (key.startsWith("GS_07"))
              gs07e = text;
            else if (key.startsWith("GS_08"))
              gs08e = text;
            else
              continue;
            seenGe = true;
          }
          // Anything other than the group's closing brace stops parsing here, including a non-GS
          // key.
          if (groupToken != END_OBJECT) {
            String message = "After transactions, got " + groupToken.name() + " while expecting } END_OBJECT";
            throw new EDISyntaxException(describeLocation() + message);
          }
          // A group with no recognised trailer key gets startGroup and onEnd but no finishGroup.
          if (seenGe)
            handler.finishGroup(gs01e, gs02e, gs03e, gs04e, gs05e, gs06e, gs07e, gs08e);
        } while ((groupToken = parser.nextToken()) == START_OBJECT);
        // After the last group only END_ARRAY is accepted; this path throws IOException rather
        // than EDISyntaxException.
        if (groupToken != END_ARRAY) // after last functional group
          throw new IOException("Unexpected " + groupToken + " after functional group");
      } else if (format == EDIFACT) {
        // The EDIFACT branch has no group level in the JSON, so a group of eight empty strings is
        // reported around the messages; readTransactions starts at the key that ended the UN
        // header loop, which must be "transactions".
        handler.startGroup("", "", "", "", "", "", "", "");
        readTransactions();
        handler.onEnd(); // transactions
      }
      log.debug("--- ISA ---");
      String isa01e = null;
      String isa02e = null;
      String isa03e = null;
      String isa04e = null;
      String isa05e = null;
      String isa06e = null;
      String isa07e = null;
      String isa08e = null;
      String isa09e = null;
      String isa10e = null;
      String isa11e = null;
      String isa12e = null;
      String isa13e = null;
      String isa14e = null;
      String isa15e = null;

      // Trailer keys after the groups or transactions array are matched by ISA_nn prefix, as the
      // GS keys are; for an EDIFACT interchange without ISA keys, finishInterchange receives
      // fifteen nulls.
      while (parser.nextToken() == FIELD_NAME) {
        String key = parser.currentName();
        if (!key.startsWith("ISA")) break;
        expectToken(VALUE_STRING);
        String text = parser.getText();
        log.debug(key + " " + text);
        if (key.startsWith("ISA_01"))
          isa01e = text;
        else if (key.startsWith("ISA_02"))
          isa02e = text;
        else if (key.startsWith("ISA_03"))
          isa03e = text;
        else if (key.startsWith("ISA_04"))
          isa04e = text;
        else if (key.startsWith("ISA_05"))
          isa05e = text;
        else if (key.startsWith("ISA_06"))
          isa06e = text;
        else if (key.startsWith("ISA_07"))
          isa07e = text;
        else if (key.startsWith("ISA_08"))
          isa08e = text;
        else if (key.startsWith("ISA_09"))
          isa09e = text;
        else if (key.startsWith("ISA_10"))
          isa10e = text;
        else if (key.startsWith("ISA_11"))
          isa11e = text;
        else if (key.startsWith("ISA_12"))
          isa12e = text;
        else if (key.startsWith("ISA_13"))
          isa13e = text;
        else if (key.startsWith("ISA_14"))
          isa14e = text;
        else if (key.startsWith("ISA_15"))
          isa15e = text;
      }
      // finishInterchange and onClose fire once per interchange object, before the next one is
      // looked for.
      handler.finishInterchange(isa01e, isa02e, isa03e, isa04e, isa05e, isa06e, isa07e, isa08e, isa09e, isa10e,
          isa11e, isa12e, isa13e, isa14e, isa15e);
      handler.onClose();
    } while (nextTokenIs(START_OBJECT));

    // The END_ARRAY of the interchanges array was already consumed by the nextTokenIs call that
    // ended the loop, so the next token must close the top-level object; any further top-level key
    // fails here.
    expectToken(END_OBJECT); // top-level
    // Jackson enables AUTO_CLOSE_SOURCE by default, so closing the parser also closes the reader;
    // this point is reached only when parsing completes.
    parser.close();
  }

  /**
   * Requires the parser to sit on the "transactions" key. Reads an array of at least one object,
   * passing each to the header method for the current format and then demanding the object's
   * closing brace.
   */
  @SneakyThrows
  private void readTransactions() {
    expectKey("transactions");
    expectToken(START_ARRAY);
    expectToken(START_OBJECT);

    JsonToken later;

    do {
      JsonToken token = null;

      if (format == ANSI)
        token = readTransactionSet();
      else if (format == EDIFACT)
        token = readMessageHeader();

      // The header methods return the token that ended their key loop, normally the "segments"
      // FIELD_NAME, so once readSegments has consumed that array's END_ARRAY the transaction
      // object must close at once; a key after "segments" makes this throw.
      if (token != END_OBJECT)
        expectToken(END_OBJECT); // after last transaction segment
    } while ((later = parser.nextToken()) == START_OBJECT);
    // A transaction array ending in anything but END_ARRAY throws IOException.
    if (later != END_ARRAY)
      throw new IOException("Unexpected " + later + " after transaction");
  }

  /**
   * Treats keys starting with ST or with a digit as header keys; all their values must be strings,
   * and only ST_01 to ST_03 are kept. The first other key must be "segments". Returns the token
   * that ended the key loop, which readTransactions compares with END_OBJECT.
   */
  @SneakyThrows
  private JsonToken readTransactionSet() {
    log.debug("--- ST ---");
    String st01 = null;
    String st02 = null;
    String st03 = null;

    JsonToken token;
    while ((token = parser.nextToken()) == FIELD_NAME) {
      String key = parser.currentName();
      if (!(key.startsWith("ST") || Character.isDigit(key.charAt(0))))
        break;
      expectToken(VALUE_STRING);
      String text = parser.getText();
      log.debug(key + " " + text);
      if (key.startsWith("ST_01"))
        st01 = text;
      else if (key.startsWith("ST_02"))
        st02 = text;
      else if (key.startsWith("ST_03"))
        st03 = text;
    }
    handler.startTransaction(st01, st02, st03);

    readSegments();

    handler.endTransaction();
    return token;
  }

  /**
   * UNH_01 is a string, and UNH_02 is an object of four or five string fields taken by position,
   * the fifth optional. Other UNH keys are skipped, and the first non-UNH key must be "segments".
   */
  @SneakyThrows
  private JsonToken readMessageHeader() {
    log.debug("--- UNH ---");
    String unh02SubElement1 = null;
    String unh02SubElement2 = null;
    String unh02SubElement3 = null;
    String unh02SubElement4 = null;
    String unh02SubElement5 = null;
    String unh01 = null;

    JsonToken token;
    while ((token = parser.nextToken()) == FIELD_NAME) {
      String key = parser.currentName();
      if (!key.startsWith("UNH"))
        break;
      if (key.startsWith("UNH_01")) {
        expectToken(VALUE_STRING);
        unh01 = parser.getText();
      } else if (key.startsWith("UNH_02")) {
        expectToken(START_OBJECT);
        expectToken(FIELD_NAME);
        unh02SubElement1 = parser.currentName();
        expectToken(VALUE_STRING);
        unh02SubElement1 = parser.getText();
        expectToken(FIELD_NAME);
        unh02SubElement2 = parser.currentName();
        expectToken(VALUE_STRING);
        unh02SubElement2 = parser.getText();
        expectToken(FIELD_NAME);
        unh02SubElement3 = parser.currentName();
        expectToken(VALUE_STRING);
        unh02SubElement3 = parser.getText();
        expectToken(FIELD_NAME);
        unh02SubElement4 = parser.currentName();
        expectToken(VALUE_STRING);
        unh02SubElement4 = parser.getText();
        // After four fields the object may either close or carry one more; the fifth stays null
        // when it closes.
        JsonToken maybe = expectToken(FIELD_NAME, END_OBJECT);
        if (maybe == FIELD_NAME) {
          unh02SubElement5 = parser.currentName();
          expectToken(VALUE_STRING);
          unh02SubElement5 = parser.getText();
          expectToken(END_OBJECT);
        }
      } else {
        // Other UNH keys, such as UNH_03 or the "UNH" description, are read and dropped.
        parser.nextToken();
        parser.skipChildren();
      }
    }
    // Argument order differs from reading order: the first UNH_02 field comes before UNH_01, then
    // the remaining UNH_02 fields follow.
    handler.startTransactionVersioned(unh02SubElement1, unh01, unh02SubElement2,
        unh02SubElement3, unh02SubElement4, unh02SubElement5);

    readSegments();

    handler.endTransaction();
    return token;
  }

  /**
   * Requires the parser to sit on the "segments" key. The first readSegmentOrLoop call gets null,
   * so it reads the opening brace itself; later calls get the START_OBJECT already consumed by the
   * while test. An empty segments array fails, since the first call then sees END_ARRAY.
   */
  @SneakyThrows
  private void readSegments() {
    expectKey("segments");

    expectToken(START_ARRAY);

    JsonToken token = null;
    do {
      readSegmentOrLoop(token);
      log.debug("parsed a top-level segment or loop within an ST");
    } while ((token = parser.nextToken()) != END_ARRAY);
  }

  /**
   * token is the object's START_OBJECT if the caller already read it, or null to make this method
   * read it. Keys ending in "_loop" recurse through readLoop, and all other keys are elements of
   * one segment.
   */
  @SneakyThrows
  private void readSegmentOrLoop(JsonToken token) {
    log.debug("--- segment or loop ---");
    if (token == null)
      expectToken(START_OBJECT);
    else if (token != START_OBJECT)
      throw new EDISyntaxException(describeLocation() + "A segment or loop must begin with " + START_OBJECT.name());

    increaseIndent();

    boolean segmentSeen = false;
    boolean segmentOpened = false;

    // nextTokenIs consumes the token even when it is not END_OBJECT, so the loop body reads the
    // key from the parser's current name.
    while (!nextTokenIs(END_OBJECT)) {
      String tag = parser.currentName();

      if (tag.endsWith("_loop")) {
        readLoop(tag);
        log.debug(indent + "completed loop " + tag);
        continue;
      }

      segmentSeen = true;

      // An object starts a segment at its first key not ending in "_loop"; startSegment fires once per
      // object with a name that ElementIds.prefix derives from that key.
      if (!segmentOpened) {
        handler.startSegment(ElementIds.prefix(tag, '_'));
        segmentOpened = true;
      }
      token = parser.nextToken();
      if (token == VALUE_STRING) {
        String content = parser.getText();
        log.debug(indent + tag + " " + content);
        // elementKey joins the first two parts of the key, so "N1_01_EntityIdentifierCode" with
        // value "ST" gives addElement("N101", "ST"); a descriptive key gives a null name. A null
        // value is not reported.
        handler.addElement(elementKey(tag), content);
      } else if (token == START_OBJECT) {
        // The listener gets the element name first, then readComposite reports each component.
        handler.addComposite(elementKey(tag));
        readComposite();
      }
    }

    // An object holding only loops produces no segment events of its own, and a loop key placed
    // before any element key reports its segments before this object's startSegment.
    if (segmentSeen) {
      handler.endSegment();
    }

    decreaseIndent();
  }

  /**
   * Entered just after the composite's START_OBJECT; every field must be a string or null, so a
   * nested object or array throws. Null values and descriptive keys are skipped without a
   * component call.
   */
  @SneakyThrows
  private void readComposite() {
    log.debug("--- composite ---");
    String tag;
    increaseIndent();
    while (!nextTokenIs(END_OBJECT)) {
      tag = parser.currentName();
      JsonToken token = expectToken(VALUE_STRING, VALUE_NULL);
      if (token == VALUE_STRING) {
        String content = parser.getText();
        if (!isDescriptive(tag)) {
          log.debug(indent + tag + " " + content);
          // The position comes from the third underscore-separated part, prefixed with "xx" for
          // ElementIds.toIndex: "C040_01_02" gives toIndex("xx02"). Keys with fewer than three
          // parts report index -1.
          String[] tagParts = tag.split("_");
          int index = -1;
          if (tagParts.length >= 3) {
            String id = "xx" + tagParts[2];
            index = ElementIds.toIndex(id);
          }
          handler.addComponent(index, content);
        }
      }
    }
    decreaseIndent();
  }

  /**
   * Keys ending in "_description" or containing "_code_" give a null element name in elementKey
   * and no component in readComposite.
   */
  private static boolean isDescriptive(String tag) {
    return tag.endsWith("_description") || tag.contains("_code_");
  }

  /**
   * Splits on underscore or hash and joins the first two parts, so "BEG_03#2" gives "BEG03". Null
   * input, descriptive keys and keys with no separator give null.
   */
  private String elementKey(String tag) {
    if (tag == null)
      return null;
    if (isDescriptive(tag))
      return null;
    String[] tagParts = tag.split("[_#]");
    if (tagParts.length < 2)
      return null;
    return "" + tagParts[0] + tagParts[1];
  }

  /**
   * Entered on a key ending in "_loop" whose value must be a non-empty array of objects; each
   * object goes through readSegmentOrLoop, so loops nest to any depth.
   */
  @SneakyThrows
  private void readLoop(String tag) {
    log.debug(indent + "loop " + tag);
    expectToken(START_ARRAY);
    JsonToken token = null;
    do {
      readSegmentOrLoop(token);
    } while ((token = parser.nextToken()) == START_OBJECT);
    if (token != END_ARRAY)
      throw new EDISyntaxException(describeLocation() + "Expecting " + START_OBJECT.name() + " or " + END_ARRAY.name()
          + ", but not " + token.name());
  }

  /**
   * Always consumes one token, whether it matches or not, and never puts it back.
   */
  @SneakyThrows
  private boolean nextTokenIs(JsonToken expected) {
    JsonToken token = parser.nextToken();
    if (token == expected)
      return true;
    return false;
  }

  @SneakyThrows
  private JsonToken expectToken(JsonToken... tokenTypes) {
    JsonToken token = parser.nextToken();
    boolean foundIt = false;
    for (JsonToken expected : tokenTypes) {
      if (token == expected)
        foundIt = true;
    }
    if (!foundIt) {
      StringBuilder sb = new StringBuilder(describeLocation());
      if (token != null)
        sb.append("JSON ").append(token.name());
      if (token == FIELD_NAME)
        sb.append(" ").append(parser.getText());
      sb.append(" encountered. Expected ");
      boolean first = true;
      for (JsonToken expected : tokenTypes) {
        if (first)
          first = false;
        else
          sb.append(" or ");
        sb.append(expected.name());
      }
      throw new EDISyntaxException(sb.toString());
    }

    return token;
  }

  /**
   * Checks the current token's name without advancing; when Strings.hasText rejects that name, the
   * input is reported as not EDI-JSON at all.
   */
  @SneakyThrows
  private void expectKey(String key) {
    String currentKey = parser.currentName();
    if (!key.equals(currentKey)) {
      String message = describeLocation();
      if (Strings.hasText(currentKey))
        message += "JSON key " + JsonWriter.quote(currentKey) + " encountered when expecting " + JsonWriter.quote(key);
      else
        message += "not EDI-JSON format";
      throw new EDISyntaxException(message);
    }
  }

  private String describeLocation() {
    JsonLocation location = parser.currentTokenLocation();
    return "Line " + location.getLineNr() + ", Column " + location.getColumnNr() + ": ";
  }

  private void increaseIndent() {
    indent += "  ";
  }

  /**
   * Must pair with increaseIndent; on an empty indent, substring(2) throws.
   */
  private void decreaseIndent() {
    indent = indent.substring(2);
  }
}
