/*
 * Writes EDI back out from parsed or hand-built documents and compares it with the expected text
 * character for character. In the DOM tests, EDI is read into a DOM by DocumentUtil, and
 * EDIWriterFactory picks a writer from that DOM or from a raw EDI template. In the SAX tests,
 * EDIReader events go straight into SaxEDIWriter or EDIWriterContentHandler. HL7 output is built
 * from hand-written XML with an explicit EnvelopeSpecification. A benchmark unit is run once with
 * counters attached. The read, parseXml and write helpers are also used by EdiWriterRulesTest.
 */
package com.melvador.ediwriter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvador.edireader.EDIReader;
import com.melvador.edireader.util.dom.DocumentUtil;
import com.melvador.ediwriter.benchmark.AnsiWriterUnitOfWork;
import com.melvador.ediwriter.envelope.EnvelopeSpecification;
import com.melvador.ediwriter.envelope.EnvelopeSpecificationImpl;
import com.melvador.ediwriter.transform.EDIWriterContentHandler;
import com.melvador.jquantify.EventCounter;
import com.melvador.jquantify.SessionCounter;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Jobs J6 (XML to EDI), J7 (SAX to EDI) and J29 (writer benchmark unit).
 */
class EdiWriterJobsTest {

  /**
   * Two 850 transactions in one group; ISA11 '^' is the 00501 repetition separator, and
   * REF*VR*V1^V2 holds a repeated element.
   */
  static final String X12 =
      "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *240115*1230*^*00501*000000042*0*T*:~\n" +
      "GS*PO*SENDER*RECEIVER*20240115*1230*7*X*005010~\n" +
      "ST*850*0001~\n" +
      "BEG*00*SA*PO-1**20240115~\n" +
      "PO1*1*10*EA*9.95**VP*ITEM-1:A~\n" +
      "SE*4*0001~\n" +
      "ST*850*0002~\n" +
      "BEG*00*SA*PO-2**20240115~\n" +
      "REF*VR*V1^V2~\n" +
      "SE*4*0002~\n" +
      "GE*2*7~\n" +
      "IEA*1*000000042~\n";

  /**
   * The release character '?' keeps the '+' in BGM as data (value PO+1), and APP1 follows an empty
   * UNB field.
   */
  static final String EDIFACT =
      "UNA:+.? '\n" +
      "UNB+UNOA:3+SENDER:14+RECEIVER:14+240115:1230+REF42++APP1'\n" +
      "UNH+1+ORDERS:D:96A:UN'\n" +
      "BGM+220+PO?+1+9'\n" +
      "DTM+137:20240115:102'\n" +
      "UNT+4+1'\n" +
      "UNZ+1+REF42'\n";

  /**
   * Parses EDI text into the reader's XML DOM.
   */
  static Document read(String edi) throws Exception {
    return DocumentUtil.getInstance().buildDocumentFromEdi(new InputSource(new StringReader(edi)));
  }

