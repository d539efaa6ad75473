/*
 * Turns the parser's interchange, group, transaction, segment and element callbacks into JSON text
 * by writing fragments straight to the writer inherited from JsonWriter. beginInterchange wraps
 * that writer in a DeferredWriter, so beginExplicitGroup can start holding output that
 * beginDocument later releases. The first ISA or UNB header fields are written at once, and the
 * rest are kept in deferredInterchangeFields until receiverAddress appends them. Inherited
 * counters and keys tie each begin callback to its end callback, and the annotated, compact and
 * verbose modes change which keys and descriptions appear.
 */
package com.melvador.edireader.format;

import com.melvador.edireader.EDIAttributes;
import com.melvador.edireader.EDIStandard;
import com.melvador.edireader.dictionary.CodeEntry;
import com.melvador.edireader.json.JsonWriter;
import com.melvador.edireader.model.DataType;
import com.melvador.edireader.util.ElementIds;
import com.melvador.edireader.util.ForwardingWriter;
import com.melvador.edireader.util.Strings;
import com.melvador.edireader.util.encoding.BinaryEncoder;

import java.io.Writer;

import org.xml.sax.Attributes;

/**
 * Emits the interchanges, groups, transactions, segments and elements
 * reported by the parser as JSON.
 */
public final class JsonAdapter extends JsonWriter {

  private boolean suppressed;
  /**
   * Created by beginInterchange and used by beginExplicitGroup and beginDocument to hold and then
   * release output.
   */
  private DeferredWriter pendingWriter;
  /**
   * Counts transactions across all interchanges and is only ever incremented here; JsonTranslator
   * reads it through getTransactionCount.
   */
  private int transactionCount;

  public JsonAdapter(Writer writer) {
    super(writer);
  }

  @Override
  protected void beginInterchange(int charCount, int segmentCharCount, final Attributes attributes) {
    // The wrapping runs only while no DeferredWriter exists, so later interchanges keep the same
    // ForwardingWriter and DeferredWriter chain.
    if (pendingWriter == null && !(writer instanceof DeferredWriter)) {
      if (!(writer instanceof ForwardingWriter))
        writer = new ForwardingWriter(writer);
      pendingWriter = new DeferredWriter(writer);
      writer = pendingWriter;
    }

    // interchangeCount counts interchanges, so the second and later ones are preceded by a comma.
    interchangeCount++;
    write(interchangeCount > 1 ? "," : "");
    // Resetting groupCount makes the first group of this interchange open the
    // "functional_groups" array.
    groupCount = 0;
    // The switch below and the address callbacks branch on standard, so it has to be settled here
    // first.
    readStandard(attributes);
    if (isAnnotated())
      configureDictionaries(standard);
    switch (standard) {
      case ANSI:
        final String authorizationQual = attributes.getValue("AuthorizationQual"); // ISA 01
        final String authorization = attributes.getValue("Authorization"); // ISA 02
        final String securityQual = attributes.getValue("SecurityQual"); // ISA 03
        final String security = attributes.getValue("Security"); // ISA 04
        final String date = attributes.getValue("Date"); // ISA 09
        final String time = attributes.getValue("Time"); // ISA 10
        final String control = attributes.getValue("Control"); // ISA 13
        final String standardsId = attributes.getValue("StandardsId"); // ISA 11
        final String repetitionSeparator = attributes.getValue("RepetitionSeparator");  // ISA 11
        final String version = attributes.getValue("Version"); // ISA 12
        final String ackRequest = attributes.getValue("AckRequest"); // ISA 14
        final String testIndicator = attributes.getValue("TestIndicator"); // ISA 15
        // ISA 01 to 04 are written now; senderAddress adds 05 and 06, and receiverAddress adds 07
        // and 08 before the deferred fields, so the keys come out in ISA order.
        write("{");
        if (isAnnotated())
          writePair("ISA", "Interchange Control Header");
        writePair(joinName("ISA", "01", "AuthorizationQualifier"), authorizationQual);
        writePair(joinName("ISA", "02", "AuthorizationInformation"), authorization);
        writePair(joinName("ISA", "03", "SecurityQualifier"), securityQual);
        // The deferred string starts with a comma because it follows the receiver pair. For ISA 11
        // it uses RepetitionSeparator when that has text, otherwise StandardsId, and leaves the
        // slot out when neither has text.
        writePair(joinName("ISA", "04", "SecurityInformation"), security);
        // the remaining ISA fields are written after the sender and receiver
        deferredInterchangeFields = ","
            + formatPair(joinName("ISA", "09", "Date"), date) + ","
            + formatPair(joinName("ISA", "10", "Time"), time) + ","
            + (Strings.hasText(repetitionSeparator)
            ? formatPair(joinName("ISA", "11", "RepetitionSeparator"), repetitionSeparator) + ","
            : Strings.hasText(standardsId)
            ? formatPair(joinName("ISA", "11", "StandardsId"), standardsId) + ","
            : "")
            + formatPair(joinName("ISA", "12", "Version"), version) + ","
            + formatPair(joinName("ISA", "13", "InterchangeControlNumber"), control) + ","
            + formatPair(joinName("ISA", "14", "AcknowledgmentRequested"), ackRequest) + ","
            + formatPair(joinName("ISA", "15", "TestIndicator"), testIndicator);
        break;
      case EDIFACT:
        final String syntaxId = attributes.getValue("SyntaxId");
        final String syntaxVersion = attributes.getValue("SyntaxVersion");
        final String unbDate = attributes.getValue("Date");
        final String unbTime = attributes.getValue("Time");
        final String unbControl = attributes.getValue("Control");
        // UNB 01 is a nested object holding the syntax identifier and version. The sender and
        // receiver objects come from the address callbacks, followed by the deferred UNB 04 date
        // and time object and the UNB 05 reference.
        write("{");
        if (isAnnotated()) {
          writePair("UNB", "Interchange Header");
          write(",");
        }
        write(joinedKey("UNB", "01", "SyntaxIdentifier") + ": {");
        writePair(joinName("UNB", "01", "01", "SyntaxIdentifier"), syntaxId);
        writePair(joinName("UNB", "01", "02", "SyntaxVersionNumber"), syntaxVersion);
        write("}");
        deferredInterchangeFields = "," +
            joinedKey("UNB", "04", "DateAndTimeOfPreparation") + ": {" +
            formatPair(joinName("UNB", "04", "01", "Date"), unbDate) + "," +
            formatPair(joinName("UNB", "04", "02", "Time"), unbTime) +
            "}," +
            formatPair(joinName("UNB", "05", "InterchangeControlReference"), unbControl) + ",";
        break;

      // HL7 writes only MSH 10 here; the address callbacks have no HL7 case, so receiverAddress
      // adds just the deferred string.
      case HL7:
        final String hl7Control = attributes.getValue("Control");
        write("{");
        writePair(joinName("MSH", "10", "ControlNumber"), hl7Control);
        break;
    }
    // Runs for every interchange, whether or not annotation is on.
    configureDictionaries(standard);
  }

