package com.melvador.ediwriter.demo.scripts;

import com.melvador.ediwriter.script.Script;

import org.w3c.dom.Element;

/**
 * Fills values into a template 837 transaction in place, writing qualifier elements as well as
 * data values. Elements not written keep the template's content.
 */
public class Script_837Example2 extends Script {
  /**
   * Decides where the claim loop ends up. True leaves it under the 2000B subscriber loop; false
   * moves it under a 2000C loop.
   */
  private final boolean subscriberIsPatient;

  /**
   * Defaults to the subscriber also being the patient, so no 2000C loop is used.
   */
  public Script_837Example2() {
    this(true);
  }

  public Script_837Example2(boolean subscriberIsPatient) {
    this.subscriberIsPatient = subscriberIsPatient;
  }

  @Override
  public void run() {
    // BHT segment
    Element bht = findFirstSegment("BHT");
    setElementValue(bht, 1, "0019"); // Hierarchical structure code
    setElementValue(bht, 2, "00"); // Transaction set purpose code
    setElementValue(bht, 3, "244579"); // BHT reference identifier
    setElementValue(bht, 4, "20191015"); // BHT transaction date
    setElementValue(bht, 5, "1023"); // BHT start time
    setElementValue(bht, 6, "CH"); // Transaction type code

    // NM1 segment within NM1-1000A loop
    Element loop_1000A = findLoopWithSegmentHavingCode("NM1", 1, getTransactionElement(), "41");
    Element nm1_submitter = findFirstSegment("NM1", loop_1000A);
    setElementValue(nm1_submitter, 2, "2"); // Entity type qualifier
    setElementValue(nm1_submitter, 3, "ZZZ HEALTHCARE"); // Submitter name
    setElementValue(nm1_submitter, 8, "46"); // Identification code qualifier
    setElementValue(nm1_submitter, 9, "TGJ23"); // Submitter identifier

    // PER segment within NM1-1000A loop
    Element per = findFirstSegment("PER", loop_1000A);
    setElementValue(per, 1, "IC"); // Contact function code
    setElementValue(per, 2, "JERRY"); // Submitter contact name
    // Each qualifier precedes its number: TE goes with 3055552222, EX with 231.
    setElementValue(per, 3, "TE"); // Communication number qualifier
    setElementValue(per, 4, "3055552222"); // Communication number
    setElementValue(per, 5, "EX"); // Communication number qualifier
    setElementValue(per, 6, "231"); // Communication number

    // NM1 segment within NM1-1000B loop
    Element nm1_receiver = findFirstSegmentInLoop("NM1-1000", getTransactionElement(), 1, "40");
    setElementValue(nm1_receiver, 2, "2"); // Entity type qualifier
    setElementValue(nm1_receiver, 3, "ANTHEM BLUE CROSS"); // Receiver name
    setElementValue(nm1_receiver, 8, "46"); // Identification code qualifier
    setElementValue(nm1_receiver, 9, "47198"); // Receiver identifier

    // PRV segment within HL-2000A loop
    Element hl_2000A = findLoopWithSegmentHavingCode("HL", 1, getTransactionElement(), "1");
    Element prv = findFirstSegment("PRV", hl_2000A);
    setElementValue(prv, 1, "BI"); // Provider code
    setElementValue(prv, 2, "PXC"); // Reference identification qualifier
    setElementValue(prv, 3, "1223G0001X"); // Reference identifier

    // NM1 segment within NM1-2010AA loop
    Element nm1_2010AA = findLoopWithSegmentHavingCode("NM1", 1, hl_2000A, "85");
    Element nm1 = findFirstSegment("NM1", nm1_2010AA);
    setElementValue(nm1, 2, "1"); // Entity type qualifier
    setElementValue(nm1, 3, "Granite"); // Billing provider name
    setElementValue(nm1, 4, "Pat"); // Billing provider first name
    setElementValue(nm1, 8, "XX"); // Billing provider identification code qualifier
    setElementValue(nm1, 9, "4356789876"); // Billing provider NPI

    // N3 segment within same NM1-2010AA loop
    Element n3 = findFirstSegment("N3", nm1_2010AA);
    setElementValue(n3, 1, "123 Main St");
    setElementValue(n3, 2, "Unit 4");

    // N4 segment within same NM1-2010AA loop
    Element n4 = findFirstSegment("N4", nm1_2010AA);
    setElementValue(n4, 1, "Madison"); // Apply city
    setElementValue(n4, 2, "WI"); // Apply state
    setElementValue(n4, 3, "53703"); // Apply zip

    // REF segment within same NM1-2010AA loop
    Element ref = findFirstSegment("REF", nm1_2010AA);
    setElementValue(ref, 1, "EI"); // Employer identification number
    setElementValue(ref, 2, "123456789"); // Billing provider tax identification number

    // Apply 2000B loop
    Element hl_2000B = findLoopWithSegmentHavingCode("HL", 1, getTransactionElement(), "2");
    Element hl = findFirstSegment("HL", hl_2000B);
    // HL element 4 must agree with the branch at the end of run(). It is "1" only when a 2000C
    // loop will receive the claim.
    if (subscriberIsPatient) {
      setElementValue(hl, 4, "0"); // 0 = No subordinate HL segments
    } else {
      setElementValue(hl, 4, "1"); // 1 = Subordinates exist
    }

    // SBR segment within same HL-2000B loop
    Element sbr = findFirstSegment("SBR", hl_2000B);
    setElementValue(sbr, 1, "P"); // Payer responsibility sequence number code
    setElementValue(sbr, 2, "18"); // Individual relationship code
    setElementValue(sbr, 3, "W11184M002"); // Group or policy number
    setElementValue(sbr, 9, "CI"); // Claim filing indicator code

    // NM1 segment within NM1-2010BA loop
    Element nm1_2010BA = findLoopWithSegmentHavingCode("NM1", 1, hl_2000B, "IL");
    nm1 = findFirstSegment("NM1", nm1_2010BA);
    setElementValue(nm1, 2, "1"); // Entity type qualifier
    setElementValue(nm1, 3, "CLONELAST"); // Subscribers last name
    setElementValue(nm1, 4, "A"); // Subscribers first name
    setElementValue(nm1, 8, "MI"); // Identification code qualifier
    setElementValue(nm1, 9, "YZD030T94842"); // Subscriber member identifier

    // N3 segment within same NM1-2010BA loop
    n3 = findFirstSegment("N3", nm1_2010BA);
    setElementValue(n3, 1, "123 DO NOT MAIL");

    // N4 segment within same NM1-2010BA
    n4 = findFirstSegment("N4", nm1_2010BA);
    setElementValue(n4, 1, "Monroe"); // Subscriber city
    setElementValue(n4, 2, "WI"); // Subscriber state
    setElementValue(n4, 3, "53566"); // Subscriber zip

    // DMG segment within NM1-2010BA loop
    Element dmg = findFirstSegment("DMG", nm1_2010BA);
    setElementValue(dmg, 1, "D8"); // Date format qualifier
    setElementValue(dmg, 2, "20080106"); // Subscriber birth date
    setElementValue(dmg, 3, "M"); // Subscriber gender code

    Element nm1_2010BB = findLoopWithSegmentHavingCode("NM1", 1, hl_2000B, "PR");
    nm1 = findFirstSegment("NM1", nm1_2010BB);
    setElementValue(nm1, 2, "2"); // Entity type qualifier
    setElementValue(nm1, 3, "ANTHEM BLUE CROSS"); // Payers last or organization name
    setElementValue(nm1, 8, "PI"); // Identification code qualifier
    setElementValue(nm1, 9, "47198"); // Payers identifier

    // Looked up under 2000B before any move, because after move() it is no longer a descendant of
    // hl_2000B.
    Element clm_2300 = findLoopWithSegmentHavingCode("CLM", 1, hl_2000B, "{a}");

    // Both branches map the same claim element, so the claim values do not depend on where the
    // loop sits.
    if (subscriberIsPatient) {
      mapClaimData(clm_2300);
    } else {
      // 2000C Loop
      Element hl_2000C = findLoopWithSegmentHavingCode("HL", 1, getTransactionElement(), "3");
      hl = findFirstSegment("HL", hl_2000C);
      // The 2000C loop has no HL below it.
      setElementValue(hl, 4, "0");

      // Move the claim loop under 2000C
      move(clm_2300, hl_2000C);

      // Now do the claim data mapping
      mapClaimData(clm_2300);
    }
  }

