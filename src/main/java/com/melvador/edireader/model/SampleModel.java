/*
 * Builds a small ANSI model in code for document type 123, version 004030. A top group holds ST
 * and S1, followed by a nested G1 loop that holds S2, which carries a composite, and S3. Three
 * element definitions and a code list complete the model. The segment and element fields are
 * scratch holders reused from step to step. Each getModel call runs populate again on the same
 * model instance.
 */
package com.melvador.edireader.model;

import com.melvador.edireader.EDIStandard;

/**
 * Produces an instance of an EdiModel as an example of programmatic
 * creation of an EDI object model that can be consumed by the EDIReader.
 */
public class SampleModel {

    private final EdiModel model = new EdiModel();

    public EdiModel getModel() {
        populate();
        return model;
    }

    private SegmentNode ediSegment;
    private ElementInSegment ediElement;
    private CompositeElementInSegment ediCompositeElementInSegment;
    private ElementDefinition elementType;

    private void populate() {
        model.setStandard(EDIStandard.ANSI);
        model.setDocumentType("123");
        model.setVersion("004030");

        GroupNode topGroup = model.createGroupNode("top", "top");

        ediSegment = model.createSegmentNode("ST");
        ediSegment.setDescription("Segment ST");

        ediElement = ediSegment.createElement("ST-01", "143", true);
        ediElement.setDescription("First element in ST");
        ediElement = ediSegment.createElement("ST-02", "329", true);
        ediElement.setDescription("Second element in ST");
        ediElement = ediSegment.createElement("ST-03", "1705", false);
        ediElement.setDescription("Third element in ST");

        // A null minimumUse already makes the placement required, so setRequired(true) only
        // restates it.
        SegmentInGroup segmentInGroup = new SegmentInGroup(ediSegment, null);
        segmentInGroup.setRequired(true);
        topGroup.add(segmentInGroup);

        ediSegment = model.createSegmentNode("S1");
        ediSegment.setDescription("Segment S1");
        ediElement = ediSegment.createElement("S1-01", "1001", true);
        ediElement.setDescription("First element in S1");
        segmentInGroup = new SegmentInGroup(ediSegment, null);
        segmentInGroup.setRequired(true);
        topGroup.add(segmentInGroup);

        // S1 is already placed in topGroup, yet this element still reaches it through the
        // placement, which holds a reference to the same SegmentNode.
        ediElement = ediSegment.createElement("S1-02", "1002", true);
        ediElement.setDescription("Second element in S1");

        // Create segment S2, the first segment of group G1
        ediSegment = model.createSegmentNode("S2");
        ediSegment.setDescription("Segment S2");

        // Nesting is expressed twice: G1 is added as a child of topGroup and also names top as its
        // parent.
        GroupNode loopG1 = model.createGroupNode("G1", "G1");
        loopG1.setParentName("top");
        topGroup.add(loopG1);

        segmentInGroup = new SegmentInGroup(ediSegment, null);
        segmentInGroup.setRequired(true);
        loopG1.add(segmentInGroup);

        ediElement = ediSegment.createElement("S2-01", "1001", true);
        ediElement.setDescription("First element in S2");
        // Add a composite element
        ediCompositeElementInSegment = ediSegment.createComposite("S2", 2, "C1002");
        ediCompositeElementInSegment.setDescription("Second element in S2");
        ElementInSegment subElement = ediCompositeElementInSegment.createCompositeElement("S2-2", 1);
        subElement.setElementId("1001");
        subElement.setDescription("first subElement");
        subElement = ediCompositeElementInSegment.createCompositeElement("S2-2", 2);
        subElement.setElementId("1002");
        subElement.setDescription("second subElement");
        ediElement = ediSegment.createElement("S2-03", "1003", true);
        ediElement.setDescription("Third element in S2");
        // Equal minimum and maximum lengths fix this date element at exactly eight characters.
        ediElement.setDataType(DataType.DT);
        ediElement.setMinimumLength(8);
        ediElement.setMaximumLength(8);

        // Create segment S3 as an optional segment in group G1
        ediSegment = model.createSegmentNode("S3");
        ediSegment.setDescription("Segment S3");

        segmentInGroup = new SegmentInGroup(ediSegment, null);
        // Overrides the required flag that the null minimumUse set, making S3 optional inside G1.
        segmentInGroup.setRequired(false);
        loopG1.add(segmentInGroup);

        ediElement = ediSegment.createElement("S3-01", "1001", true);
        ediElement.setDescription("First element in S3");


        // Define the simple element types
        elementType = new ElementDefinition("1001", DataType.AN, 3, 5);
        model.addElementDefinition(elementType);
        elementType = new ElementDefinition("1002", DataType.ID, 2, 2);
        model.addElementDefinition(elementType);
        elementType = new ElementDefinition("1003", DataType.DT, 8, 8);
        model.addElementDefinition(elementType);

        // Define a codeList
        CodeList codeList = model.createCodeList("typeABC");
        codeList.setDescription("(description of code list typeABC)");
        codeList.addCode("A", "Applesauce");
        codeList.addCode("B", "Biscuits");
        codeList.addCode("C", "Cereal");
    }

    public static void main(String[] args) {
        // Populates the model and prints it with the model's display method.
        new SampleModel().getModel().display();
    }
}
