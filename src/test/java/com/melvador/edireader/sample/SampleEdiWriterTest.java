/*
 * SampleEdiWriter makes a sample interchange from an EdiModel loaded from YAML. The first test
 * reads the interchange back with EDIReader, keeping transaction, segment and element ids in
 * order. It then validates the same text with EdiValidator against the model, expecting no errors.
 * The second test writes twice with one writer and checks that a numeric element meets a ten-digit
 * minimum.
 */
package com.melvador.edireader.sample;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvador.edireader.EDIReader;
import com.melvador.edireader.model.EdiModel;
import com.melvador.edireader.model.EdiModelRegistry;
import com.melvador.edireader.model.yaml.YamlModelLoader;
import com.melvador.edireader.validation.EdiValidator;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

class SampleEdiWriterTest {

  /**
   * B10-02 is marked notUsed, so no element is written for it. Code list 128 has only BM, so
   * L11-02 can only take that code.
   */
  private static final String MODEL = String.join("\n",
      "standard: ANSI X.12",
      "version: '005010'",
      "type: '837'",
      "contents: [{segment: ST}, {segment: B10}, {loop: LX, contents: [{segment: LX}, {segment: L11}]}, {segment: SE}]",
      "elements:",
      "  - {id: '143', type: ID, minimumLength: 3, maximumLength: 3}",
      "  - {id: '329', type: AN, minimumLength: 4, maximumLength: 9}",
      "  - {id: '127', type: AN, minimumLength: 1, maximumLength: 30}",
      "  - {id: '128', type: ID, minimumLength: 2, maximumLength: 3}",
      "  - {id: '554', type: N0, minimumLength: 1, maximumLength: 6}",
      "  - {id: '96', type: N0, minimumLength: 1, maximumLength: 10}",
      "segments:",
      "  - {name: ST, elements: [{name: ST-01, id: '143'}, {name: ST-02, id: '329'}]}",
      "  - {name: B10, elements: [{name: B10-01, id: '127'}, {name: B10-02, notUsed: true}]}",
      "  - {name: LX, elements: [{name: LX-01, id: '554'}]}",
      "  - {name: L11, elements: [{name: L11-01, id: '127'}, {name: L11-02, id: '128'}]}",
      "  - {name: SE, elements: [{name: SE-01, id: '96'}, {name: SE-02, id: '329'}]}",
      "codeLists: [{name: '128', codes: [BM]}]",
      "");

  @Test
  void sampleInterchangeFromAYamlModelReadsBackAndValidates() throws Exception {
    EdiModel model = new YamlModelLoader(MODEL).load();
    StringWriter edi = new StringWriter();
    new SampleEdiWriter(model, 1).write(edi);

    List<String> read = new ArrayList<>();
    EDIReader reader = new EDIReader();
    // DocType is taken from transaction elements and Id from segment and element elements. The
    // expected list has no ST or SE, so envelope segments are not reported here as segment
    // elements.
    reader.setContentHandler(new DefaultHandler() {
      @Override
      public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if ("transaction".equals(localName)) read.add(attributes.getValue("DocType"));
        if ("segment".equals(localName)) read.add(attributes.getValue("Id"));
        if ("element".equals(localName)) read.add(attributes.getValue("Id"));
      }
    });
    reader.parse(new InputSource(new StringReader(edi.toString())));

    // One LX iteration is expected, with one L11 carrying both of its elements. B10 has no B1002
    // because that element is not used.
    assertEquals(List.of("837", "B10", "B1001", "LX", "LX01", "L11", "L1101", "L1102"), read, edi.toString());
    // L11-01 is expected to hold the truncated text "Lorem ipsu", and L11-02 the only code, BM.
    assertTrue(edi.toString().contains("L11*Lorem ipsu*BM"), edi.toString());

    EdiValidator validator = new EdiValidator();
    validator.setModel(new EdiModelRegistry(model));
    validator.setReader(new StringReader(edi.toString()));
    StringWriter report = new StringWriter();
    validator.setOutput(report);
    validator.run();
    assertTrue(report.toString().contains("No errors detected"), report + edi.toString());
  }

  @Test
  void writesTheSameHierarchyAgainAndMeetsALongNumericMinimum() throws Exception {
    // Every LX becomes HL, both the loop and the segment. Element 127 becomes numeric with
    // minimumLength 10, so B10-01 needs a ten-digit value.
    EdiModel model = new YamlModelLoader(MODEL.replace("LX", "HL")
        .replace("'127', type: AN, minimumLength: 1", "'127', type: N0, minimumLength: 10")).load();
    SampleEdiWriter writer = new SampleEdiWriter(model, 1);
    StringWriter first = new StringWriter();
    StringWriter second = new StringWriter();
    writer.write(first);
    // Both outputs must match, so one writer gives the same text on repeated write calls.
    writer.write(second);

    assertTrue(first.toString().contains("B10*0123456789"), first.toString());
    assertEquals(first.toString(), second.toString());
  }
}