  /**
   * Detaches the node and appends it as the last child of newParent; insertBefore with a null
   * reference node appends. The node must have a parent, or getParentNode() returns null and this
   * throws.
   */
  private void move(Element toBeMoved, Element newParent) {
    toBeMoved.getParentNode().removeChild(toBeMoved);
    newParent.insertBefore(toBeMoved, null);
  }

  /**
   * Writes the claim-level values and the first service line into the given claim loop, wherever
   * it currently sits.
   */
  private void mapClaimData(Element clm_2300) {
    // CLM segment within CLM-2300 loop
    Element clm = findFirstSegment("CLM", clm_2300);
    setElementValue(clm, 1, "26463774"); // Patient control number
    // Must equal the sum of the line charges. The single service line below charges 200, so the
    // total is 200.
    setElementValue(clm, 2, "200"); // Total claim charge amount
    setSubElementValue(clm, 5, 1, "11"); // Subelement 1
    setSubElementValue(clm, 5, 2, "B"); // Subelement 2
    setSubElementValue(clm, 5, 3, "1"); // Subelement 3
    setElementValue(clm, 6, "Y"); // Yes, provider or supplier signature on file
    setElementValue(clm, 7, "A"); // Assignment or plan participation code
    setElementValue(clm, 8, "Y"); // Benefits assignment certification indicator
    setElementValue(clm, 9, "I"); // Release of information code

    // REF segment within same CLM-2300 loop
    Element ref = findFirstSegment("REF", clm_2300);
    // The qualifier is written here rather than searched for, so the first REF in the claim loop
    // becomes the D9 claim identifier whatever it held before.
    setElementValue(ref, 1, "D9"); // Reference number qualifier
    setElementValue(ref, 2, "17312345600006351"); // Claim identifier

    // HI segment within same CLM-2300 loop
    Element hi = findFirstSegment("HI", clm_2300);
    // Only component 2, the code, is written; component 1 keeps the template value.
    setSubElementValue(hi, 1, 2, "M545"); // Principal diagnosis
    setSubElementValue(hi, 2, 2, "J45909"); // Other diagnosis

    // NM1 segment within NM1-2310A loop
    Element nm1_2310A = findLoopWithSegmentHavingCode("NM1", 1, clm_2300, "DN");
    Element nm1 = findFirstSegment("NM1", nm1_2310A);
    setElementValue(nm1, 3, "(Referring provider last name)"); // Referring provider last name
    setElementValue(nm1, 4, "(Referring provider first name)"); // Referring provider first name
    setElementValue(nm1, 8, "XX"); // Identification code qualifier
    setElementValue(nm1, 9, "4236464757"); // Referring provider identifier

    // NM1 segment within NM1-2310B loop
    Element nm1_2310B = findLoopWithSegmentHavingCode("NM1", 1, clm_2300, "82");
    nm1 = findFirstSegment("NM1", nm1_2310B);
    setElementValue(nm1, 2, "1"); // Entity type qualifier
    setElementValue(nm1, 3, "Slate"); // Rendering provider last name
    setElementValue(nm1, 4, "John");
    setElementValue(nm1, 8, "XX"); // Identification code qualifier
    setElementValue(nm1, 9, "4356789876");

    // PRV segment within same NM1-2310B loop
    Element prv = findFirstSegment("PRV", nm1_2310B);
    setElementValue(prv, 1, "PE"); // Provider code
    setElementValue(prv, 2, "PXC"); // Reference number qualifier
    setElementValue(prv, 3, "1223G0001X"); // Rendering provider specialty code

    // A fresh copy of LX-2400 loop (as a starting point for filling in the first instance)
    Element lx_2400 = cloneLoop("LX-2400", clm_2300);

    // LX segment within the new LX-2400 loop
    Element lx = findFirstSegment("LX", lx_2400);
    // First service line, so its assigned number is 1.
    setElementValue(lx, 1, "1"); // Assigned number

    // SV1 segment within the new LX-2400 loop
    Element sv1 = findFirstSegment("SV1", lx_2400);
    // HC in component 1 qualifies the procedure code J1100 in component 2.
    setSubElementValue(sv1, 1, 1, "HC"); // Product or service ID qualifier
    setSubElementValue(sv1, 1, 2, "J1100"); // Procedure code
    setElementValue(sv1, 2, "200"); // Line item charge amount
    setElementValue(sv1, 3, "UN"); // Unit for measurement is unit
    setElementValue(sv1, 4, "1"); // Service unit count is 1

    // DTP segment within same new LX-2400 loop
    Element dtp = findFirstSegment("DTP", lx_2400);
    setElementValue(dtp, 1, "472"); // Date or time qualifier
    setElementValue(dtp, 2, "D8"); // Date format qualifier
    setElementValue(dtp, 3, "20111008"); // Date time period
  }
}
