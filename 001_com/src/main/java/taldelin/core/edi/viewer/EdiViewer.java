package taldelin.core.edi.viewer;

import com.melvador.edireader.h_2;
import com.melvador.edireader.i_2;
import com.melvador.edireader.k.j;
import com.melvador.edireader.model.h;

import java.io.IOException;
import java.io.Reader;

import org.xml.sax.SAXException;

/**
 * Converts an EDI interchange into a folded HTML view
 */
public final class EdiViewer {

  /**
   * Converts an EDI interchange to HTML
   *
   * @param file the EDI interchange
   * @param fileName the name shown in the HTML page
   * @return the HTML representation
   */
  public static String convert(Reader file, String fileName) throws IOException, SAXException {
    h_2 ediReader = i_2.a(file);

    ediReader.a(new j(h.a()));

    final EnvelopeHtmlHandler ediProcessor = new EnvelopeHtmlHandler(ediReader.p(), fileName);
    ediReader.setContentHandler(ediProcessor);
    ediReader.a(error -> {
      ediProcessor.appendError(error);
      return true;
    });

    ediReader.a(file);

    return ediProcessor.getHtml();
  }
}
