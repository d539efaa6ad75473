/*
 * Exercises three validators: Validate837v5010 on a fixed 837, Validator against models built in
 * code or from an XSD resource, and IntegratedValidator's annotated XML. The static helpers
 * validate, annotate and invoicModel are package-level because AnnotatedValidationTest calls
 * validate and annotate too. validate returns the report and the acknowledgment as a two-element
 * array. The final test checks STree path strings.
 */
package com.melvador.edireader.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvador.edireader.EDIStandard;
import com.melvador.edireader.model.CodeList;
import com.melvador.edireader.model.CompositeElementInSegment;
import com.melvador.edireader.model.EdiModel;
import com.melvador.edireader.model.ElementInSegment;
import com.melvador.edireader.model.GroupNode;
import com.melvador.edireader.model.SegmentInGroup;
import com.melvador.edireader.model.SegmentNode;
import com.melvador.edireader.validator.builder.STree;
import com.melvador.edireader.validator.hippa.Validate837v5010;
import com.melvador.edireader.x12xsd.ModelBuilderFromX12Xsd;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

/**
 * Validation against a model: the report, the compliance errors and the 997 or CONTRL naming them.
 */
class ValidatorJobsTest {

    /**
     * The claim has no line breaks and passes clean, and SE*20 counts the twenty segments from ST
     * through SE.
     */
    static final String CLEAN_837 = "ISA*00*          *00*          *ZZ*SUBMITTER      *ZZ*RECEIVER       *240101*1200*^*00501*000000001*0*T*:~"
            + "GS*HC*SUBMITTER*RECEIVER*20240101*1200*1*X*005010X222A1~ST*837*0001*005010X222A1~"
            + "BHT*0019*00*0123*20240101*1200*CH~NM1*41*2*SUBMITTER CLINIC*****46*12345~PER*IC*JANE DOE*TE*5551234567~"
            + "NM1*40*2*PAYER RECEIVER*****46*67890~HL*1**20*1~NM1*85*2*BILLING PROVIDER*****XX*1234567893~"
            + "N3*123 MAIN ST~N4*ANYTOWN*CA*90001~REF*EI*123456789~HL*2*1*22*0~SBR*P*18*******CI~"
            + "NM1*IL*1*DOE*JOHN****MI*XYZ123~NM1*PR*2*INSURER*****PI*99999~CLM*PATIENT1*100***11:B:1*Y*A*Y*Y~"
            + "HI*ABK:J189~LX*1~SV1*HC:99213*100*UN*1***1~DTP*472*D8*20240101~SE*20*0001~GE*1*1~IEA*1*000000001~";

    @Test
    void clean837GivesNoErrorAndAcceptingAck() {
        StringWriter report = new StringWriter();
        StringWriter ack = new StringWriter();
        // validate writes the report and the 997 to the two writers and returns the errors it
        // found.
        List<ComplianceError> errors = new Validate837v5010().validate(new StringReader(CLEAN_837), report, ack);

        assertEquals(0, errors.size(), report.toString());
        assertTrue(report.toString().contains("No errors detected"));
        assertTrue(ack.toString().contains("AK5*A~"), ack.toString());
    }

    @Test
    void missingSegmentBadCodeAndLongElementAreReportedAndAcknowledged() {
        // Removing REF drops one segment, so SE01 falls from 20 to 19 and no envelope error is
        // added. CLM06 becomes X, an invalid code, and BHT03 grows to 60 characters, too long.
        String broken = CLEAN_837.replace("REF*EI*123456789~", "")
                .replace("*11:B:1*Y*", "*11:B:1*X*")
                .replace("BHT*0019*00*0123*", "BHT*0019*00*" + "1234567890".repeat(6) + "*")
                .replace("SE*20*", "SE*19*");
        StringWriter report = new StringWriter();
        StringWriter ack = new StringWriter();
        List<ComplianceError> errors = new Validate837v5010().validate(new StringReader(broken), report, ack);

        // Errors come back in segment order: BHT's length error, then the missing REF, then CLM's
        // code.
        assertEquals("[ElementValueLength, RequiredSegment, ElementCodeMatch]",
                errors.stream().map(e -> e.getClass().getSimpleName()).collect(Collectors.toList()).toString());
        assertTrue(report.toString().contains("*** Segment REF at position 9 in transaction 1 within functional group 1. Required segment REF is missing"));
        assertTrue(report.toString().contains("3 errors detected"));
        String a = ack.toString();
        // After the removal CLM is at position 14. AK304 code 3 marks the missing REF, and AK403
        // codes 5 and 7 mark a value too long and an invalid code.
        assertTrue(a.contains("AK3*BHT*2**8~AK4*3*127*5*" + "1234567890".repeat(6) + "~AK3*REF*9**3~AK3*CLM*14**8~AK4*6*1073*7*X~AK5*R~AK9*R*"), a);
    }

