/*
 * Builds an HTML summary of EDI envelopes from parser callbacks, with one row per interchange,
 * group and document, each placed in its own band of a twelve-column table. Interchange fields are
 * stored when the interchange begins, and that row is written only when the receiver is reported,
 * so the sender must be reported before the receiver for the row to be complete. Rows accumulate
 * in one buffer, and render wraps them with styles and the two header rows.
 */
package taldelin.core.edi;

import org.xml.sax.Attributes;

/*
 This handler renders interchanges, groups and documents as an HTML table.
  */
final class SummaryTableHandler extends com.melvador.edireader.util.sax.EDIReaderSAXAdapter {

  private final StringBuilder rows = new StringBuilder();
  /**
   * Values are kept between callbacks and never cleared; sender in particular is not reset at a
   * new interchange, so until senderAddress runs it holds the previous interchange's value, or
   * null at first.
   */
  private String standard, sender, date, time, control;

  /**
   * Never reset, so document numbering runs on across all groups and interchanges fed to this
   * handler.
   */
  private int documentCount;
  SummaryTableHandler() {
    super(new com.melvador.edireader.DefaultXMLTags());
  }


  @Override
  protected void beginInterchange(int charCount, int segmentCharCount, Attributes attributes) {
    standard = attributes.getValue("Standard");
    date = attributes.getValue("Date");
    time = attributes.getValue("Time");
    control = attributes.getValue("Control");
  }

  @Override
  protected void senderAddress(String qualifier, String id, String description) {
    sender = qualifier + ":" + id;
  }

  @Override
  protected void receiverAddress(String qualifier, String id, String description) {
    // The receiver is the last interchange value, so the whole interchange row is written here,
    // with its five cells filling the Interchange band.
    rows
        .append("<tr>")
        .append("<td>").append(standard).append("</td>")
        .append("<td>").append(sender).append("</td>")
        .append("<td>").append(qualifier + ":" + id).append("</td>")
        .append("<td>").append(date).append(" ").append(time).append("</td>")
        .append("<td>").append(control).append("</td>")
        .append("</tr>");
  }

  @Override
  protected void beginExplicitGroup(int charCount, int segmentCharCount, Attributes attributes) {
    String groupType = attributes.getValue("GroupType");
    String groupDate = attributes.getValue("Date");
    String groupTime = attributes.getValue("Time");
    String groupControl = attributes.getValue("Control");
    String groupVersion = attributes.getValue("StandardVersion");

    // Five empty cells skip the interchange band, then four filled cells fill the group band.
    rows
        .append("<tr>")
        .append("<td/><td/><td/><td/><td/>")
        .append("<td>").append(groupType).append("</td>")
        .append("<td>").append(groupDate).append(" ").append(groupTime).append("</td>")
        .append("<td>").append(groupControl).append("</td>")
        .append("<td>").append(groupVersion).append("</td>")
        .append("</tr>");
  }

  @Override
  protected void beginDocument(int charCount, int segmentCharCount, Attributes attributes) {
    String type = attributes.getValue("DocType");
    String transactionControl = attributes.getValue("Control");
    // Nine empty cells skip the interchange and group bands. The pre-increment numbers the first
    // document 1.
    rows
        .append("<tr>")
        .append("<td/><td/><td/><td/><td/><td/><td/><td/><td/>")
        .append("<td>").append(++documentCount).append("</td>")
        .append("<td>").append(type).append("</td>")
        .append("<td>").append(transactionControl).append("</td>")
        .append("</tr>");
  }

  /**
   * Rendering an EDI envelope as a table
   *
   * @return the EDI envelope in HTML as a table
   */
  public String render() {
    // The header bands span 5, 4 and 3 columns, matching the cell positions written by the row
    // methods.
    return   """
    <style>
    table {
      border-collapse: collapse;
      width: 100%;
      font-family: Arial, sans-serif;
    }
    th, td {
      border: 1px solid #ccc;
      padding: 6px 10px;
      text-align: left;
    }
    thead th {
      background-color: #e8e8e8;
      text-align: center;
    }

    /* Subtle background colors by section */
    .interchange { background-color: #f9f9fc; }   /* light gray-blue */
    .group       { background-color: #f9fcf9; }   /* light gray-green */
    .document    { background-color: #fcf9f9; }   /* light gray-red */

    /* Optional: distinguish header bands */
    .band-interchange { background-color: #dfe7ff; }
    .band-group       { background-color: #e3f5e3; }
    .band-document    { background-color: #f8e3e3; }
</style>
<table>
    <thead>
    <tr>
        <th class="band-interchange" colspan="5">Interchange</th>
        <th class="band-group" colspan="4">Functional Group</th>
        <th class="band-document" colspan="3">Document</th>
    </tr>
    <tr>
        <th class="interchange">Standard</th>
        <th class="interchange">Sender</th>
        <th class="interchange">Receiver</th>
        <th class="interchange">Date and Time</th>
        <th class="interchange">Control</th>
        <th class="group">Type</th>
        <th class="group">Date and Time</th>
        <th class="group">Control</th>
        <th class="group">Version</th>
        <th class="document">Count</th>
        <th class="document">Type</th>
        <th class="document">Control</th>
    </tr>
    </thead>
    <tbody>
    """ + rows + "</tbody></table>";
  }
}
