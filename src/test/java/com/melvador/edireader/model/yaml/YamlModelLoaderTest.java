/*
 * YamlModelLoader builds an EdiModel from YAML. The YAML gives the standard, version and type, a
 * contents tree of segments and loops, element definitions by id, and segments that refer to those
 * ids and may carry rules. It also gives code lists. The tests read the loaded model back, select
 * it through EdiModelRegistry and run AmbiguityDetector on it. They also check that a model whose
 * contents omit a defined segment is refused with a message naming that segment.
 */
package com.melvador.edireader.model.yaml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvador.edireader.EDIStandard;
import com.melvador.edireader.model.DataType;
import com.melvador.edireader.model.EdiModel;
import com.melvador.edireader.model.EdiModelRegistry;
import com.melvador.edireader.model.ElementInSegment;
import com.melvador.edireader.model.SegmentDefinition;
import com.melvador.edireader.model.ambiguity.AmbiguityDetector;

import org.junit.jupiter.api.Test;

class YamlModelLoaderTest {

  /**
   * The LX loop may repeat without limit. L11 is optional, repeats up to 10 times and carries the
   * rule P0102. Code list 128 mixes a bare code with a code that has a description.
   */
  static final String MODEL = String.join("\n",
      "standard: ANSI X.12",
      "description: Shipment status",
      "version: '004010'",
      "type: '214'",
      "contents:",
      "  - segment: ST",
      "  - segment: B10",
      "  - loop: LX",
      "    maxOccurrences: unlimited",
      "    contents:",
      "      - segment: LX",
      "      - {segment: L11, required: false, maxOccurrences: 10}",
      "  - segment: SE",
      "elements:",
      "  - {id: '143', type: ID, minimumLength: 3, maximumLength: 3}",
      "  - {id: '329', type: AN, minimumLength: 4, maximumLength: 9}",
      "  - {id: '127', type: AN, minimumLength: 1, maximumLength: 30}",
      "  - {id: '128', type: ID, minimumLength: 2, maximumLength: 3}",
      "  - {id: '554', type: N0, minimumLength: 1, maximumLength: 6}",
      "  - {id: '96', type: N0, minimumLength: 1, maximumLength: 10}",
      "segments:",
      "  - {name: ST, elements: [{name: ST-01, id: '143'}, {name: ST-02, id: '329'}]}",
      "  - {name: B10, elements: [{name: B10-01, id: '127'}]}",
      "  - {name: LX, elements: [{name: LX-01, id: '554'}]}",
      "  - name: L11",
      "    rules: [P0102]",
      "    elements: [{name: L11-01, id: '127'}, {name: L11-02, id: '128'}]",
      "  - {name: SE, elements: [{name: SE-01, id: '96'}, {name: SE-02, id: '329'}]}",
      "codeLists:",
      "  - {name: '128', codes: [BM, {code: PO, description: Purchase Order Number}]}",
      "");

  @Test
  void modelFromYamlIsChosenForItsTransaction() {
    EdiModel model = new YamlModelLoader(MODEL).load();
    assertEquals(EDIStandard.ANSI, model.getSyntax());
    assertEquals("Shipment status", model.getDescription());

    SegmentDefinition l11 = model.getSegment("L11");
    // The YAML name L11-02 is expected to come back as L11-2.
    ElementInSegment l1102 = (ElementInSegment) l11.getElementAt(2);
    assertEquals("L11-2", l1102.getName());
    assertEquals(DataType.ID, l1102.getDataType());
    // The maximum length comes from element definition 128, whose maximumLength is 3.
    assertEquals(3, l1102.getSpec().getMaxLength());
    assertEquals("P0102", ((com.melvador.edireader.model.rules.ConditionRule) l11.getCodeRules().get(0)).toSpec());
    // The LX loop was declared with maxOccurrences unlimited, and its repeat count is expected to
    // be 0.
    assertEquals(0, model.getComposite("LX").getRepeatCount());

    EdiModelRegistry registry = new EdiModelRegistry();
    registry.register(model);
    // A requested version that adds a suffix (004010X) still selects the 004010 model. A
    // transaction type with no registered model gives null.
    assertSame(model, EdiModelRegistry.chooseModel("214", "004010X", null, registry));
    assertNull(EdiModelRegistry.chooseModel("810", "004010", null, registry));
    assertFalse(new AmbiguityDetector(model).isAmbiguous());
    assertEquals(1, model.getTypeCode());
  }

  @Test
  void nestedLoopStartingWithItsParentsSegmentIsAmbiguous() {
    // A loop LX_2 that starts with LX is nested inside the LX loop. An LX segment could then
    // either repeat the outer loop or open the inner one, which the detector should flag. The type
    // code then becomes 3 instead of 1.
    String nested = MODEL.replace("      - {segment: L11, required: false, maxOccurrences: 10}",
        "      - {segment: L11, required: false, maxOccurrences: 10}\n      - loop: LX_2\n        contents:\n          - segment: LX");
    EdiModel model = new YamlModelLoader(nested).load();
    assertTrue(new AmbiguityDetector(model).isAmbiguous());
    assertEquals(3, model.getTypeCode());
  }

  @Test
  void segmentMissingFromContentsIsRefused() {
    // LX is removed from the loop's contents while the segments section still defines it, so the
    // loader must refuse the model.
    String inconsistent = MODEL.replace("      - segment: LX\n", "");
    RuntimeException e = assertThrows(RuntimeException.class, () -> new YamlModelLoader(inconsistent).load());
    assertEquals("YAML model internally inconsistent with regard to segment LX", e.getMessage());
  }
}