  @Override
  protected void endInterchange(int charCount, int segmentCharCount) {
    // The list closes before the object, and each close adds a trailing comma.
    closeList("groups");
    closeObject("interchange");
  }

  @Override
  protected void senderAddress(String idType, String id, String aux) {
    // ANSI writes the qualifier and then the id as flat ISA 05 and 06 pairs, while EDIFACT nests
    // them under UNB 02 with the id first; aux is not written.
    switch (standard) {
      case ANSI:
        writePair(joinName("ISA", "05", "SenderQualifier"), idType);
        writePair(joinName("ISA", "06", "SenderId"), id);
        break;
      case EDIFACT:
        write(joinedKey("UNB", "02", "InterchangeSender") + ": {");
        writePair(joinName("UNB", "02", "01", "InterchangeSenderIdentification"), id);
        writePair(joinName("UNB", "02", "02", "IdentificationCodeQualifier"), idType);
        write("}");
        break;
    }
  }

  @Override
  protected void receiverAddress(String idType, String id, String aux) {
    switch (standard) {
      case ANSI:
        writePair(joinName("ISA", "07", "ReceiverQualifier"), idType);
        writePair(joinName("ISA", "08", "ReceiverId"), id);
        break;
      case EDIFACT:
        write(joinedKey("UNB", "03", "InterchangeReceiver") + ": {");
        writePair(joinName("UNB", "03", "01", "InterchangeReceiverIdentification"), id);
        writePair(joinName("UNB", "03", "02", "IdentificationCodeQualifier"), idType);
        write("}");
    }
    // Written after the receiver for every standard, which places the remaining header fields
    // after the addresses; this only works if beginInterchange and senderAddress ran first.
    write(deferredInterchangeFields);
  }

