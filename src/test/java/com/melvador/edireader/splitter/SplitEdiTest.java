/*
 * SplitEdi reads EDI and writes its transactions to numbered XML files. The file names are built
 * from a naming pattern, and at most documentsPerFile transactions go into each file. The test
 * parses each file written back into a DOM and finds the interchange, group and transaction
 * elements with DocumentUtil.
 */
package com.melvador.edireader.splitter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melvador.edireader.util.dom.DocumentUtil;

import java.io.StringReader;
import java.nio.file.Path;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * Job J11 without an XSD: EDI split into numbered XML files.
 */
class SplitEdiTest {

  /**
   * The first interchange holds two 850 transactions and the second holds one 810, so a limit of 2
   * should give two files.
   */
  static final String TWO_INTERCHANGES =
      "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *240115*1230*U*00401*000000001*0*T*>~\n" +
      "GS*PO*SENDER*RECEIVER*20240115*1230*1*X*004010~\n" +
      "ST*850*0001~\nBEG*00*SA*PO-1**20240115~\nSE*3*0001~\n" +
      "ST*850*0002~\nBEG*00*SA*PO-2**20240115~\nSE*3*0002~\n" +
      "GE*2*1~\nIEA*1*000000001~\n" +
      "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *240116*0800*U*00401*000000002*0*T*>~\n" +
      "GS*IN*SENDER*RECEIVER*20240116*0800*2*X*004010~\n" +
      "ST*810*1001~\nBIG*20240116*INV-1~\nSE*3*1001~\n" +
      "GE*1*2~\nIEA*1*000000002~\n";

  static Element interchangeOf(String file) throws Exception {
    // Parses the file with a DOM builder and goes down from the root to its interchange element.
    return DocumentUtil.position(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement(), "interchange");
  }

  @Test
  void documentsPerFileLimitGroupsTransactions(@TempDir Path dir) throws Exception {
    SplitEdi splitEdi = new SplitEdi();
    String first = dir.resolve("split-001.xml").toString();
    String second = dir.resolve("split-002.xml").toString();
    // Per the expected names, the 000 in the pattern is replaced by the file number: 001, 002.
    splitEdi.setNamingPattern(dir.resolve("split-000.xml").toString());
    // With a limit of 2, both 850s fill the first file. The 810 then goes to the second, which
    // still carries its own interchange.
    splitEdi.setDocumentsPerFile(2);
    splitEdi.run(new StringReader(TWO_INTERCHANGES));

    assertEquals(2, splitEdi.getCount());
    assertEquals(Arrays.asList(first, second), splitEdi.getInterchanges());
    Element interchange = interchangeOf(first);
    assertEquals("000000001", interchange.getAttribute("Control"));
    assertEquals(2, DocumentUtil.getChildren(DocumentUtil.getFirstChild(interchange, "group"), "transaction").size());
    assertEquals("810", DocumentUtil.position(interchangeOf(second), "group", "transaction").getAttribute("DocType"));
  }
}
