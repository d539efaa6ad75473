/*
 * Collects one entry per EDI model and renders the entries as an HTML page with a table sorted by
 * standard, then type, then version, ignoring case. Rows leave the type and description cells
 * blank when they repeat the row above, so runs of one type read as a group. The page header comes
 * from a bundled resource, and the closing tags are appended here.
 */
package taldelin.core.edi;

import com.melvador.edireader.util.ResourceLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Build an HTML table of EDI models
 */
public final class ModelInventory {

  private final List<ModelInventoryEntry> entries = new ArrayList<>();

  public final void addEntry(com.melvador.edireader.model.EdiModel model) {
    entries.add(new ModelInventoryEntry(
        model.getStandard().getName(),
        model.getDocType(),
        model.getVersion(),
        Objects.toString(model.getDescription(), "")));
  }

  /**
   * Render the inventory as an HTML page containing a table.
   *
   * @return the HTML page for display in a browser (UI)
   */
  public final String toHtml() {
    // Sorting by type within each standard puts equal types next to each other, which the blanking
    // in the loop relies on.
    List<ModelInventoryEntry> sorted = entries.stream()
        .sorted(Comparator
            .comparing(ModelInventoryEntry::standard, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(ModelInventoryEntry::type, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(ModelInventoryEntry::version, String.CASE_INSENSITIVE_ORDER)
        ).toList();

    StringBuilder html = new StringBuilder();

    //Get header of HTML page
    try {
      // A failure to load is rethrown unchecked, so callers never receive a page without its
      // header.
      html.append(ResourceLoader.load("ui/model-inventory.html"));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    html.append("""
        <table border="1" cellpadding="6" cellspacing="0">
          <thead>
            <tr>
              <th>Standard</th>
              <th>Type</th>
              <th>Version</th>
              <th>Description</th>
            </tr>
          </thead>
          <tbody>
        """);

    ModelInventoryEntry previous = null;

    for (ModelInventoryEntry entry : sorted) {
      // Only the type is compared, and with exact case, so the comparison can cross standards: if
      // the first type of a new standard equals the last type of the previous standard, that cell
      // is blank too.
      String displayType = previous != null && previous.type().equals(
          entry.type())
          ? ""
          : entry.type();
      String displayDescription = previous != null && previous.description().equals(
          entry.description())
          ? ""
          : entry.description();

      html.append(String.format(
          "<tr>\n  <td>%s</td>\n  <td>%s</td>\n  <td>%s</td>\n  <td>%s</td>\n</tr>\n",
          entry.standard(), displayType, entry.version(), displayDescription
      ));

      previous = entry;
    }

    // Besides the table, this closes a div, body and html that this method never opens itself.
    html.append("</tbody></table></div></body></html>");

    return html.toString();
  }
}
