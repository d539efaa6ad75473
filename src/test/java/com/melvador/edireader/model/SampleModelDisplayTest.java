/*
 * Runs SampleModel824.main with System.out redirected into a buffer, then checks the printed
 * description. It expects model lines such as groups with their use and maximum count, unused and
 * required elements with their limits, and code lists.
 */
package com.melvador.edireader.model;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class SampleModelDisplayTest {

  @Test
  void sampleModel824DisplaysItsGroupsSegmentsAndCodeLists() {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Autoflush makes every println reach the buffer. Restoring in the finally block keeps a
    // failure inside main from leaving System.out redirected for later tests.
    System.setOut(new PrintStream(buffer, true));
    try {
      SampleModel824.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    String display = buffer.toString();
    assertTrue(display.startsWith("EDI model ANSI 824 version 002040"), display);
    assertTrue(display.contains("group N1-GroupA(N1-groupA) optional, max 5"), display);
    assertTrue(display.contains("group OTI-Group(OTI-group) required, max 3"), display);
    assertTrue(display.contains("N1-2 (93) not used"), display);
    assertTrue(display.contains("BGN-3 (373) required, dataType=DT, min=6, max=8: Third element in BGN"), display);
    assertTrue(display.contains("Code List top.BGN-1.353"), display);
  }
}
