/*
 * ConditionRule.parse turns a spec into a rule: a letter followed by two two-digit element
 * positions. check takes the segment id, a level and the set of positions present. It returns null
 * when the condition holds; otherwise it returns a violation whose message, position and level
 * name the element at fault.
 */
package com.melvador.edireader.model.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Set;

import org.junit.jupiter.api.Test;

class ConditionRuleTest {

  @Test
  void rulesReportTheElementTheyCite() {
    // For P0102 with only position 1 present, the missing position 2 is the one reported.
    RuleViolation paired = ConditionRule.parse("P0102").check("L11", 0, Set.of(1));
    assertEquals("One of elements L11-1 and L11-2 is present, so both must be present.", paired.getMessage());
    assertEquals(2, paired.getPosition());
    assertEquals(0, paired.getLevel());
    assertNull(ConditionRule.parse("P0102").check("L11", 0, Set.of(1, 2)));

    // The level, 2 here, shows in the names as an extra part (N1-2-2) and is returned by getLevel.
    RuleViolation conditional = ConditionRule.parse("C0203").check("N1", 2, Set.of(2));
    assertEquals("Element N1-2-2 is present, so N1-2-3 must be present.", conditional.getMessage());
    assertEquals(3, conditional.getPosition());
    assertEquals(2, conditional.getLevel());
    assertNull(ConditionRule.parse("C0203").check("N1", 0, Set.of(3)));

    // With R0102 and nothing present, the first cited position (1) is reported. E0102 with both
    // present reports the second (2).
    assertEquals(1, ConditionRule.parse("R0102").check("PER", 0, Set.of()).getPosition());
    assertEquals(2, ConditionRule.parse("E0102").check("REF", 0, Set.of(1, 2)).getPosition());
  }

  @Test
  void specShorterThanFiveCharactersIsRefused() {
    assertThrows(RuntimeException.class, () -> ConditionRule.parse("P01"));
  }
}
