/*
 * Builds EdiModel objects with ModelBuilderFromX12Xsd from a small inline 824 schema and from the
 * 837-Q1A1.xsd resource, then checks what the builder derives. The root element name
 * X12_<version>_<type> gives the standard, version and document type. An element such as BGN01
 * becomes BGN-1 and a composite part OTI02_01 becomes OTI-2-1. Code lists are keyed by group,
 * element name and element number. A loop's first segment is named after the loop, and the SE
 * trailer is left out. Further tests cover a schema without annotations and one whose root is not
 * an X12 name.
 */
package com.melvador.edireader.x12xsd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvador.edireader.EDIStandard;
import com.melvador.edireader.model.CompositeElementInSegment;
import com.melvador.edireader.model.DataType;
import com.melvador.edireader.model.EdiModel;
import com.melvador.edireader.model.ElementInSegment;
import com.melvador.edireader.model.GroupNode;
import com.melvador.edireader.model.SegmentInGroup;
import com.melvador.edireader.model.SegmentNode;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ModelBuilderFromX12XsdTest {

  /**
   * BGN01's enumerations become a code list, and BGN02 is marked used='no'. Elements without
   * minOccurs='0' are required, and Loop_OTI holds a composite OTI02 whose second part is
   * optional.
   */
  private static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
      + "<xs:simpleType name='AN1-30'><xs:restriction base='xs:string'><xs:minLength value='1'/><xs:maxLength value='30'/></xs:restriction></xs:simpleType>"
      + "<xs:element name='X12_004010_824'><xs:complexType><xs:sequence>"
      + "<xs:element name='BGN_BeginningSegment'><xs:annotation><xs:documentation>Beginning</xs:documentation></xs:annotation>"
      + "<xs:complexType><xs:sequence>"
      + "<xs:element name='BGN01'><xs:annotation><xs:appinfo><x12 elementNumber='353' dataType='ID'/></xs:appinfo></xs:annotation>"
      + "<xs:simpleType><xs:restriction base='xs:string'><xs:minLength value='2'/><xs:maxLength value='2'/>"
      + "<xs:enumeration value='00'/><xs:enumeration value='44'/></xs:restriction></xs:simpleType></xs:element>"
      + "<xs:element name='BGN02' type='AN1-30' minOccurs='0'><xs:annotation><xs:appinfo><x12 stdInfoName='Reference' elementNumber='127' dataType='AN' used='no'/></xs:appinfo></xs:annotation></xs:element>"
      + "</xs:sequence></xs:complexType></xs:element>"
      + "<xs:element name='Loop_OTI' maxOccurs='unbounded'><xs:annotation><xs:documentation>Original transaction</xs:documentation></xs:annotation>"
      + "<xs:complexType><xs:sequence>"
      + "<xs:element name='OTI_Original_OTI' maxOccurs='unbounded'><xs:annotation><xs:documentation>OTI</xs:documentation></xs:annotation>"
      + "<xs:complexType><xs:sequence>"
      + "<xs:element name='OTI01' type='AN1-30'><xs:annotation><xs:appinfo><x12 elementNumber='110' dataType='ID'/></xs:appinfo></xs:annotation></xs:element>"
      + "<xs:element name='OTI02_CompositeId'><xs:complexType><xs:sequence>"
      + "<xs:element name='OTI02_01_Qualifier' type='AN1-30'><xs:annotation><xs:appinfo><x12 elementNumber='128' dataType='AN'/></xs:appinfo></xs:annotation></xs:element>"
      + "<xs:element name='OTI02_02' type='AN1-30' minOccurs='0'><xs:annotation><xs:appinfo><x12 stdInfoName='Value' elementNumber='127' dataType='AN'/></xs:appinfo></xs:annotation></xs:element>"
      + "</xs:sequence></xs:complexType></xs:element>"
      + "</xs:sequence></xs:complexType></xs:element>"
      + "</xs:sequence></xs:complexType></xs:element>"
      + "<xs:element name='SE_Trailer'><xs:complexType><xs:sequence>"
      + "<xs:element name='SE01' type='AN1-30'/></xs:sequence></xs:complexType></xs:element>"
      + "</xs:sequence></xs:complexType></xs:element></xs:schema>";

  private static EdiModel build(String xsd) throws Exception {
    return new ModelBuilderFromX12Xsd().build(new ByteArrayInputStream(xsd.getBytes(StandardCharsets.UTF_8)));
  }

  @Test
  void smallXsdGivesItsGroupsSegmentsElementsAndCodeLists() throws Exception {
    EdiModel model = build(XSD);
    assertEquals(EDIStandard.ANSI, model.getStandard());
    assertEquals("824", model.getDocumentType());
    assertEquals("004010", model.getVersion());

    GroupNode top = model.getGroupNode("top");
    // BGN has no minOccurs, so its entry in top is required.
    SegmentInGroup bgn = top.getFirstSegment();
    assertEquals("BGN", bgn.getName());
    assertTrue(bgn.isRequired());
    assertEquals("Beginning", bgn.getDescription());
    ElementInSegment bgn01 = (ElementInSegment) model.getSegmentNode("BGN").getElement(1);
    assertEquals("BGN-1", bgn01.getName());
    assertEquals(DataType.ID, bgn01.getDataType());
    assertEquals(2, bgn01.getExpandedDataType().getMinimumLength());
    assertEquals(2, bgn01.getExpandedDataType().getMaximumLength());
    // The key top.BGN-1.353 joins the group, the element name and the elementNumber from the
    // appinfo.
    assertTrue(model.getCodeList("top.BGN-1.353").contains("44"));
    assertTrue(model.getSegmentNode("BGN").getElement(2).isNotUsed());

    // the loop-qualified first segment of a loop, and the SE trailer left out
    GroupNode oti = model.getGroupNode("Loop_OTI");
    assertEquals("top", oti.getParentName());
    assertTrue(top.contains("Loop_OTI"));
    assertFalse(top.contains("SE"));
    // A loop's first segment is registered as the segment ID joined to the loop name's part after
    // Loop_, so OTI-OTI here and NM1-2010BB below.
    SegmentNode otiSegment = model.getSegmentNode("OTI-OTI");
    assertNotNull(otiSegment);

    CompositeElementInSegment composite = (CompositeElementInSegment) otiSegment.getElement(2);
    assertTrue(model.isComposite("OTI-2"));
    assertEquals("OTI-2-1", composite.getSubElementAtSequence(1).getName());
    // OTI02_01 has no minOccurs and is required, while OTI02_02 has minOccurs='0' and is not. The
    // elementId comes from elementNumber.
    assertTrue(composite.getSubElementAtSequence(1).isRequired());
    assertFalse(composite.getSubElementAtSequence(2).isRequired());
    assertEquals("127", composite.getSubElementAtSequence(2).getElementId());
  }

  @Test
  void the837ResourceGivesNestedLoopsAndTheirDiscriminators() throws Exception {
    try (InputStream xsd = getClass().getClassLoader().getResourceAsStream("837-Q1A1.xsd")) {
      EdiModel model = new ModelBuilderFromX12Xsd().build(xsd);
      assertEquals("837", model.getDocumentType());
      assertEquals("005010", model.getVersion());
      assertEquals("Loop_2000B", model.getGroupNode("Loop_2300").getParentName());
      assertEquals("Loop_2300", model.getGroupNode("Loop_2400").getParentName());
      assertEquals("NM1-2010BB", model.getGroupNode("Loop_2010BB").getFirstSegment().getName());
      // Code lists inside loops are keyed by the loop name, such as Loop_2000B.
      assertTrue(model.getCodeList("Loop_2000B.HL-3.735").contains("22"));
      assertTrue(model.getCodeList("Loop_2010BA.NM1-1.98").contains("IL"));
      assertTrue(model.isComposite("SV1-1"));
      assertEquals(9, model.getSegmentNode("CLM").getElementCount());
    }
  }

  @Test
  void loopSegmentAndElementWithoutAnnotationsAreBuilt() throws Exception {
    EdiModel model = build(XSD.replace("<xs:annotation><xs:documentation>Original transaction</xs:documentation></xs:annotation>", "")
        .replace("<xs:annotation><xs:documentation>OTI</xs:documentation></xs:annotation>", "")
        .replace("<xs:element name='OTI01' type='AN1-30'><xs:annotation><xs:appinfo><x12 elementNumber='110' dataType='ID'/></xs:appinfo></xs:annotation></xs:element>",
            "<xs:element name='OTI01' type='AN1-30'/>"));
    // With no documentation, the loop's first segment takes its description from the element name
    // OTI_Original_OTI, here the token Original.
    assertEquals("Original", model.getGroupNode("Loop_OTI").getFirstSegment().getDescription());
    ElementInSegment oti01 = (ElementInSegment) model.getSegmentNode("OTI-OTI").getElement(1);
    assertEquals("OTI-1", oti01.getName());
    // OTI01 still gets the name OTI-1 and, lacking minOccurs, is required.
    assertTrue(oti01.isRequired());
  }

  @Test
  void schemaWithoutX12RootIsRefused() {
    // Without the X12_ root element the builder throws instead of returning a partial model.
    RuntimeException e = assertThrows(RuntimeException.class, () -> build(XSD.replace("X12_004010_824", "Root")));
    assertEquals("Cannot identify the root element", e.getMessage());
  }
}
