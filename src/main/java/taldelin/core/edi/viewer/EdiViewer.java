package taldelin.core.edi.viewer;

import com.melvador.edireader.EDIReader;
import com.melvador.edireader.EDIReaderFactory;
import com.melvador.edireader.schema.SchemaHints;
import com.melvador.edireader.model.EdiModelRegistry;

import java.io.IOException;
import java.io.Reader;

import org.xml.sax.InputSource;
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
    EDIReader ediReader = EDIReaderFactory.createEDIReader(new InputSource(file));

    ediReader.setPluginControllerFactory(new SchemaHints(EdiModelRegistry.getInstance()));

    final EnvelopeHtmlHandler ediProcessor = new EnvelopeHtmlHandler(ediReader.getTokenizer(), fileName);
    ediReader.setContentHandler(ediProcessor);
    ediReader.setSyntaxExceptionHandler(error -> {
      ediProcessor.appendError(error);
      return true;
    });

    ediReader.parse(new InputSource(file));

    return ediProcessor.getHtml();
  }
}
