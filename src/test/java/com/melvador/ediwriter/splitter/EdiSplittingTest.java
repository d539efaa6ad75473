/*
 * Splits EDI input into several EDI files, each wrapped in its original envelope with trailer
 * counts recomputed. EdiSplitterToEdi gives one file per transaction, or joins transactions of one
 * group up to a limit, and its static getCount reports how many files the last run wrote.
 * EdiTransactionSplitter cuts an 837 at its HL loops, optionally keeping only loops whose claim
 * matches a LoopFilter. Both command lines print a usage line and throw when arguments are
 * missing. Written files are read back through the EDI reader to confirm they parse.
 */
package com.melvador.ediwriter.splitter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvador.edireader.util.dom.DocumentUtil;
import com.melvador.ediwriter.splitter.transaction.DocumentSplittingConfigurationWithFilters;
import com.melvador.ediwriter.splitter.transaction.EdiTransactionSplitter;
import com.melvador.ediwriter.splitter.transaction.LoopFilter;
import com.melvador.ediwriter.splitter.transaction.SplittingConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Jobs J9 (EDI split into EDI files) and J10 (transactions split by loop).
 */
class EdiSplittingTest {

  /**
   * Three transactions: two 850s in the first interchange's group and one 810 in the second
   * interchange.
   */
  static final String TWO_INTERCHANGES =
      "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *240115*1230*U*00401*000000001*0*T*>~\n" +
      "GS*PO*SENDER*RECEIVER*20240115*1230*1*X*004010~\n" +
      "ST*850*0001~\n" +
      "BEG*00*SA*PO-1**20240115~\n" +
      "SE*3*0001~\n" +
      "ST*850*0002~\n" +
      "BEG*00*SA*PO-2**20240115~\n" +
      "PO1*1*10*EA*9.95**VP*ITEM-1~\n" +
      "SE*4*0002~\n" +
      "GE*2*1~\n" +
      "IEA*1*000000001~\n" +
      "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *240116*0800*U*00401*000000002*0*T*>~\n" +
      "GS*IN*SENDER*RECEIVER*20240116*0800*2*X*004010~\n" +
      "ST*810*1001~\n" +
      "BIG*20240116*INV-1~\n" +
      "SE*3*1001~\n" +
      "GE*1*2~\n" +
      "IEA*1*000000002~\n";

  @BeforeEach
  void withPlugins() {
    // The 837 loops come from the reader's plug-in, which other tests may have turned off.
    System.clearProperty("EDIREADER_PLUGIN_PACKAGE");
  }

  /**
   * Decodes with the platform charset; the content is plain ASCII.
   */
  static String read(Path file) throws Exception {
    return new String(Files.readAllBytes(file));
  }

  /**
   * Try-with-resources closes the file after the reader has built the DOM.
   */
  static Document readBack(Path file) throws Exception {
    try (Reader reader = new FileReader(file.toFile())) {
      return DocumentUtil.getInstance().buildDocumentFromEdi(new InputSource(reader));
    }
  }

  @Test
  void mainWritesOneEdiFilePerTransaction(@TempDir Path dir) throws Exception {
    Path input = dir.resolve("input.edi");
    Files.write(input, TWO_INTERCHANGES.getBytes());
    // Output names put the sequence number before the extension: out.edi gives out1.edi, out2.edi
    // and out3.edi.
    EdiSplitterToEdi.main(new String[]{input.toString(), "-o", dir.resolve("out.edi").toString()});

    assertEquals(3, EdiSplitterToEdi.getCount());
    // The second file keeps the first interchange's ISA and GS unchanged, but GE01 falls to 1
    // because only one transaction is inside.
    assertEquals(
        "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *240115*1230*U*00401*000000001*0*T*>~\n" +
        "GS*PO*SENDER*RECEIVER*20240115*1230*1*X*004010~\n" +
        "ST*850*0002~\n" +
        "BEG*00*SA*PO-2**20240115~\n" +
        "PO1*1*10*EA*9.95**VP*ITEM-1~\n" +
        "SE*4*0002~\n" +
        "GE*1*1~\n" +
        "IEA*1*000000001~\n", read(dir.resolve("out2.edi")));
    Document third = readBack(dir.resolve("out3.edi"));
    // The third file carries the second interchange's control number and its 810 transaction.
    assertEquals("000000002", DocumentUtil.position(third.getDocumentElement(), "interchange").getAttribute("Control"));
    assertEquals("810", DocumentUtil.position(third.getDocumentElement(), "interchange", "group", "transaction").getAttribute("DocType"));
  }

  @Test
  void limitPutsTransactionsOfOneGroupTogether(@TempDir Path dir) throws Exception {
    // The names found afterwards are out-001.edi and out-002.edi, so the run of zeros in the
    // pattern takes the sequence number.
    EdiSplitterToEdi splitter = new EdiSplitterToEdi(new StringReader(TWO_INTERCHANGES), TWO_INTERCHANGES.substring(0, 300), dir.resolve("out-000.edi").toString());
    // With a limit of 5, both 850s share one file and GE01 stays 2, while the 810 from the other
    // interchange still starts a second file.
    splitter.setTransactionCountLimit(5);
    splitter.run();

    assertEquals(2, EdiSplitterToEdi.getCount());
    String first = read(dir.resolve("out-001.edi"));
    assertTrue(first.contains("ST*850*0001~\n") && first.contains("ST*850*0002~\n") && first.contains("GE*2*1~\n"));
    assertTrue(read(dir.resolve("out-002.edi")).contains("ST*810*1001~\n"));
  }