    @Test
    void groupTypeNotMatchingTheTransactionIsReportedOnce() {
        StringWriter report = new StringWriter();
        List<ComplianceError> errors = new Validate837v5010().validate(
                new StringReader(CLEAN_837.replace("GS*HC*", "GS*PO*")), report, new StringWriter());

        assertEquals(1, errors.size(), report.toString());
        // A GS01 of PO against an 837 gives exactly one error naming the expected HC.
        assertTrue(errors.get(0).toString().contains("the GS-01 type code should be HC instead of PO"), report.toString());
    }

    @Test
    void edifactMessageGivesContrlWithElementAndLoopErrors() {
        EdiModel model = new EdiModel();
        model.setStandard(EDIStandard.EDIFACT);
        model.setDocumentType("INVOIC");
        GroupNode top = model.createGroupNode("top", "top");
        GroupNode linGroup = model.createGroupNode("LIN-Group", "LIN-group");
        // A limit of one lets the second LIN in the message break the loop's repeat rule.
        linGroup.setMaxOccurrences(1);
        SegmentNode bgm = model.createSegmentNode("BGM");
        top.add(new SegmentInGroup(bgm, "1"));
        ElementInSegment bgm01 = bgm.createElement("BGM-01", "1001", true);
        // The code list shares the identifier 1001 given to BGM-01, and holding only 380 makes
        // BGM+999 invalid.
        CodeList codes = model.createCodeList("1001");
        codes.addCode("380", "Commercial invoice");
        SegmentNode lin = model.createSegmentNode("LIN");
        linGroup.add(new SegmentInGroup(lin, "1"));
        top.add(linGroup);
        lin.createElement("LIN-01", "1082", true);

        String[] out = validate(model,
                "UNA:+.? 'UNB+UNOA:2+SENDER+RECEIVER+040714:1003+1'UNH+1+INVOIC:D:96A:UN'BGM+999'LIN+1'LIN+2'UNT+5+1'UNZ+1+1'");

        String contrl = out[1];
        assertTrue(contrl.contains("UNH+1+CONTRL"), out[0]);
        // BGM01 is not in its code list; the second LIN repeats a loop allowed once
        assertTrue(contrl.contains("UCS+1'UCD+12+1'UCS+3'UNT"), contrl);
    }

    /** BGM-01 takes code 380; BGM-02 is a composite whose second sub-element is required. */
    static EdiModel invoicModel() {
        EdiModel model = new EdiModel();
        model.setStandard(EDIStandard.EDIFACT);
        model.setDocumentType("INVOIC");
        SegmentNode bgm = model.createSegmentNode("BGM");
        model.createGroupNode("top", "top").add(new SegmentInGroup(bgm, "1"));
        bgm.createElement("BGM-01", "1001", true);
        model.createCodeList("1001").addCode("380", "Commercial invoice");
        // BGM-2 is a composite, so a message with only its first component, such as BGM+999+A, is
        // missing the required BGM-2-2.
        CompositeElementInSegment c002 = bgm.createComposite("BGM", 2, "C002");
        c002.createCompositeElement("BGM-2", 1);
        c002.createCompositeElement("BGM-2", 2).setRequired(true);
        return model;
    }

