/*
 * Checks that ModelInventory renders its EDI models as an HTML table, sorted by document type and
 * then version. Where a row has the same type and description as the row above, those two cells
 * are left blank. Models come from the local helper and from the library's sample 824 model.
 */
package taldelin.core.edi;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvador.edireader.EDIStandard;
import com.melvador.edireader.model.EdiModel;
import com.melvador.edireader.model.SampleModel824;

import org.junit.jupiter.api.Test;

class ModelInventoryTest {

  /**
   * Builds an ANSI model that carries only the fields the table shows.
   */
  private static EdiModel model(String type, String version, String description) {
    EdiModel model = new EdiModel();
    model.setStandard(EDIStandard.ANSI);
    model.setDocumentType(type);
    model.setVersion(version);
    model.setDescription(description);
    return model;
  }

  @Test
  void tableListsModelsSortedWithRepeatedCellsBlank() {
    ModelInventory inventory = new ModelInventory();
    inventory.addEntry(model("837", "005010", "Health Care Claim"));
    EdiModel sample824 = new SampleModel824().getModel();
    sample824.setDescription("Application Advice");
    inventory.addEntry(sample824);
    // This model is added last, so the expected order of 824 before 837 and 004010 before 005010
    // can only come from sorting.
    inventory.addEntry(model("837", "004010", "Health Care Claim"));

    String html = inventory.toHtml();
    assertTrue(html.startsWith("<!DOCTYPE html>"), html);
    assertTrue(html.endsWith("</tbody></table></div></body></html>"), html);
    String rows = html.substring(html.indexOf("<tbody>"));
    assertTrue(rows.indexOf("<td>824</td>") < rows.indexOf("<td>837</td>"), rows);
    // The first 837 row, 004010, shows the type and description in full.
    assertTrue(rows.contains("<td>837</td>\n  <td>004010</td>\n  <td>Health Care Claim</td>"), rows);
    // The 005010 row below it repeats both values, so it shows only its version.
    assertTrue(rows.contains("<td></td>\n  <td>005010</td>\n  <td></td>"), rows);
  }

  @Test
  void absentDescriptionsShowEmpty() {
    ModelInventory inventory = new ModelInventory();
    // A null description renders as an empty cell, and blanking still applies to the second row.
    inventory.addEntry(model("850", "004010", null));
    inventory.addEntry(model("850", "005010", null));

    String html = inventory.toHtml();
    assertTrue(html.contains("<td>850</td>\n  <td>004010</td>\n  <td></td>"), html);
    assertTrue(html.contains("<td></td>\n  <td>005010</td>\n  <td></td>"), html);
  }
}
