/*
 * Checks the rules the writers keep when turning an XML DOM into EDI. For X12, this covers
 * envelope padding, trailer counts, data characters that clash with delimiters, a default control
 * number and repeated elements. It also checks that segments and elements are found through the
 * attribute that the writer's xmlTags names. For EDIFACT, it checks escaping with the release
 * character and the message count.
 */
package com.melvador.ediwriter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvador.edireader.DefaultXMLTags;

import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

/**
 * The envelope and data rules of the EDI writers.
 */
class EdiWriterRulesTest {

  /**
   * Two 850 transactions; REF02 holds '*', ':' and '$', which are the writer's own delimiters, and
   * the N1 loop has N104 without N102 or N103.
   */
  static final String X12_DOM = "<ediroot><interchange Standard='ANSI X.12' Control='42' Date='240115' Time='1230' Version='00401'>"
      + "<sender><address Id='ME' Qual='ZZ'/></sender><receiver><address Id='YOU' Qual='01'/></receiver>"
      + "<group GroupType='PO' ApplSender='ME' ApplReceiver='YOU' Date='20240115' Time='1230' Control='9' StandardCode='X' StandardVersion='004010'>"
      + "<transaction DocType='850' Control='0001'>"
      + "<segment Id='REF'><element Id='REF01'>DP</element><element Id='REF02'>A*B:C$D</element></segment>"
      + "<loop Id='N1'><segment Id='N1'><element Id='N101'>ST</element><element Id='N104'>1234</element></segment></loop>"
      + "</transaction>"
      + "<transaction DocType='850' Control='0002'><segment Id='BEG'><element Id='BEG01'>00</element></segment></transaction>"
      + "</group></interchange></ediroot>";

  @Test
  void x12EnvelopeIsPaddedAndCounted() throws Exception {
    String edi = EdiWriterJobsTest.write(EDIWriterFactory.createEDIWriter(EdiWriterJobsTest.parseXml(X12_DOM)));
    // Expected output: ISA06 and ISA08 are padded to 15 characters and control 42 to nine digits,
    // each data delimiter in REF02 becomes '?', and N1 gains empty fields for N102 and N103. SE01
    // is 4 for ST, REF, N1, SE and 3 for the second transaction, and GE01 is 2.
    assertEquals(
        "ISA*00*          *00*          *ZZ*ME             *01*YOU            *240115*1230*U*00401*000000042*0*P*:$\n" +
        "GS*PO*ME*YOU*20240115*1230*9*X*004010$\n" +
        "ST*850*0001$\n" +
        "REF*DP*A?B?C?D$\n" +
        "N1*ST***1234$\n" +
        "SE*4*0001$\n" +
        "ST*850*0002$\n" +
        "BEG*00$\n" +
        "SE*3*0002$\n" +
        "GE*2*9$\n" +
        "IEA*1*000000042$\n", edi);
  }

  @Test
  void segmentsAndElementsAreFoundByTheWritersIdAttribute() throws Exception {
    // Only segment and element Id attributes are renamed; the anonymous subclass replaces xmlTags
    // in its initializer so the writer looks up "Name" instead, and its output must equal the
    // normal writer's output on the original DOM.
    String dom = X12_DOM.replace("segment Id=", "segment Name=").replace("element Id=", "element Name=");
    EDIWriter writer = new AnsiWriter(EdiWriterJobsTest.parseXml(dom)) {{
      xmlTags = new DefaultXMLTags() { @Override public String getIdAttribute() { return "Name"; } };
    }};
    assertEquals(EdiWriterJobsTest.write(EDIWriterFactory.createEDIWriter(EdiWriterJobsTest.parseXml(X12_DOM))), EdiWriterJobsTest.write(writer));
  }

  @Test
  void missingInterchangeControlIsWrittenAsOne() throws Exception {
    // With no Control attribute, ISA13 and IEA02 both become 000000001.
    String edi = EdiWriterJobsTest.write(EDIWriterFactory.createEDIWriter(EdiWriterJobsTest.parseXml(X12_DOM.replace("Control='42' ", ""))));
    String[] segments = edi.split("\n");
    assertTrue(segments[0].endsWith("*00401*000000001*0*P*:$"));
    assertEquals("IEA*1*000000001$", segments[segments.length - 1]);
  }

  @Test
  void edifactEscapesWithReleaseAndCountsMessages() throws Exception {
    // FTX01 contains every EDIFACT delimiter and the release character itself.
    String dom = "<ediroot><interchange Standard='EDIFACT' Control='7' Date='240115' Time='1230' SyntaxId='UNOB' SyntaxVersion='3'>"
        + "<sender><address Id='S'/></sender><receiver><address Id='R' Qual='14'/></receiver><group>"
        + "<transaction DocType='ORDERS' Control='1' Version='D' Release='96A' Agency='UN'>"
        + "<segment Id='FTX'><element Id='FTX01'>a+b:c?d'e</element></segment></transaction>"
        + "<transaction DocType='ORDERS' Control='2' Version='D' Release='96A' Agency='UN'>"
        + "<segment Id='BGM'><element Id='BGM01'>220</element></segment></transaction>"
        + "</group></interchange></ediroot>";
    // Each of + : ? ' in the data gets a '?' before it. UNT01 is 3 (UNH, the body segment, UNT),
    // and UNZ01 is 2 messages. The sender without Qual is written as S alone.
    assertEquals(
        "UNA:+.? '\n" +
        "UNB+UNOB:3+S+R:14+240115:1230+7'\n" +
        "UNH+1+ORDERS:D:96A:UN'\n" +
        "FTX+a?+b?:c??d?'e'\n" +
        "UNT+3+1'\n" +
        "UNH+2+ORDERS:D:96A:UN'\n" +
        "BGM+220'\n" +
        "UNT+3+2'\n" +
        "UNZ+2+7'\n", EdiWriterJobsTest.write(EDIWriterFactory.createEDIWriter(EdiWriterJobsTest.parseXml(dom))));
  }

  @Test
  void repeatedElementsAreJoinedByTheRepetitionSeparator() throws Exception {
    // The HI composite BK:8901 repeats as BF:87200 after '^'; one segment is swapped for one, so
    // SE01 still fits, and the writer built on the EDI template must return the text unchanged.
    String edi = EdiWriterJobsTest.X12.replace("BEG*00*SA*PO-1**20240115~", "HI*BK:8901^BF:87200~");
    EDIWriter writer = EDIWriterFactory.createEDIWriter(new InputSource(new StringReader(edi)));
    writer.setDocument(EdiWriterJobsTest.read(edi));
    assertEquals(edi, EdiWriterJobsTest.write(writer));
  }
}
