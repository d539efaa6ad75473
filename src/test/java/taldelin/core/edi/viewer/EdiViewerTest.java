/*
 * Tests EdiViewer.convert, which turns an EDI stream into an HTML page titled with the given name.
 * The page shows each segment with its elements joined by " * " and labels groups and transaction
 * sets. Validation errors appear inline, loops come from any registered model, and data markup is
 * escaped. A second test registers models in the shared registry before converting. EDIFACT input
 * is refused with an exception.
 */
package taldelin.core.edi.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvador.edireader.model.EdiModelRegistry;
import com.melvador.edireader.model.SampleModel824;
import com.melvador.edireader.model.yaml.YamlModelLoader;

import java.io.InputStreamReader;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

import taldelin.exception.EdiProcessingException;

class EdiViewerTest {

  /**
   * The SE of the 999 set declares 9 segments where the set has only 3, which gives the viewer an
   * error to show.
   */
  static final String TWO_GROUPS =
      "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *240101*1200*^*00501*000000001*0*T*:~\n"
      + "GS*HC*SENDER*RECEIVER*20240101*1200*1*X*005010X222A1~\n"
      + "ST*837*0001*005010X222A1~\nBHT*0019*00*REF1*20240101*1200*CH~\nCLM*C1*10***11:B:1~\nSE*4*0001~\n"
      + "GE*1*1~\n"
      + "GS*FA*SENDER*RECEIVER*20240101*1200*2*X*005010X231A1~\n"
      + "ST*999*0002*005010X231A1~\nAK1*HC*1*005010X222A1~\nSE*9*0002~\n"
      + "GE*1*2~\n"
      + "IEA*2*000000001~\n";

  @Test
  void showsBothGroupsAndTheSyntaxError() throws Exception {
    String html = EdiViewer.convert(new StringReader(TWO_GROUPS), "claims.837");

    assertTrue(html.contains("<title>claims.837</title>"), html);
    // The ISA padding and the repetition and component separators appear as ordinary elements.
    assertTrue(html.contains(" * 240101 * 1200 * ^ * 00501 * 000000001 * 0 * T * :"), html);
    assertTrue(html.contains("<strong>GS</strong> * HC * SENDER * RECEIVER * 20240101 * 1200 * 1 * X * 005010X222A1&nbsp;&nbsp;<i>Functional Group: Health Care Claim</i>"), html);
    assertTrue(html.contains("<strong>GS</strong> * FA * SENDER"), html);
    assertTrue(html.contains("<strong>ST</strong> * 837 * 0001&nbsp;&nbsp;<i>Transaction Set: Health Care Claim</i>"), html);
    // Empty elements still get their separator, giving " *  * " between 10 and 11:B:1.
    assertTrue(html.contains("<div class='segment'><strong>CLM</strong> * C1 * 10 *  *  * 11:B:1</div>"), html);
    // The SE01 count of 9 is flagged as an error.
    assertTrue(html.contains("<span class='error'>Segment count in SE01 (9)"), html);
    assertTrue(html.contains("<strong>IEA</strong> * 2 * 000000001"), html);
  }

  @Test
  void showsTheLoopsOfTheModelOfTheTransactionAmongOthers() throws Exception {
    // Loads the 837 claim model from a classpath YAML resource and registers it, together with the
    // sample 824 model, in the registry that getInstance returns.
    EdiModelRegistry.getInstance().register(new YamlModelLoader(new InputStreamReader(
        getClass().getResourceAsStream("/com/melvador/edireader/validation/claim837.yaml"))).load());
    EdiModelRegistry.getInstance().register(new SampleModel824().getModel());
    // Inserts an HL segment before CLM, and the test expects the page to show loop 2300 from the
    // registered 837 model.
    String html = EdiViewer.convert(new StringReader(TWO_GROUPS.replace("CLM*", "HL*1**20*1~\nCLM*")), "claims.837");

    assertTrue(html.contains("<summary class='loop'>loop 2300</summary>"), html);
  }

  @Test
  void showsMarkupInTheDataAsText() throws Exception {
    // Puts angle brackets and an ampersand into the data to check that they are escaped rather
    // than rendered.
    String html = EdiViewer.convert(new StringReader(TWO_GROUPS.replace("CLM*C1", "CLM*<b>C1</b> & Co")), "claims.837");

    assertTrue(html.contains("<strong>CLM</strong> * &lt;b&gt;C1&lt;/b&gt; &amp; Co * 10"), html);
  }

  @Test
  void refusesEdifact() {
    // An EDIFACT ORDERS interchange, which convert rejects with an EdiProcessingException naming
    // the standard.
    String orders = "UNA:+.? 'UNB+UNOA:2+SENDER+RECEIVER+240101:1200+1'UNH+1+ORDERS:D:96A:UN'BGM+220+PO1+9'UNT+3+1'UNZ+1+1'";
    EdiProcessingException e = assertThrows(EdiProcessingException.class,
        () -> EdiViewer.convert(new StringReader(orders), "orders.edi"));
    assertEquals("EDI standard EDIFACT is not currently supported in this EDI viewer.", e.getMessage());
  }
}