  @Test
  void missingOutputPatternGivesUsage() {
    // System.err is swapped to capture the usage text, and finally restores it even if an
    // assertion throws.
    PrintStream err = System.err;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    System.setErr(new PrintStream(captured));
    try {
      // The cases are a missing -o, a missing input file, and -o with no value after it; each
      // prints its usage line and throws.
      assertThrows(RuntimeException.class, () -> EdiSplitterToEdi.main(new String[]{"input.edi"}));
      assertThrows(RuntimeException.class, () -> EdiTransactionSplitter.main(new String[]{"-o", "out"}));
      assertThrows(RuntimeException.class, () -> EdiSplitterToEdi.main(new String[]{"input.edi", "-o"}));
    } finally {
      System.setErr(err);
    }
    // Carriage returns are stripped so the check also holds where println ends lines with \r\n.
    assertEquals("Usage: EDISplitter inputFile  -o outputFilenamePattern\n"
        + "Usage: EDITransactionSplitter inputFile  -o outputFilenamePattern -split DOCTYPE:SEGMENT\n"
        + "Usage: EDISplitter inputFile  -o outputFilenamePattern\n", captured.toString().replace("\r", ""));
  }

  @Test
  void transactionSplitterWritesOneFilePerQualifyingLoop(@TempDir Path dir) throws Exception {
    // Three subscriber HL loops (2, 3, 4) under billing provider HL 1, with claims C1, C2 and C3
    // in that order.
    String edi = "ISA*00*          *00*          *ZZ*SUBMITTER      *ZZ*PAYER          *240115*1230*^*00501*000000101*0*T*:~\n" +
        "GS*HC*SUBMITTER*PAYER*20240115*1230*101*X*005010X222A1~\n" +
        "ST*837*0001*005010X222A1~\n" +
        "BHT*0019*00*B1*20240115*1230*CH~\n" +
        "NM1*41*2*SUBMITTER CO*****46*S1~\n" +
        "HL*1**20*1~\n" +
        "NM1*85*2*BILLING CLINIC*****XX*1234567893~\n" +
        "HL*2*1*22*0~\n" +
        "SBR*P*18*******CI~\n" +
        "CLM*C1*100***11:B:1*Y*A*Y*Y~\n" +
        "HL*3*1*22*0~\n" +
        "SBR*P*18*******CI~\n" +
        "CLM*C2*50***11:B:1*Y*A*Y*Y~\n" +
        "HL*4*1*22*0~\n" +
        "SBR*P*18*******CI~\n" +
        "CLM*C3*75***11:B:1*Y*A*Y*Y~\n" +
        "SE*15*0001~\n" +
        "GE*1*101~\n" +
        "IEA*1*000000101~\n";
    EdiTransactionSplitter splitter = new EdiTransactionSplitter(new StringReader(edi), edi.substring(0, 300), dir.resolve("out").toString());
    SplittingConfiguration configuration = new SplittingConfiguration();
    // The 837 is split at HL loops, and only loops whose CLM01 matches a filter are kept: A keeps
    // C1, B keeps C3, and C2 matches neither, so it gets no file. Each name is built from the
    // pattern, a sequence number, the doc type and the filter name.
    configuration.configure("837", new DocumentSplittingConfigurationWithFilters("HL",
        new LoopFilter("A", "CLM", "CLM01", "C1"), new LoopFilter("B", "CLM", "CLM01", "C3")));
    splitter.setSplittingConfiguration(configuration);
    splitter.run();

    String a = read(dir.resolve("out1-837-A"));
    String b = read(dir.resolve("out2-837-B"));
    // HL 1 and its NM1*85 are not carried over, so file A counts ST, BHT, NM1*41, HL*2, SBR, CLM,
    // SE, which makes SE01 7.
    assertTrue(a.contains("HL*2*1*22*0~\nSBR*P*18*******CI~\nCLM*C1*") && !a.contains("CLM*C3") && a.contains("SE*7*0001~"));
    assertTrue(b.contains("HL*4*1*22*0~\nSBR*P*18*******CI~\nCLM*C3*") && !b.contains("CLM*C1") && !b.contains("HL*1*"));
    readBack(dir.resolve("out2-837-B"));
    // The input came from a StringReader, so the directory holds only the two filtered files.
    assertEquals(2, Files.list(dir).count());

    // A separate directory keeps this run's input and outputs apart from the files above, so they
    // can be counted.
    Path cli = Files.write(Files.createDirectory(dir.resolve("cli")).resolve("claims.837"), edi.getBytes());
    PrintStream out = System.out;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    System.setOut(new PrintStream(captured));
    try {
      // Without filters, "-split 837:HL" makes one file per HL loop, HL 1 included: four files
      // named out1-837-HL to out4-837-HL.
      EdiTransactionSplitter.main(new String[]{cli.toString(), "-o", cli.resolveSibling("out").toString(), "-split", "837:HL"});
    } finally {
      System.setOut(out);
    }
    assertTrue(captured.toString().endsWith("EDI input parsed into 4 EDI output files" + System.lineSeparator()));
    for (int i = 1; i <= 4; i++) readBack(cli.resolveSibling("out" + i + "-837-HL"));
    // Four outputs plus the input file make five entries.
    assertEquals(5, Files.list(cli.getParent()).count());
  }
}