  @Override
  protected void beginExplicitGroup(int charCount, int segmentCharCount, final Attributes attributes) {
    // beginInterchange reset groupCount, so the first group writes the comma plus
    // "functional_groups": [ and later groups write only the comma.
    groupCount++;
    // Restarts beginDocument's comma logic for each group.
    groupTransactionCount = 0;
    write(groupCount > 1
        ? ","
        : "," + quote("functional_groups") + ": [");
    final String fgType = attributes.getValue("GroupType");
    final String fgSender = attributes.getValue("ApplSender");
    final String fgReceiver = attributes.getValue("ApplReceiver");
    final String fgDate = attributes.getValue("Date");
    final String fgTime = attributes.getValue("Time");
    final String fgControl = attributes.getValue("Control");
    final String fgStandard = attributes.getValue("StandardCode");
    final String fgVersion = attributes.getValue("StandardVersion");
    if (EDIStandard.ANSI == standard) {
      // lastVersion feeds JsonTranslator's debug log and may be replaced in beginDocument by ST 03
      // or UNH 02 03.
      lastVersion = fgVersion;
      write("{");
      if (isAnnotated())
        writePair("GS", "Functional Group Header");
      writePair(joinName("GS", "01", "FunctionalIdentifierCode"), fgType);
      writePair(joinName("GS", "02", "ApplicationSenderCode"), fgSender);
      writePair(joinName("GS", "03", "ApplicationReceiverCode"), fgReceiver);
      writePair(joinName("GS", "04", "Date"), fgDate);
      writePair(joinName("GS", "05", "Time"), fgTime);
      writePair(joinName("GS", "06", "GroupControlNumber"), fgControl);
      writePair(joinName("GS", "07", "ResponsibleAgencyCode"), fgStandard);
      writePair(joinName("GS", "08", "Version"), fgVersion);
    } else if (EDIStandard.EDIFACT == standard) {
      lastVersion = fgVersion;
      write("{");
      if (isAnnotated())
        writePair("UNG", "Functional Group Header");
      writePair(joinName("UNG", "01", "FunctionalGroupIdentification"), fgType);
      write(joinedKey("UNG", "02", "ApplicationSenderIdentification"), ": {");
      writePair(joinName("UNG", "02", "01", "ApplicationSenderIdentification"), fgSender);
      write("}");
      write(joinedKey("UNG", "03", "ApplicationRecipientIdentification"), ": {");
      writePair(joinName("UNG", "03", "01", "ApplicationRecipientIdentification"), fgReceiver);
      write("}");
      write(joinedKey("UNG", "04", "DateAndTimeOfPreparation"), ": {");
      writePair(joinName("UNG", "04", "01", "DateOfPreparation"), fgDate);
      writePair(joinName("UNG", "04", "02", "TimeOfPreparation"), fgTime);
      write("}");
      writePair(joinName("UNG", "05", "FunctionalGroupReferenceNumber"), fgControl);
      writePair(joinName("UNG", "06", "ControllingAgency"), fgStandard);
      // UNG 07 is split only when the version has at least four characters: the first character
      // becomes the version number and the rest the release, so "ABCD" gives "A" and "BCD".
      // Shorter or empty versions leave UNG 07 out.
      if (Strings.hasText(fgVersion) && fgVersion.length() >= 4) {
        write(joinedKey("UNG", "07", "MessageVersion"), ": {");
        writePair(joinName("UNG", "07", "01", "MessageTypeVersionNumber"), fgVersion.substring(0, 1));
        writePair(joinName("UNG", "07", "02", "MessageTypeReleaseNumber"), fgVersion.substring(1));
        write("}");
      }
    }

    // Writes out any held text, flushes the delegate and starts holding again, so the
    // "transactions" key and the next transaction header stay buffered until beginDocument calls
    // writePending.
    pendingWriter.flushBuffer();
    write(quote("transactions"), ": [");
  }

  @Override
  protected void startTransactionList() {
    // Writes the same "transactions" opening that ends beginExplicitGroup.
    write(quote("transactions"), ": [");
  }

  @Override
  protected void endExplicitGroup(int charCount, int segmentCharCount) {
    closeList("transactions");
    closeObject("group");
  }