    /**
     * @return the report and the acknowledgment of validating the EDI against the model
     */
    static String[] validate(EdiModel model, String edi) {
        Validator validator = new Validator();
        validator.setEdiModel(model);
        validator.setEdiSource(new InputSource(new StringReader(edi)));
        StringWriter report = new StringWriter();
        StringWriter ack = new StringWriter();
        // On Validator the report goes to setReport and the acknowledgment to setOutput, unlike
        // EdiValidator above.
        validator.setReport(report);
        validator.setOutput(ack);
        validator.run();
        return new String[]{report.toString(), ack.toString()};
    }

    /**
     * @return the annotated XML of the EDI validated against the model
     */
    static String annotate(EdiModel model, String edi) {
        IntegratedValidator validator = new IntegratedValidator();
        validator.setModel(model);
        StringWriter xml = new StringWriter();
        validator.setXmlOutput(xml);
        // Only the XML writer is set; the annotated tree goes there and nothing else is returned.
        validator.validate(new StringReader(edi));
        return xml.toString();
    }

    @Test
    void contrlOfSyntaxVersion4HasEachElementOnce() {
        // Syntax version 4 (UNOC:4) with * in the fifth UNA position. BGM+999+A gives both a code
        // error and a missing BGM-2-2.
        String contrl = validate(invoicModel(),
                "UNA:+.?*'UNB+UNOC:4+SENDER:14+RECEIVER:14+040714:1003+1'UNH+1+INVOIC:D:96A:UN'BGM+999+A'UNT+3+1'UNZ+1+1'")[1];
        assertTrue(contrl.contains("'UCI+1+SENDER:14+RECEIVER:14+7'UCM+1+INVOIC:D:96A:UN+4'"), contrl);
        assertTrue(contrl.contains("'UCD+13+2:2'"), contrl);
    }

    @Test
    void unqualifiedSenderGetsContrlAndNoX12EnvelopeErrors() {
        String[] out = validate(invoicModel(),
                "UNA:+.? 'UNB+UNOA:2+SENDER+RECEIVER+040714:1003+1'UNH+1+INVOIC:D:96A:UN'BGM+380+A'UNT+3+1'UNZ+1+1'");

        assertTrue(out[0].contains("1 error detected"), out[0]);
        // BGM+380 is valid, so the only UCS is the missing BGM-2-2. The unqualified SENDER and
        // RECEIVER are echoed as given, with no X12 envelope errors.
        assertTrue(out[1].contains("'UCI+1+SENDER+RECEIVER+7'UCM+1+INVOIC:D:96A:UN+4'UCS+1'UCD+13+2:2'UNT"), out[1]);
    }

    @Test
    void annotatedXmlPlacesSubElementErrorAfterAPlainElement() {
        String xml = annotate(invoicModel(),
                "UNA:+.? 'UNB+UNOA:2+SENDER+RECEIVER+040714:1003+1'UNH+1+INVOIC:D:96A:UN'BGM+999+A'UNT+3+1'UNZ+1+1'");

        // The error for the missing second sub-element follows the plain value A and carries
        // subElementPosition 2.
        assertTrue(xml.contains("dictionaryId=\"C002\">A</element><complianceError elementPosition=\"2\" groupPosition=\"1\" "
                + "segmentPosition=\"1\" subElementPosition=\"2\" transactionPosition=\"1\"><message>Required data element BGM-2-2 is missing."), xml);
    }

    @Test
    void elementWithoutDataTypeInTheSchemaIsCheckedForLengthOnly() throws Exception {
        // Stripping dataType from the element-127 entries leaves them with lengths only, and the
        // clean claim must still pass.
        String xsd = new String(getClass().getResourceAsStream("/837-Q1A1.xsd").readAllBytes(), "UTF-8")
                .replace("elementNumber=\"127\" dataType=\"AN\"", "elementNumber=\"127\"");
        String report = validate(new ModelBuilderFromX12Xsd().build(new ByteArrayInputStream(xsd.getBytes("UTF-8"))), CLEAN_837)[0];

        assertTrue(report.contains("No errors detected"), report);
    }

    @Test
    void pathOfTheTreeTopIsEmpty() {
        STree tree = new STree();
        assertEquals("/ediroot/interchange", tree.createRoot("ediroot").addEmptyLeaf("interchange").getPath());
        // The node holding the root has an empty path, so child paths begin with /ediroot.
        assertEquals("", tree.getTreeNodeContainingRoot().getPath());
    }
}
