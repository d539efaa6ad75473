/*
 * Generates 837 EDI from marked-up templates with ScriptProcessor. The template is read into a
 * DOM, runScript lets a Script fill, clone, move or remove its parts, and generateEdi writes EDI
 * from the result with placeholders blanked, unfilled patterns dropped and trailer counts
 * recomputed. getEdiDom lets a test inspect the DOM between runScript and generateEdi. Example2's
 * loop moves are checked both in the DOM and in the text.
 */
package com.melvador.ediwriter.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvador.edireader.util.dom.DocumentUtil;
import com.melvador.edireader.util.dom.EdiDom;
import com.melvador.ediwriter.demo.scripts.Script_837Example1;
import com.melvador.ediwriter.demo.scripts.Script_837Example2;

import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Job J8: EDI generated from a marked-up template by a script.
 */
class ScriptedEdiTest {

  @BeforeEach
  void withPlugins() {
    // The 837 loops come from the reader's plug-in, which other tests may have turned off.
    System.clearProperty("EDIREADER_PLUGIN_PACKAGE");
  }

  /**
   * The template is a classpath resource located relative to the Script_837Example1 class.
   */
  static ScriptProcessor processorFor(String template) {
    return new ScriptProcessor(new InputStreamReader(Script_837Example1.class.getResourceAsStream(template)));
  }

  static String generate(ScriptProcessor processor) throws Exception {
    StringWriter out = new StringWriter();
    processor.generateEdi(out);
    return out.toString();
  }

  @Test
  void example1FillsTheTemplateInto837() throws Exception {
    ScriptProcessor processor = processorFor("Script_837Example1.edi");
    processor.runScript(new Script_837Example1());
    String edi = generate(processor);

    assertTrue(edi.contains("BHT*0019*00*244579*20191015*1023*CH~\n"));
    assertTrue(edi.contains("HL*2*1*22*0~\nSBR*P*18*W11184M002******CI~\nNM1*IL*1*CLONELAST*A****MI*YZD030T94842~\n"));
    assertTrue(edi.contains("CLM*26463774*200***11:B:1*Y*A*Y*I~\nREF*D9*17312345600006351~\nHI*ABK:M545*ABF:J45909~\n"));
    // SE01 is 28, the count after the script's changes, not whatever the template held.
    assertTrue(edi.contains("LX*1~\nSV1*HC:J1100*200*UN*1***1~\nDTP*472*D8*20111008~\nSE*28*0001~\n"));
    // The unfilled 2000C loop and the pattern LX-2400 loop the script cloned are gone.
    assertTrue(!edi.contains("{") && !edi.contains("HL*3*") && edi.indexOf("LX*") == edi.lastIndexOf("LX*"));
    // Reading the generated EDI back fails the test if the reader rejects it.
    DocumentUtil.getInstance().buildDocumentFromEdi(new InputSource(new StringReader(edi)));
  }

  @Test
  void example2MovesTheClaimLoopUnderThePatient() throws Exception {
    ScriptProcessor processor = processorFor("Script_837Example2.edi");
    processor.runScript(new Script_837Example2(false));

    // In each HL-2000 loop, a CLM-2300 loop must be present exactly when HL01 is 3, the patient
    // level the claim was moved under.
    Element transaction = DocumentUtil.position(processor.getEdiDom().getDocumentElement(), "interchange", "group", "transaction");
    for (Element hlLoop : DocumentUtil.getChildrenHavingAttribute(transaction, "loop", "Id", "HL-2000")) {
      String hl01 = EdiDom.valueOfElement(EdiDom.findChildWithId(DocumentUtil.getFirstChild(hlLoop, "segment"), "HL01"));
      assertEquals(hl01.equals("3"), !DocumentUtil.getChildrenHavingAttribute(hlLoop, "loop", "Id", "CLM-2300").isEmpty());
    }
    String edi = generate(processor);
    // HL 2 now has child flag 1 because the patient HL 3 sits beneath it.
    assertTrue(edi.contains("HL*2*1*22*1~\n"));
    assertTrue(edi.contains("HL*3*2*23*0~\nPAT*19~\nNM1*QC*1*DOE*JANE~\nCLM*26463774*200***11:B:1*Y*A*Y*I~\n"));
    assertTrue(edi.contains("PER*IC*JERRY*TE*3055552222*EX*231~\n") && edi.contains("DTP*472*D8*20111008~\nSE*31*0001~\n"));
  }

  @Test
  void normalizeBlanksUnfilledPatterns() throws Exception {
    String markup = "ISA*00*          *00*          *ZZ*S              *ZZ*R              *240115*1230*^*00501*000000001*0*P*:~\n"
        + "GS*HC*S*R*20240115*1230*1*X*005010~\n"
        + "ST*999*0001~\n"
        + "# a comment line is dropped\n"
        + "REF*{qualifier}*{value}~\n"
        + "N3*{address}~\n"
        + "HI*{code}:{x}:{other}~\n"
        + "SE*5*0001~\nGE*1*1~\nIEA*1*000000001~\n";
    // Inline markup with {name} placeholders and a "#" comment line; the script fills only REF02
    // and the second sub-element of HI01.
    ScriptProcessor processor = new ScriptProcessor(new StringReader(markup));
    processor.runScript(new Script() {
      @Override
      public void run() {
        // Result: the unfilled REF01 becomes empty, giving REF**42; N3 has nothing filled and is
        // dropped; HI01 becomes :Y. With the comment line also gone, ST, REF, HI, SE remain, so
        // SE01 is recomputed as 4.
        setElementValue(findFirstSegment("REF"), 2, "42");
        setSubElementValue(findFirstSegment("HI"), 1, 2, "Y");
      }
    });
    String edi = generate(processor);
    assertTrue(edi.contains("ST*999*0001~\nREF**42~\nHI*:Y~\nSE*4*0001~\n"));
  }
}