  @Override
  protected void beginDocument(int charCount, int segmentCharCount, Attributes attributes) {
    // transactionCount spans interchanges, while groupTransactionCount only drives the separating
    // comma below.
    transactionCount++;
    groupTransactionCount++;

    // groupTransactionCount counts transactions within the group, so only the second and later ones get a
    // leading comma.
    write(groupTransactionCount > 1 ? "," : "");

    // segmentIndex restarts for each transaction, so the compact check keeps the first segment of
    // each transaction and endDocument counts only this transaction.
    segmentIndex = 0;
    docType = attributes.getValue("DocType");
    final String xVersion = attributes.getValue("Version");
    final String xRelease = attributes.getValue("Release");
    final String agency = attributes.getValue("Agency");
    final String association = attributes.getValue("Association");
    final String xControl = attributes.getValue("Control");

    write("{");

    if (isAnnotated()) {
      final CodeEntry tc;
      // The transaction description pair is written only when the dictionary has an entry for the
      // doc type.
      if ((tc = transactionDictionary.lookup(getDocType())) != null) {
        final String description = tc.getDescription();
        writePair(getDocType(), description);
      }
      switch (standard) {
        case ANSI:
          writePair("ST", "Transaction Set Header");
          break;
        case EDIFACT:
          writePair("UNH", "Message Header");
          break;
      }
    }

    switch (standard) {
      case ANSI:
        writePair(joinName("ST", "01", "TransactionSetIdentifierCode"), getDocType());
        writePair(joinName("ST", "02", "TransactionSetControlNumber"), xControl);
        // Reads the same Version attribute as xVersion; when it has text, it becomes ST 03 and
        // replaces the GS version in lastVersion.
        final String implConvRef = attributes.getValue("Version");
        if (Strings.hasText(implConvRef)) {
          lastVersion = implConvRef;
          writePair(joinName("ST", "03", "ImplementationConventionReference"), implConvRef);
        }
        break;
      case EDIFACT:
        writePair(joinName("UNH", "01", "MessageReferenceNumber"), xControl);
        write(",");
        write(joinedKey("UNH", "02", "MessageIdentifier"), ": {");
        writePair(joinName("UNH", "02", "01", "MessageType"), getDocType());
        writePair(joinName("UNH", "02", "02", "MessageVersionNumber"), xVersion);
        writePair(joinName("UNH", "02", "03", "MessageReleaseNumber"), xRelease);
        // For EDIFACT, lastVersion takes the release rather than the version number.
        lastVersion = xRelease;
        writePair(joinName("UNH", "02", "04", "ControllingAgency"), agency);
        if (Strings.hasText(association))
          writePair(joinName("UNH", "02", "05", "Association"), association);
        write("}");
        break;
    }

    // Releases everything held since beginExplicitGroup's flushBuffer, including the transactions
    // key and this header. If no group began, pending is null and earlier writes went straight
    // through.
    pendingWriter.writePending();
    write(",");

    // The key is a literal rather than built by joinName, so it is the same in every mode.
    write("\"segments\": [");
  }

  @Override
  protected void endDocument(int charCount, int segmentCharCount) {
    // closeList ignores its name, so this ends whichever array is open, which is the segments
    // array once all loops have closed.
    closeList("transaction-loops");
    if (isCompact()) {
      write(",");
      // In compact mode only the first segment was written, so the rest are counted: 12 segments
      // give segments_not_shown of 11.
      writePair("segments_not_shown", String.valueOf(segmentIndex - 1));
    }
    closeObject("transaction");
  }

  @Override
  protected void onLoop(Attributes attributes) {
    // Compact and basic editions write no loop wrappers, and onLoopEnd checks the same flags, so
    // opens and closes stay paired.
    if (isCompact() || isBasicEdition())
      return;
    final String loopId = attributes.getValue("Id");
    write(",{");
    // Verbose keys drop hyphens and add "Loop", while the others add "_loop": an Id of "2000-A"
    // gives "2000ALoop" or "2000-A_loop". Each loop is an object holding one array, opened with a
    // leading comma.
    final String key = (isVerbose()) ? loopId.replace("-", "") + "Loop" : loopId + "_loop";
    write(quote(key));
    write(": [");
  }

  @Override
  protected void onLoopEnd() {
    if (isCompact() || isBasicEdition())
      return;
    closeList("loop-instances");
    closeObject("loop-type");
  }

  @Override
  protected void onSegment(Attributes attributes) {
    // Counted before the compact check, so endSegment and endDocument see every segment, written
    // or not.
    segmentIndex++;

    // Skipped segments leave writingSegment false, so their elements are dropped by the element
    // callbacks too.
    if (segmentIndex > 1 && isCompact())
      return;

    elementIndex = 0;
    write("{");
    if (isAnnotated()) {
      // look up tag description
      final String tag = attributes.getValue("Id");
      final CodeEntry ir;
      if ((ir = segmentDictionary.lookup(tag)) != null) {
        final String description = ir.getDescription();
        writePair(tag, description);
      }
    }
    // Set only after the opening brace, so element callbacks write only inside an open segment
    // object.
    writingSegment = true;
  }

