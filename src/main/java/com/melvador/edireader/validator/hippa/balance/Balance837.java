/*
 * Checks the money balance of each claim in 837 transactions and prints a readable trace to
 * standard output. run parses the EDI into a DOM and walks interchange, group, 837 transaction,
 * HL-2000 loop and CLM-2300 claim, handing each claim to verifyClaim. verifyClaim calls
 * verifyLineItem for each LX-2400 line and then compares totals. The fields svd02sum,
 * adjustmentAmount and typeOf837 carry state between these calls, so the methods depend on this
 * call order. Code values are shown with descriptions from the element and code dictionaries.
 */
package com.melvador.edireader.validator.hippa.balance;

import com.melvador.edireader.dictionary.DictionaryEntry;
import com.melvador.edireader.dictionary.element.ElementCodeDictionary;
import com.melvador.edireader.dictionary.element.ElementDictionary;
import com.melvador.edireader.plugin.PluginControllerFactoryInterface;
import com.melvador.edireader.plugin.PluginControllerFactory_ClasspathESD;
import com.melvador.edireader.util.FixedLength;
import com.melvador.edireader.util.dom.DocumentUtil;
import com.melvador.edireader.util.dom.EdiDom;

import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class Balance837 implements Runnable
{
    private final Reader inputReader;
    private final Writer outputWriter;
    private final ElementDictionary elementDictionary = new ElementDictionary();
    private final ElementCodeDictionary codeDictionary = new ElementCodeDictionary();

    /**
     * Per-claim totals. verifyClaim zeroes both, verifyLineItem adds SVD02 amounts into svd02sum,
     * and extractInfoFromSBR adds CAS amounts into adjustmentAmount. Only verifyClaim reads them
     * afterwards.
     */
    private BigDecimal svd02sum;
    private BigDecimal adjustmentAmount;
    /**
     * Set once per transaction in run, before any of its claims is verified, and verifyClaim reads
     * it to choose the service segment.
     */
    private TypeOf837 typeOf837;

    public Balance837(Reader inputReader, Writer outputWriter)
    {
        this.inputReader = inputReader;
        this.outputWriter = outputWriter;
    }

    @Override
    public void run()
    {
        Document doc;
        try {
            PluginControllerFactoryInterface pluginControllerFactory = new PluginControllerFactory_ClasspathESD();
            DocumentUtil documentUtil = DocumentUtil.getInstance();

            // Any parse failure becomes a RuntimeException, and run ends before any output is
            // printed.
            doc = documentUtil.buildDocumentFromEdi(new InputSource(inputReader), pluginControllerFactory);
        } catch (Exception e) {
            throw new RuntimeException("Unable to parse EDI input", e);
        }

        Element interchange = DocumentUtil.position(doc.getDocumentElement(), new String[]{"interchange"});
        List<Element> groups = DocumentUtil.getChildren(interchange, "group");
        for (Element group : groups) {
            // Only transactions whose DocType attribute is 837 are balanced, and any others in the
            // group are skipped.
            List<Element> transactions = DocumentUtil.getChildrenHavingAttribute(group, "transaction", "DocType", "837");
            for (Element transaction : transactions) {
                String control = transaction.getAttribute("Control");
                String version = transaction.getAttribute("Version");
                // Matches on the version prefix, so for example 005010X222A1 gives PROFESSIONAL
                // and an unrecognised version gives UNKNOWN.
                typeOf837 = TypeOf837.fromVersion(version);
                System.out.println();
                System.out.println("837 version " + version + " (" + typeOf837.toString() + ") with ST control number " + control);

                List<Element> hlLoops = DocumentUtil.getChildrenHavingAttribute(transaction, "loop", "Id", "HL-2000");
                // A transaction without HL-2000 loops stops the whole run with an exception
                // instead of being skipped.
                if (hlLoops.size() == 0) throw new RuntimeException("Unable to establish HL loops. ESD problem?");
                for (Element hlLoop : hlLoops) {
                    // The subscriber's SBR details are printed before the claims of this HL loop.
                    extractInfoFromSBR(hlLoop, "Subscriber");
                    List<Element> claimLoops = DocumentUtil.getChildrenHavingAttribute(hlLoop, "loop", "Id", "CLM-2300");
                    for (Element claim : claimLoops) {
                        verifyClaim(claim);
                    }
                }
            }
        }
    }

    private void verifyClaim(Element claimLoop)
    {

        // CLM must occur exactly once in the claim loop, otherwise an exception is thrown and run
        // stops.
        Element clmSegment = findMandatorySingleSegmentInLoop(claimLoop, "CLM");
        String claimReference = EdiDom.valueOfElement(EdiDom.findChildWithId(clmSegment, "CLM01"));
        System.out.println();
        System.out.println("Verifying balance of claim " + claimReference);

        BigDecimal totalClaimAmount = parseAmount(clmSegment, "CLM02");
        System.out.println();
        System.out.println("Total claim amount     $" + totalClaimAmount);

        // Starts at zero but becomes null when an AMT*D segment has no AMT02. The COB check below
        // then runs and reports the mismatch.
        BigDecimal amountPaidByPrimaryPayer = new BigDecimal(0);
        BigDecimal sumOfLineItemCharges = new BigDecimal(0);
        svd02sum = new BigDecimal(0);
        adjustmentAmount = new BigDecimal(0);

        // Claim-level AMT segments are only printed and take no part in either balance.
        List<Element> amtSegments = DocumentUtil.getChildrenHavingAttribute(claimLoop, "segment", "Id", "AMT");
        for (Element amtSegment : amtSegments) {
            BigDecimal otherAmount = parseAmount(amtSegment, "AMT02");
            System.out.println("Other amount           $" + otherAmount + "  " + annotate(amtSegment, "AMT01"));
        }

        // When several SBR-2320 loops carry AMT*D, the last one read wins, and AMT*EAF amounts are
        // only printed.
        List<Element> sbrLoops = DocumentUtil.getChildrenHavingAttribute(claimLoop, "loop", "Id", "SBR-2320");
        for (Element sbrLoop : sbrLoops) {
            extractInfoFromSBR(sbrLoop, "Other subscriber");
            List<Element> amtSegmentsInLoop = DocumentUtil.getChildrenHavingAttribute(sbrLoop, "segment", "Id", "AMT");
            for (Element amtSegment : amtSegmentsInLoop) {
                String amt01 = EdiDom.valueOfElement(EdiDom.findChildWithId(amtSegment, "AMT01"));
                if ("D".equals(amt01)) {
                    amountPaidByPrimaryPayer = parseAmount(amtSegment, "AMT02");
                    System.out.println("COB Payer Paid (AMT*D): $" + amountPaidByPrimaryPayer);
                } else if ("EAF".equals(amt01)) {
                    BigDecimal amountOwed = parseAmount(amtSegment, "AMT02");
                    System.out.println("Owed (AMT*EAF):         $" + amountOwed);
                }
            }
        }

        System.out.println();
        System.out.println("Line Items (LX)");
        List<Element> lxLoops = DocumentUtil.getChildrenHavingAttribute(claimLoop, "loop", "Id", "LX-2400");
        for (Element lineItem : lxLoops) {
            Element lxSegment = findMandatorySingleSegmentInLoop(lineItem, "LX");
            // The segment and element come from typeOf837, for example SV1 and SV102 for
            // professional claims. Each line must hold exactly one such segment, or an exception
            // is thrown.
            Element svn = findMandatorySingleSegmentInLoop(lineItem, typeOf837.getSvSegmentName());

            BigDecimal lineItemCharge = parseAmount(svn, typeOf837.getLineItemChargeElement());
            String lineItemNumber = EdiDom.valueOfElement(EdiDom.findChildWithId(lxSegment, "LX01"));
            System.out.println("  Line item " + lineItemNumber + ": $" + lineItemCharge);
            // A line with no charge value adds nothing to the sum but is still passed on, and if
            // it has detail its balance then reports an error.
            if (lineItemCharge != null) sumOfLineItemCharges = sumOfLineItemCharges.add(lineItemCharge);

            // Must run inside the claim loop, before the COB check, because it adds into svd02sum.
            verifyLineItem(lineItem, lineItemCharge);
        }

        System.out.println();
        System.out.println("Balance total claim amount (CLM02) with line item charges (SV102, SV202)");
        // compare numerically so that differing scales (100 vs 100.00) still balance
        if (totalClaimAmount != null && sumOfLineItemCharges.compareTo(totalClaimAmount) == 0) {
            System.out.println("  verified");
        } else {
            System.out.println("  ERROR: The sum of the charge amounts for the line items is $" + sumOfLineItemCharges);
            System.out.println("         This does not match the total claim amount $" + totalClaimAmount);
        }

        // intValue() truncates toward zero, so totals under 1, for example 0.75, count as zero
        // here; the COB check runs only if one total reaches at least 1 or AMT*D lacks its amount.
        if (svd02sum.intValue() > 0 || adjustmentAmount.intValue() > 0 || amountPaidByPrimaryPayer == null || amountPaidByPrimaryPayer.intValue() > 0) {
            System.out.println("Balance coordination of benefits");

            // For example, SVD02 totals of 100.00 and claim-level CAS of 20.00 give 80.00, which
            // must compare equal to AMT*D, with scale ignored.
            BigDecimal expectedAmount = svd02sum.subtract(adjustmentAmount);

            if (amountPaidByPrimaryPayer != null && expectedAmount.compareTo(amountPaidByPrimaryPayer) == 0) {
                System.out.println("  verified");
            } else {
                System.out.println("  ERROR: The sum of the COB payer paid amounts for the line items (SVD02) is $" + svd02sum);
                System.out.println("         Subtracting the claim-level adjustments (CAS03, CAS06, ...) of $" + adjustmentAmount + " gives $" + expectedAmount);
                System.out.println("         This does not match the amount paid by the primary payer (AMT*D) $" + amountPaidByPrimaryPayer);
            }
        }
    }

    /**
     * Balances one line: the SVD02 paid amounts plus every CAS adjustment amount in its SVD-2430
     * loops must equal the line charge. Nothing is printed for a line that has neither kind of
     * amount.
     */
    private void verifyLineItem(Element lineItem, BigDecimal lineItemCharge)
    {
        BigDecimal sum = new BigDecimal(0);
        boolean hasDetail = false;
        List<Element> svdLoops = DocumentUtil.getChildrenHavingAttribute(lineItem, "loop", "Id", "SVD-2430");
        for (Element svdLoop : svdLoops) {
            List<Element> adjudication = DocumentUtil.getChildrenHavingAttribute(svdLoop, "segment", "Id", "SVD");
            if (adjudication.size() > 0) {
                System.out.println("    adjudication:");
            }
            for (Element svdSegment : adjudication) {
                BigDecimal amount = parseAmount(svdSegment, "SVD02");
                // An SVD segment without SVD02 is skipped completely and does not set hasDetail.
                if (amount == null) continue;
                // Each paid amount goes into both the claim-wide svd02sum and this line's own sum.
                svd02sum = svd02sum.add(amount);

                hasDetail = true;
                System.out.println("      $" + amount + "  paid by primary payer");
                sum = sum.add(amount);
            }

            List<Element> adjustments = DocumentUtil.getChildrenHavingAttribute(svdLoop, "segment", "Id", "CAS");
            if (adjustments.size() > 0) {
                System.out.println("    adjustments in CAS segments:");
            }
            for (Element casSegment : adjustments) {
                String annotatedCAS01 = annotate(casSegment, "CAS01");
                // A CAS segment holds up to six reason, amount and quantity triples. i takes the
                // values 2, 5, 8, 11, 14 and 17 as the reason element, with i+1 as its amount, so
                // i=2 reads CAS02 and CAS03 and i=17 reads CAS17 and CAS18.
                for (int i = 2; i <= 17; i += 3) {
                    BigDecimal casAdjustmentAmount = parseAmount(casSegment, "CAS" + FixedLength.leadingZeros(String.valueOf(i + 1), 2));
                    // The first missing amount ends the scan of this segment, so triples after a
                    // gap are never read.
                    if (casAdjustmentAmount == null) break;
                    String cas02etc = EdiDom.valueOfElement(EdiDom.findChildWithId(casSegment, "CAS" + FixedLength.leadingZeros(String.valueOf(i), 2)));
                    String cas02etcAnnotated = annotate(casSegment, "CAS" + FixedLength.leadingZeros(String.valueOf(i), 2));
                    System.out.println("      $" + casAdjustmentAmount + "  " + annotatedCAS01 + "  " + cas02etcAnnotated);
                    sum = sum.add(casAdjustmentAmount);
                    hasDetail = true;
                }
            }
        }

        if (hasDetail) {
            if (lineItemCharge != null && sum.compareTo(lineItemCharge) == 0) {
                System.out.println("    verified balance within line-item");
            } else {
                System.out.println("    ERROR: The sum of the paid and adjustment amounts for the line item is $" + sum);
                System.out.println("           This does not match the line item charge $" + lineItemCharge);
            }
        }
    }

    /**
     * Prints SBR01, SBR02 and SBR09 only when the loop holds exactly one SBR segment. Then,
     * whether or not SBR was found, it adds the loop's CAS amounts into adjustmentAmount.
     */
    private void extractInfoFromSBR(Element loop, String labelPrefix)
    {
        Element sbrSegment = findOptionalSingleSegmentInLoop(loop, "SBR");
        if (sbrSegment != null) {
            String id = loop.getAttribute("Id");
            System.out.println();
            System.out.println(labelPrefix + " information from SBR in " + id + ":");
            String payerResponsibility = annotate(sbrSegment, "SBR01");
            String relationshipToInsured = annotate(sbrSegment, "SBR02");
            String planType = annotate(sbrSegment, "SBR09");
            if (FixedLength.isPresent(payerResponsibility)) System.out.println("  Payer responsibility: " + payerResponsibility);
            if (FixedLength.isPresent(relationshipToInsured)) System.out.println("  Relationship to insured: " + relationshipToInsured);
            if (FixedLength.isPresent(planType)) System.out.println("  Plan type: " + planType);
            System.out.println();
        }

        List<Element> adjustments = DocumentUtil.getChildrenHavingAttribute(loop, "segment", "Id", "CAS");
        if (adjustments.size() > 0) {
            System.out.println("Claim-level adjustments from CAS segments in SBR-2320:");
        }
        for (Element casSegment : adjustments) {
            String cas01 = EdiDom.valueOfElement(EdiDom.findChildWithId(casSegment, "CAS01"));
            // The same six-triple walk as in verifyLineItem, but only the amounts are used, each
            // one added to the claim-level adjustmentAmount.
            for (int i = 2; i <= 17; i += 3) {
                BigDecimal casAdjustmentAmount = parseAmount(casSegment, "CAS" + FixedLength.leadingZeros(String.valueOf(i + 1), 2));
                if (casAdjustmentAmount == null) break;
                adjustmentAmount = adjustmentAmount.add(casAdjustmentAmount);
                System.out.println("  " + annotate(casSegment, "CAS01") + "  $" + casAdjustmentAmount);
            }
        }
    }

    /**
     * Returns an empty string when the element is absent and the bare code when there is no
     * dictionary entry or description. Otherwise it returns the form "description (code)".
     */
    private String annotate(Element segment, String elementName)
    {
        String code = EdiDom.valueOfElement(EdiDom.findChildWithId(segment, elementName));
        if (code == null) return "";
        DictionaryEntry elementDictionaryEntry = elementDictionary.getEntry(elementName);
        if (elementDictionaryEntry == null) return code;
        String description = codeDictionary.lookupDescription(elementDictionaryEntry, code);
        if (description == null) return code;
        return description + " (" + code + ")";
    }

    private Element findMandatorySingleSegmentInLoop(Element loop, String segmentName)
    {
        return findSingleSegmentInLoop(loop, segmentName, true);
    }

    private Element findOptionalSingleSegmentInLoop(Element loop, String segmentName)
    {
        return findSingleSegmentInLoop(loop, segmentName, false);
    }

    /**
     * Exactly one matching segment is expected. Zero or several throw when mandatory and return
     * null otherwise.
     */
    private Element findSingleSegmentInLoop(Element loop, String segmentName, boolean mandatory)
    {
        List<Element> segments = DocumentUtil.getChildrenHavingAttribute(loop, "segment", "Id", segmentName);

        if (segments.size() != 1) {
            if (mandatory) {
                throw new RuntimeException("This loop appears to have " + segments.size() + " " + segmentName + " segments instead of a single one as expected");
            } else {
                return null;
            }
        }
        return segments.get(0);
    }

    /**
     * An absent element gives null, which callers treat as no amount. Text that BigDecimal
     * rejects, such as "12,50", throws with the element name in the message.
     */
    private BigDecimal parseAmount(Element segment, String elementName)
    {
        String amountAsString = EdiDom.valueOfElement(EdiDom.findChildWithId(segment, elementName));
        if (amountAsString == null) return null;
        try {
            return new BigDecimal(amountAsString);
        } catch (NumberFormatException e) {
            throw new RuntimeException("Invalid amount " + amountAsString + " in " + elementName);
        }
    }

}
