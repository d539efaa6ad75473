/*
 * Builds 837 claim interchanges from reusable pieces, parses them with a claim handler whose
 * writer looks up claims in a ClaimIndex, and checks the 277 acknowledgment text. The
 * acknowledgment swaps sender and receiver, numbers its own groups and HL hierarchy, and gives
 * every transaction its own BHT.
 */
package com.melvador.edireader.claims;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvador.edireader.EDIReader;
import com.melvador.edireader.claims.x12.claim.ClaimHandler;
import com.melvador.edireader.claims.x12.claim.writer.ClaimWriter;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

class ClaimAcknowledgmentTest {

  static final String ISA = "ISA*00*          *00*          *ZZ*SUBMITTERID    *ZZ*RECEIVERID     *240101*1200*^*00501*000000001*0*T*:~\n";

  /** An 837 transaction with one subscriber and two claims. */
  static String transaction(String control) {
    // SE*13 counts the 13 segments from ST to SE, so the sample stays valid for the count check.
    return "ST*837*" + control + "*005010X222A1~\n"
        + "BHT*0019*00*REF123*20240101*1200*CH~\n"
        + "NM1*41*2*SUBMITTER*****46*SUB001~\n"
        + "NM1*40*2*RECEIVER*****46*REC001~\n"
        + "HL*1**20*1~\n"
        + "NM1*85*2*PROVIDER*****XX*1234567893~\n"
        + "HL*2*1*22*0~\n"
        + "NM1*IL*1*DOE*JOHN****MI*MEMBER1~\n"
        + "CLM*CLAIM001*125.00***11:B:1*Y*A*Y*Y~\n"
        + "LX*1~\n"
        + "SV1*HC:99213*125.00*UN*1***1~\n"
        + "CLM*CLAIM002*80.50***11:B:1*Y*A*Y*Y~\n"
        + "SE*13*" + control + "~\n";
  }

  static String group(String control, String... transactions) {
    // The GE count is the number of transactions passed in, and GS and GE share the same control
    // value.
    return "GS*HC*SUBMITTERID*RECEIVERID*20240101*1200*" + control + "*X*005010X222A1~\n"
        + String.join("", transactions) + "GE*" + transactions.length + "*" + control + "~\n";
  }

  static String acknowledge(String edi, ClaimIndex index) throws Exception {
    StringWriter out = new StringWriter();
    EDIReader reader = new EDIReader();
    // The claim handler replaces the default content handler, so parsing writes acknowledgment
    // text to out instead of building XML.
    reader.setContentHandler(new ClaimHandler(new ClaimWriter(index, out)));
    reader.parse(new InputSource(new StringReader(edi)));
    return out.toString();
  }

  @Test
  void answersBothClaimsToTheSender() throws Exception {
    ClaimIndex index = new ClaimIndex();
    // Only CLAIM002 is indexed, so its STC uses these values while CLAIM001 is answered with
    // A1:19:PR.
    index.addClaim(Map.of("submitterClaimId", "CLAIM002", "categoryCode", "A3", "statusCode", "21",
        "entityCode", "PR", "statusDate", "20240105", "actionCode", "U"));
    String ack = acknowledge(ISA + group("1", transaction("0001")) + "IEA*1*000000001~\n", index);

    assertTrue(ack.startsWith("ISA*00*          *00*          *ZZ*RECEIVERID     *ZZ*SUBMITTERID    *"), ack);
    assertTrue(ack.contains("*^*00501*000000001*0*T*:~\nGS*HN*RECEIVERID*SUBMITTERID*"), ack);
    assertTrue(ack.contains("ST*277*0001*005010X214~\nBHT*0085*08*REF123-277CA*"), ack);
    assertTrue(ack.contains("HL*1**20*1~\nNM1*AY*2*RECEIVER*****PI*REC001~\nHL*2*1*21*1~\nNM1*41*"), ack);
    assertTrue(ack.contains("NM1*IL*1*DOE*JOHN****MI*MEMBER1~\nTRN*2*CLAIM001~\nSTC*A1:19:PR*"), ack);
    assertTrue(ack.contains("*WQ*125~\nTRN*2*CLAIM002~\nSTC*A3:21:PR*20240105*U*80.50~\nSE*15*0001~\nGE*1*0001~\nIEA*1*000000001~\n"), ack);
  }

  @Test
  void countsTransactionsPerGroup() throws Exception {
    String edi = ISA + group("1", transaction("0001"), transaction("0002")) + group("2", transaction("0003"))
        + "IEA*2*000000001~\n";
    String ack = acknowledge(edi, new ClaimIndex());

    // Each GE counts the transactions of its own group, two then one. Group controls restart from
    // 0001 no matter what the input used.
    assertTrue(ack.contains("SE*15*0002~\nGE*2*0001~\nGS*HN*"), ack);
    assertTrue(ack.contains("SE*15*0003~\nGE*1*0002~\nIEA*2*000000001~"), ack);
    // One BHT*0085 appears per transaction, three in all.
    assertEquals(3, ack.split("~\nBHT\\*0085\\*").length - 1, ack);
  }

  @Test
  void restartsGroupsPerInterchangeAndHierarchiesPerTransaction() throws Exception {
    String interchange = ISA + group("1", transaction("0001")) + "IEA*1*000000001~\n";
    String ack = acknowledge(interchange + interchange, new ClaimIndex());
    String second = ack.substring(ack.lastIndexOf("ISA*"));

    // In the second acknowledged interchange the HL numbering starts again at 1 and the group
    // control again at 0001.
    assertTrue(second.contains("HL*1**20*1~\nNM1*AY*2*RECEIVER*****PI*REC001~\nHL*2*1*21*1~"), second);
    assertTrue(second.endsWith("GE*1*0001~\nIEA*1*000000001~\n"), second);
  }
}