  @Override
  protected void endSegment(int charCount, int segmentCharCount) {
    // Cleared before the compact return, so element callbacks are ignored until onSegment sets the
    // flag again.
    writingSegment = false;
    // Clearing currentKey keeps the repeat numbering from carrying into the next segment.
    currentKey = null;
    if (segmentIndex > 1 && isCompact())
      return;
    closeObject("segment");
  }

  @Override
  protected void beginBinaryPackage(Attributes attributes) {
    // Builds attributes with Id BIN and hands them to beginAnotherSegment to open a segment for
    // the binary package.
    final EDIAttributes attrs = new EDIAttributes();
    attrs.addCDATA("Id", "BIN");
    beginAnotherSegment(attrs);
  }

  @Override
  protected void endBinaryPackage(final int length, final int codePage) {
    // BIN_01 carries the length of the BinaryEncoder output, not the data itself; with no element
    // text the placeholder is written instead. endSegment(0, 0) then closes the BIN segment.
    if (Strings.hasText(elementString)) {
      final String encodedValue = new BinaryEncoder().encode(elementString);
      writePair("BIN_01", String.valueOf(encodedValue.length()));
    } else
      writePair("BIN_01", "(not yet supported)");
    endSegment(0, 0);
  }

  @Override
  protected void beginSegmentElement(Attributes attributes) {
    if (!writingSegment)
      return;
    elementIndex++;
    componentIndex = 0;

    final String id = attributes.getValue("Id");
    final String normalizedId = ElementIds.normalize(id, true);

    // After normalizing, hyphens become "_", or vanish in verbose mode.
    String elementKey = normalizedId.replace("-", isVerbose() ? "" : "_");

    // repeated ids get a "#n" suffix
    String repeatSuffix = "";
    // Only consecutive elements with the same key count as repeats: a second REF_01 right after
    // the first becomes "REF_01#2" and a third "REF_01#3", and any other key resets repeatCount to
    // 1.
    if (elementKey.equals(currentKey))
      repeatSuffix = "#" + ++repeatCount;
    else
      repeatCount = 1;
    currentKey = elementKey;

    if (isAnnotated() && elementDictionary != null) {
      // elementEntry stays set for endSegmentElement and beginSegmentSubElement. It is nulled when
      // annotation or the dictionary is off, so an entry from an earlier element is never reused.
      elementEntry = lookupEntry(normalizedId);
      if (elementEntry != null) {
        // The description pair comes before the element's own key and includes the repeat suffix,
        // for example "REF_01_description" or, in verbose mode, "REF01Description".
        elementKey = currentKey + repeatSuffix + (isVerbose() ? "Description" : "_description");
        writePair(elementKey, elementEntry.getDescription());
      }
    } else
      elementEntry = null;

    write(quote(currentKey + repeatSuffix) + ": ");
    // A composite element becomes a nested object filled by the sub-element callbacks; otherwise
    // endSegmentElement writes the plain value.
    compositeElement = "yes".equals(attributes.getValue("Composite"));
    if (compositeElement)
      write("{");
  }

  @Override
  protected void endSegmentElement(final String value) {
    if (!writingSegment)
      return;

    // compositeElement still holds the flag from the matching beginSegmentElement, so this brace
    // closes the object it opened.
    if (compositeElement)
      write("}");
    else
      write(quote(escapeJson(value)));
    write(",");

    if (isAnnotated() && elementEntry != null) {
      final String dataType;
      // Code descriptions are looked up only for ID-typed elements, using the entry's lookup key,
      // "|" and the raw value. A hit writes a pair such as REF_01_code_XX, or REF01CodeXX in
      // verbose mode.
      if (DataType.ID.name().equals((dataType = elementEntry.getDataType())) && codeDictionary != null) {
        final String lookupKey = elementEntry.getLookupKey() + "|" + value;
        final CodeEntry ir;
        if ((ir = codeDictionary.lookup(lookupKey)) != null) {
          final String description = ir.getDescription();
          writePair(currentKey + (isVerbose() ? "Code" : "_code_") + value, description);
        }
      }
    }
  }