  static Document parseXml(String xml) throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
  }

  /**
   * Runs the writer over its document into an in-memory string.
   */
  static String write(EDIWriter writer) throws Exception {
    StringWriter out = new StringWriter();
    writer.write(out);
    return out.toString();
  }

  @Test
  void domWrittenAsX12WithTemplateEqualsInput() throws Exception {
    // The writer is created from the raw EDI so it takes its delimiters from the text; setDocument
    // then supplies the content to write.
    EDIWriter writer = EDIWriterFactory.createEDIWriter(new InputSource(new StringReader(X12)));
    writer.setDocument(read(X12));
    assertEquals(X12, write(writer));
  }

  @Test
  void domOf5010WrittenWithItsRepetitionSeparator() throws Exception {
    // Every '~' becomes '$', so '$' is the segment terminator; no template is given, so the
    // delimiters, including the '^' repetition separator, must come from the DOM alone.
    String x12 = X12.replace('~', '$');
    assertEquals(x12, write(EDIWriterFactory.createEDIWriter(read(x12))));
  }

  @Test
  void domWrittenAsEdifactEqualsInput() throws Exception {
    EDIWriter writer = EDIWriterFactory.createEDIWriter(read(EDIFACT));
    // The factory chooses the EDIFACT writer from the standard recorded in the DOM.
    assertTrue(writer instanceof EdifactWriter);
    assertEquals(EDIFACT, write(writer));
  }

  @Test
  void hl7MshWrittenFromXml() throws Exception {
    Document doc = parseXml("<ediroot><interchange Standard='HL7' Control='MSG1' Date='20240115' Time='1230'"
        + " SyntaxVersion='2.5' ProcessingId='P' MessageType='ADT' Event='A01'>"
        + "<sender><address Id='SENDAPP' Qual='SENDFAC'/></sender>"
        + "<receiver><address Id='RCVAPP' Qual='RCVFAC'/></receiver></interchange></ediroot>");
    EDIWriter writer = EDIWriterFactory.createEDIWriter(doc);
    // Delimiters set here must appear in the output: MSH-2 reads ^~\& as written in Java, Date and
    // Time join into 202401151230, MessageType and Event join as ADT^A01, and '\r' ends the
    // segment.
    EnvelopeSpecification spec = new EnvelopeSpecificationImpl();
    spec.setDelimiter('|');
    spec.setSubDelimiter('^');
    spec.setRepetitionSeparator('~');
    spec.setRelease('\\');
    spec.setSubSubDelimiter('&');
    spec.setTerminator('\r');
    writer.setEnvelopeSpecification(spec);
    assertEquals("MSH|^~\\&|SENDAPP|SENDFAC|RCVAPP|RCVFAC|202401151230||ADT^A01|MSG1|P|2.5|\r", write(writer));
  }

  /**
   * EDIReader parse events feed SaxEDIWriter directly, with no DOM in between, and the writer
   * writes EDI into the StringWriter.
   */
  static String throughSax(String edi) throws Exception {
    EDIReader reader = new EDIReader();
    SaxEDIWriter saxWriter = new SaxEDIWriter();
    StringWriter out = new StringWriter();
    saxWriter.setOutputEdiWriter(out);
    reader.setContentHandler(saxWriter);
    reader.parse(new InputSource(new StringReader(edi)));
    return out.toString();
  }

  @Test
  void saxWriterGivesTheSameEdiOut() throws Exception {
    // The delimiters of SaxEDIWriter.TEMPLATE, so the output is character for character the input.
    String x12 = "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *240115*1230*U*00401*000000042*0*T*>$\n" +
        "GS*PO*SENDER*RECEIVER*20240115*1230*7*X*004010$\n" +
        "ST*850*0001$\n" +
        "PO1*1*10*EA*9.95**VP*ITEM-1>A$\n" +
        "SE*3*0001$\n" +
        "GE*1*7$\n" +
        "IEA*1*000000042$\n";
    // The '>' sub-element separator and '$' terminator match the writer's template, so exact
    // equality holds; the EDIFACT stream keeps its own UNA.
    assertEquals(x12, throughSax(x12));
    assertEquals(EDIFACT, throughSax(EDIFACT));
    // EDIFACT without an application reference, then X12 5010 with a repeated element.
    String mixed = EDIFACT.replace("++APP1", "") + x12.replace("*U*00401*", "*^*00501*").replace("*VP*", "*VP^BP*");
    // Replacing *U*00401* with *^*00501* makes '^' the repetition separator, so VP^BP passes
    // through as a repeated element.
    assertEquals(mixed, throughSax(mixed));
  }

  @Test
  void saxWriterTakesElementTextInChunksAndEmptyElements() throws Exception {
    SaxEDIWriter saxWriter = new SaxEDIWriter();
    StringWriter out = new StringWriter();
    saxWriter.setOutputEdiWriter(out);
    // The DOM text from EdiWriterRulesTest goes through the JDK SAX parser. The entity in REF02
    // can split its text across several characters events, and the writer must join them. The
    // empty REF03 element adds nothing after A&B.
    SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(EdiWriterRulesTest.X12_DOM
        .replace("A*B:C$D</element>", "A&amp;B</element><element Id='REF03'/>"))), saxWriter);
    assertTrue(out.toString().contains("ST*850*0001$\nREF*DP*A&B$\nN1*ST***1234$\n"));
  }

  @Test
  void contentHandlerGivesTheSegmentsRead() throws Exception {
    EDIReader reader = new EDIReader();
    // Only transaction-body segments come out (BEG, PO1, REF), with no envelope, ST or SE.
    // Elements are joined by '+' and segments end with '$', while ':' and '^' inside the data are
    // kept.
    EDIWriterContentHandler handler = new EDIWriterContentHandler(true);
    reader.setContentHandler(handler);
    reader.parse(new InputSource(new StringReader(X12)));
    assertEquals("BEG+00+SA+PO-1++20240115$\nPO1+1+10+EA+9.95++VP+ITEM-1:A$\n"
        + "BEG+00+SA+PO-2++20240115$\nREF+VR+V1^V2$\n", handler.getOutput());
  }

  @Test
  void benchmarkUnitWritesGeneratedEdiAndCounts() {
    SessionCounter critical = new SessionCounter("write");
    SessionCounter session = new SessionCounter("session");
    EventCounter chars = new EventCounter("chars");
    // One run should record one critical section, one session and one character event of at least
    // 2000 characters.
    AnsiWriterUnitOfWork work = new AnsiWriterUnitOfWork(critical, 2);
    work.setSessionCounter(session);
    work.setCharCounter(chars);
    // The session is started before run, and the test expects it to have been counted once
    // afterwards.
    session.start();
    work.run();
    assertEquals(1, critical.getCount());
    assertEquals(1, session.getCount());
    assertEquals(1, chars.getEvents());
    assertTrue(chars.getTotal() >= 2000);
  }
}
