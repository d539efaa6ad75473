/*
 * Parses an X12 interchange with EDIReader, which sends SAX events to SummaryTableHandler. The
 * test then checks the HTML table that render builds from the events it collected.
 */
package taldelin.core.edi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvador.edireader.EDIReader;

import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

class SummaryTableHandlerTest {

  @Test
  void oneRowPerInterchangeGroupAndDocument() throws Exception {
    // One interchange with two groups: HC with two 837 sets and FA with one 999 set. That makes 1
    // interchange + 2 groups + 3 documents = 6 rows.
    String edi = "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *240101*1200*^*00501*000000007*0*T*:~\n"
        + "GS*HC*SENDER*RECEIVER*20240101*1200*1*X*005010X222A1~\n"
        + "ST*837*0001~\nBHT*0019*00*REF1~\nSE*3*0001~\nST*837*0002~\nBHT*0019*00*REF2~\nSE*3*0002~\n"
        + "GE*2*1~\n"
        + "GS*FA*SENDER*RECEIVER*20240102*1300*2*X*005010X231A1~\n"
        + "ST*999*0003~\nAK1*HC*1~\nSE*3*0003~\n"
        + "GE*1*2~\nIEA*2*000000007~\n";
    SummaryTableHandler handler = new SummaryTableHandler();
    EDIReader reader = new EDIReader();
    reader.setContentHandler(handler);
    reader.parse(new InputSource(new StringReader(edi)));
    String html = handler.render();

    String rows = html.substring(html.indexOf("<tbody>"));
    // Splitting on "<tr>" yields one more piece than there are rows, hence the -1.
    assertEquals(6, rows.split("<tr>").length - 1, rows);
    assertTrue(rows.contains("<tr><td>ANSI X.12</td><td>ZZ:SENDER         </td><td>ZZ:RECEIVER       </td><td>240101 1200</td><td>000000007</td></tr>"), rows);
    // Group rows leave the five interchange columns empty, so the group fields start in the sixth
    // cell.
    assertTrue(rows.contains("<tr><td/><td/><td/><td/><td/><td>FA</td><td>20240102 1300</td><td>2</td><td>005010X231A1</td></tr>"), rows);
    // The 999 document is the last row, directly before the closing tags of the table body.
    assertTrue(rows.contains("<td>3</td><td>999</td><td>0003</td></tr></tbody></table>"), rows);
  }
}