  @Override
  protected void beginSegmentSubElement(Attributes attributes) {
    if (!writingSegment)
      return;

    componentIndex++;
    // componentLookupKey is cleared so a failed lookup can't reuse the previous component's code
    // key.
    componentLookupKey = null;
    componentKey = null;

    final String sequence = attributes.getValue("Sequence");
    // The componentKey combines the element key with the padded component sequence, joined by "_" except
    // in verbose mode.
    componentKey = currentKey + (isVerbose() ? "" : "_") + Strings.zeroPad(sequence, 2);
    // For example, element key C040 with sequence "2" gives C040_02, or C04002 in verbose mode.
    if (isAnnotated() && elementEntry != null) {
      if (compositeDictionary != null) {
        final String lookupKey = elementEntry.getLookupKey() + "|" + Strings.zeroPad(sequence, 2);
        final CodeEntry ir;
        if ((ir = compositeDictionary.lookup(lookupKey)) != null) {
          final String description = ir.getDescription();
          writePair(componentKey + (isVerbose() ? "Description" : "_description"), description);
          // Kept so endSegmentSubElement can look up code descriptions for this component's value.
          componentLookupKey = ir.getLookupKey();
        }
      }
    }

    write(quote(componentKey) + ": ");
  }

  @Override
  protected void endSegmentSubElement(String value) {
    if (!writingSegment)
      return;

    write(quote(escapeJson(value)));
    write(",");

    // A code pair needs componentLookupKey from a successful composite lookup in
    // beginSegmentSubElement; without it, nothing extra is written.
    if (isAnnotated() && componentLookupKey != null && componentKey != null && codeDictionary != null) {
      final String lookupKey = componentLookupKey + "|" + value;
      final CodeEntry ir;
      if ((ir = codeDictionary.lookup(lookupKey)) != null)
        writePair(componentKey + (isVerbose() ? "Code" : "_code_") + value, ir.getDescription());
    }
  }

  /**
   * Produces an enclosing "{" and an array of items for this content.
   */
  public void startInterchanges() {
    // JsonTranslator calls this before parsing and endInterchanges after it, so the two wrap every
    // interchange.
    write("{\"interchanges\": [");
  }

  public void endInterchanges() {
    write("]}");
  }

  /**
   * Closes the current JSON object.
   *
   * @param name name of the object being closed
   */
  private void closeObject(String name) {
    // The name is not written; each close emits "}," with a trailing comma, as closeList does for
    // arrays.
    write("},");
  }

  private void closeList(String name) {
    write("],");
  }

  /**
   * Escapes the characters that JSON requires to be escaped.
   *
   * @param s any string
   * @return the string with JSON-required escaping
   */
  private static final String escapeJson(final String s) {
    // Null and empty strings are returned unchanged.
    if (s == null || s.isEmpty())
      return s;
    // The builder is created only at the first character that needs escaping, copying the prefix
    // before it; a string without such characters is returned as the same object.
    StringBuilder sb = null;
    for (int i = 0; i < s.length(); i++) {
      final char c = s.charAt(i);
      final int p;
      // The two strings line up by position, so a tab maps to 't' and becomes a backslash followed
      // by t, and a"b becomes a\"b; other control characters pass unchanged.
      if ((p = "\b\f\n\r\t\"\\".indexOf(c)) >= 0) {
        if (sb == null)
          sb = new StringBuilder(s.substring(0, i));
        sb.append('\\').append("bfnrt\"\\".charAt(p));
      } else if (sb != null)
        sb.append(c);
    }
    return sb == null
        ? s
        : sb.toString();
  }

  private String formatPair(final String name, final String value) {
    // The value is escaped before quoting; the name is not escaped.
    return quote(name) + ": " + quote(escapeJson(value));
  }

  /**
   * Each pair is followed by a comma, so callers write pairs back to back without adding
   * separators.
   */
  private void writePair(final String name, final String value) {
    write(formatPair(name, value));
    write(",");
  }

  private String joinName(final String... tokens) {
    final StringBuilder sb = new StringBuilder();
    for (final String token : tokens) {
      // Tokens are joined with "_" except in verbose mode: ("ISA", "05", "SenderQualifier") gives
      // ISA_05_SenderQualifier or ISA05SenderQualifier.
      if (!isVerbose() && sb.length() > 0)
        sb.append('_');
      sb.append(token);
    }
    return sb.toString();
  }

  private String joinedKey(final String... tokens) {
    return quote(joinName(tokens));
  }

  /**
   * JsonTranslator adds this to its own running total after each translation.
   */
  public int getTransactionCount() {
    return transactionCount;
  }

}
