package com.melvador.edireader.benchmark;

import java.io.IOException;
import java.io.Writer;

/**
 * Generates ANSI X12 test data for benchmarks: one interchange holding as many 850 purchase
 * orders as it takes to reach the requested size.
 */
public class EDITestData implements Runnable {

  private static final String ISA = "ISA*00*          *00*          *ZZ*BENCHSENDER    *ZZ*BENCHRECEIVER  *240101*1200*U*00401*000000001*0*T*>~\n";
  private static final String GS = "GS*PO*BENCHSENDER*BENCHRECEIVER*20240101*1200*1*X*004010~\n";
  private static final int LINE_ITEMS = 10;

  private int interchangeKCs;
  private Writer writer;
  private int charCount;

  /**
   * A small complete interchange, usable as a template for writing X12.
   */
  public static String getAnsiInterchange() {
    return ISA + GS +
        "ST*850*0001~\n" +
        "BEG*00*SA*PO-0001**20240101~\n" +
        "PO1*1*10*EA*9.95**VP*ITEM-0001~\n" +
        "CTT*1~\n" +
        "SE*5*0001~\n" +
        "GE*1*1~\n" +
        "IEA*1*000000001~\n";
  }

  /**
   * The size of the interchange to generate, in thousands of characters.
   */
  public void setInterchangeKCs(int interchangeKCs) {
    this.interchangeKCs = interchangeKCs;
  }

  public void setWriter(Writer writer) {
    this.writer = writer;
  }

  /**
   * Writes the interchange to the writer. At least one transaction is written; more follow until
   * the requested size is reached.
   */
  @Override
  public void run() {
    try {
      charCount = 0;
      write(ISA);
      write(GS);
      int transactionCount = 0;
      do {
        transactionCount++;
        String control = String.format("%04d", transactionCount);
        write("ST*850*" + control + "~\n");
        write("BEG*00*SA*PO-" + control + "**20240101~\n");
        for (int i = 1; i <= LINE_ITEMS; i++) {
          write("PO1*" + i + "*" + (i * 5) + "*EA*9.95**VP*ITEM-" + control + "-" + i + "~\n");
        }
        write("CTT*" + LINE_ITEMS + "~\n");
        write("SE*" + (LINE_ITEMS + 4) + "*" + control + "~\n");
      } while (charCount < interchangeKCs * 1000);
      write("GE*" + transactionCount + "*1~\n");
      write("IEA*1*000000001~\n");
      writer.flush();
    } catch (IOException e) {
      throw new RuntimeException("Unable to write test data", e);
    }
  }

  private void write(String segment) throws IOException {
    writer.write(segment);
    charCount += segment.length();
  }
}
