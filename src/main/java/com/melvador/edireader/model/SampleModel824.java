/*
 * Builds, in code, a model for the ANSI 824 transaction at version 002040. The top group holds ST
 * and BGN placements, followed by three groups. Two N1 groups both wrap one shared N1 segment
 * definition. A required OTI group, allowed up to three occurrences, holds OTI, REF and DTM. Code
 * lists are registered by element id, one of them under a qualified context key, and each getModel
 * call runs populate again on the same model.
 */
package com.melvador.edireader.model;

import com.melvador.edireader.EDIStandard;

/**
 * Produces an instance of an EdiModel as an example of programmatic
 * creation of an EDI object model that can be consumed by the EDIReader.
 */
public class SampleModel824 {

    private final EdiModel model = new EdiModel();

    public EdiModel getModel() {
        populate();
        return model;
    }

    private CompositeElementInSegment ediCompositeElementInSegment;
    private Element elementType;

    private void populate() {
        model.setStandard(EDIStandard.ANSI);
        model.setDocumentType("824");
        model.setVersion("002040");

        GroupNode topGroup = model.createGroupNode("top", "top");
        // Names and ids differ only in case; "N1-GroupA" and "N1-GroupB" meet isVariant's length
        // and uppercase-last-letter tests, while "OTI-Group" does not.
        GroupNode n1GroupA = model.createGroupNode("N1-GroupA", "N1-groupA");
        GroupNode n1GroupB = model.createGroupNode("N1-GroupB", "N1-groupB");
        GroupNode otiGroup = model.createGroupNode("OTI-Group", "OTI-group");
        otiGroup.setMaxOccurrences(3);
        otiGroup.setRequired(true);

        n1GroupA.setMaxOccurrences(4);
        n1GroupA.setMaxOccurrences(5);  // Group A can occur at most 5 times.

        SegmentNode ediSegment = model.createSegmentNode("ST");
        // minimumUse "1" makes the placement required, and a maximum of 1 makes isRepeatable
        // return false.
        SegmentInGroup segmentInGroup = new SegmentInGroup(ediSegment, "1");  // Mandatory
        segmentInGroup.setMaxOccurrences(1);
        topGroup.add(segmentInGroup);

        ediSegment.setDescription("Segment ST");
        // Elements are appended in call order, and that order fixes each one's position within the
        // segment.
        ElementInSegment ediElement = ediSegment.createElement("ST-01", "143", true);
        ediElement = ediSegment.createElement("ST-02", "329", true);
        ediElement = ediSegment.createElement("ST-03", "1705", false);

        ediSegment = model.createSegmentNode("BGN");
        segmentInGroup = new SegmentInGroup(ediSegment, "1");
        segmentInGroup.setMaxOccurrences(1);
        topGroup.add(segmentInGroup);

        ediSegment.setDescription("Segment BGN");
        ediElement = ediSegment.createElement("BGN-01", "353", true);
        // BGN-01 is an ID element of exactly two characters; BGN-03 below is a date of six to
        // eight.
        ediElement.setMinimumLength(2);
        ediElement.setMaximumLength(2);
        ediElement.setDataType(DataType.ID);
        ediElement.setDescription("First element in BGN");
        ediElement = ediSegment.createElement("BGN-02", "127", true);
        ediElement.setDescription("Second element in BGN");
        ediElement = ediSegment.createElement("BGN-03", "373", true);
        ediElement.setDescription("Third element in BGN");
        ediElement.setMinimumLength(6);
        ediElement.setMaximumLength(8);
        ediElement.setDataType(DataType.DT);
        ediElement = ediSegment.createElement("BGN-04", "337", false);
        ediElement.setDescription("Fourth element in BGN");

        ediSegment = model.createSegmentNode("N1");
        // One SegmentNode is wrapped in two separate placements, so both groups share N1's
        // elements while each placement keeps its own settings. Both are required through the null
        // minimumUse, and each keeps a maximum of 0, which isRepeatable treats as repeatable.
        n1GroupA.add(new SegmentInGroup(ediSegment, null));
        n1GroupB.add(new SegmentInGroup(ediSegment, null));
        topGroup.add(n1GroupA);
        topGroup.add(n1GroupB);

        ediSegment.setDescription("Segment N1");
        // These elements are added after N1 was placed in both groups, and both placements still
        // see them because each holds the same segment object.
        ediElement = ediSegment.createElement("N1-01", "98", true);
        ediElement.setDataType(DataType.ID);
        ediElement.setDescription("First element in N1");

        // Mark an element as NOT USED.
        // Differs from an optional element in that it is neither required nor allowed
        ediElement = ediSegment.createElement("N1-02", "93", false);
        ediElement.setNotUsed(true);
        ediElement.setDescription("Second element in N1");

        ediElement = ediSegment.createElement("N1-03", "66", true);
        ediElement.setDescription("Third element in N1");
        ediElement = ediSegment.createElement("N1-04", "67", false);   // not required
        ediElement.setDescription("Fourth element in N1");

        ediSegment = model.createSegmentNode("OTI");
        // OTI is otiGroup's first child, so otiGroup.allowsSegment("OTI", false) is false, while
        // REF or DTM would be accepted.
        otiGroup.add(new SegmentInGroup(ediSegment, null));

        // Children keep insertion order, so the top group's sequence is ST, BGN, N1-GroupA,
        // N1-GroupB, OTI-Group.
        topGroup.add(otiGroup);
        ediSegment.setDescription("Segment OTI");
        // OTI declares seventeen elements, and only the first three are required.
        ediElement = ediSegment.createElement("OTI-01", "110", true);
        ediElement.setDescription("First element in OTI");
        ediElement = ediSegment.createElement("OTI-02", "128", true);
        ediElement.setDescription("Second element in OTI");
        ediElement = ediSegment.createElement("OTI-03", "127", true);
        ediElement.setDescription("... element in OTI");
        ediElement = ediSegment.createElement("OTI-04", "142", false);
        ediElement.setDescription("... element in OTI");
        ediElement = ediSegment.createElement("OTI-05", "124", false);
        ediElement.setDescription("... element in OTI");
        ediElement = ediSegment.createElement("OTI-06", "373", false);
        ediElement.setDescription("... element in OTI");
        ediElement = ediSegment.createElement("OTI-07", "337", false);
        ediElement.setDescription("... element in OTI");
        ediElement = ediSegment.createElement("OTI-08", "28", false);
        ediElement.setDescription("... element in OTI");
        ediElement.setDescription("Eighth element in OTI");
        ediElement = ediSegment.createElement("OTI-09", "329", false);
        ediElement.setDescription("... element in OTI");
        ediElement = ediSegment.createElement("OTI-10", "143", false);
        ediElement.setDescription("... element in OTI");
        ediElement = ediSegment.createElement("OTI-11", "480", false);
        ediElement.setDescription("... element in OTI");
        ediElement = ediSegment.createElement("OTI-12", "353", false);
        ediElement.setDescription("... element in OTI");
        ediElement = ediSegment.createElement("OTI-13", "640", false);
        ediElement.setDescription("... element in OTI");
        ediElement = ediSegment.createElement("OTI-14", "346", false);
        ediElement.setDescription("... element in OTI");
        ediElement = ediSegment.createElement("OTI-15", "306", false);
        ediElement.setDescription("... element in OTI");
        ediElement = ediSegment.createElement("OTI-16", "305", false);
        ediElement.setDescription("... element in OTI");
        ediElement = ediSegment.createElement("OTI-17", "641", false);
        ediElement.setDescription("... element in OTI");

        ediSegment = model.createSegmentNode("REF");
        // REF is required through minimumUse "1".
        otiGroup.add(new SegmentInGroup(ediSegment, "1"));

        ediSegment.setDescription("Segment REF");
        ediElement = ediSegment.createElement("REF-01", "128", true);
        ediElement.setDescription("First element in REF");
        ediElement = ediSegment.createElement("REF-02", "127", true);
        ediElement.setDescription("Second element in REF");
        ediElement = ediSegment.createElement("REF-03", "352", false);
        ediElement.setDescription("Third element in REF");

        ediSegment = model.createSegmentNode("DTM");
        // DTM gets a null minimumUse, which SegmentInGroup also treats as required.
        otiGroup.add(new SegmentInGroup(ediSegment, null));
        ediSegment.setDescription("Segment DTM");
        ediElement = ediSegment.createElement("DTM-01", "374", true);
        ediElement.setDescription("First element in DTM");
        ediElement = ediSegment.createElement("DTM-02", "373", true);
        ediElement.setDescription("Second element in DTM");
        ediElement = ediSegment.createElement("DTM-03", "337", false);
        ediElement.setDescription("Third element in DTM");
        ediElement = ediSegment.createElement("DTM-04", "623", false);
        ediElement.setDescription("Fourth element in DTM");

        // Keyed by element id 353, which BGN-01 and OTI-12 both use.
        CodeList codeList = model.createCodeList("353");
        codeList.setDescription("Code list for 353");
        codeList.addCode("00", "Original");
        codeList.addCode("41", "Corrected and Verified ");

        // Demonstrate a context-specific code list
        codeList = model.createCodeList("top.BGN-1.353");    // association of element to coded list is "context specific"
        codeList.setDescription("Code list for 353");
        codeList.addCode("00", "Original");
        codeList.addCode("41", "Corrected and Verified ");
        codeList.addCode("44", "Rejection");

        // Keyed by element id 98, the id of N1-01; no description is set.
        codeList = model.createCodeList("98");
        codeList.addCode("01", "(code 01)");
        codeList.addCode("02", "(code 02)");
    }

    public static void main(String[] args) {
        // Populates the model and prints it with the model's display method.
        new SampleModel824().getModel().display();
    }
}
