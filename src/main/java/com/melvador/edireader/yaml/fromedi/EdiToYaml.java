package com.melvador.edireader.yaml.fromedi;

import com.melvador.edireader.EDIReader;
import com.melvador.edireader.EDIReaderFactory;
import com.melvador.edireader.adapter.FilteredEDIReader;
import com.melvador.edireader.adapter.HierarchicalLoopNester;
import com.melvador.edireader.adapter.HipaaAdapter;
import com.melvador.edireader.common.EdiToX;
import com.melvador.edireader.plugin.AbstractPluginControllerFactory;
import com.melvador.edireader.plugin.PluginControllerFactory_ClasspathESD;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class EdiToYaml extends EdiToX {

  private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass().getSimpleName());
  public static final String lineSeparator = System.getProperty("line.separator");

  public String asYaml(Reader input) throws IOException, SAXException {
    final StringWriter writer = new StringWriter();
    asYaml(input, writer);
    // The inner call closes the writer, but a StringWriter's text can still be read after close.
    return writer.toString();
  }

  public String asYaml(String ediData) throws IOException, SAXException {
    try (final Reader reader = new StringReader(ediData)) {
      return asYaml(reader);
    }
  }

  /**
   * Use the pull parser implementation of the Reader to produce a SAX stream
   * (push parser) rendered as YAML, one interchange after another until the
   * input is exhausted. The output is flushed and closed at the end.
   */
  public void asYaml(Reader input, Writer output) throws IOException, SAXException {
    final InputSource inputSource = new InputSource(input);
    final YamlAdapter yamlAdapter = new YamlAdapter(output);
    yamlAdapter.setAnnotated(isAnnotated());
    yamlAdapter.setSummarize(isSummarize());

    // HERE the '---' is the first line of YAML text to begin the 'document'
    yamlAdapter.emit("---" + lineSeparator);
    // Null on the first pass. Afterwards it holds characters the previous tokenizer read ahead,
    // which are handed to the next reader on the shared InputSource.
    char[] buffered = null;
    EDIReader pullParser;
    // A null reader ends the loop, after which the closing "..." line is written.
    while ((pullParser = EDIReaderFactory.createEDIReader(inputSource, buffered)) != null) {
      AbstractPluginControllerFactory pluginControllerFactory = new PluginControllerFactory_ClasspathESD();

      pullParser.setPluginControllerFactory(pluginControllerFactory);

      // Events pass through HipaaAdapter, then HierarchicalLoopNester, then the YAML adapter. The
      // one yamlAdapter gathers every interchange into a single document.
      FilteredEDIReader xmlReader = new FilteredEDIReader(pullParser, new HipaaAdapter());
      xmlReader.setContentHandler(new HierarchicalLoopNester(yamlAdapter));

      xmlReader.parse(inputSource);
      final String transactionType = yamlAdapter.getTransactionType();
      final String version = yamlAdapter.getLoggableVersion();

      logger.debug("Transaction type {} {}", transactionType, version);

      buffered = pullParser.getTokenizer().getBuffered();
    }

    // HERE the '...' is the last line of YAML text to end the 'document'
    yamlAdapter.emit("..." + lineSeparator);
    output.flush();
    // This closes the caller's writer, so the caller cannot write to it afterward.
    output.close();
  }
}
