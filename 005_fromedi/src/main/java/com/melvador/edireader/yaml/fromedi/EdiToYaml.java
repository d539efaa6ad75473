package com.melvador.edireader.yaml.fromedi;

import com.melvador.edireader.EDIReader;
import com.melvador.edireader.EDIReaderFactory;
import com.melvador.edireader.adapter.FilteredEDIReader;
import com.melvador.edireader.adapter.HierarchicalLoopNester;
import com.melvador.edireader.adapter.HipaaAdapter;
import com.melvador.edireader.common.EdiToX;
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

public class EdiToYaml
        extends EdiToX {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass().getSimpleName());

    public static final String lineSeparator = System.getProperty("line.separator");

    /**
     * The three-argument overload closes the StringWriter, but toString still returns everything
     * written before the close.
     */
    public String asYaml(Reader ediReader)
            throws IOException, SAXException {
        StringWriter writer = new StringWriter();
        asYaml(ediReader, writer);
        return writer.toString();
    }

    public String asYaml(String ediData)
            throws IOException, SAXException {
        try (Reader reader = new StringReader(ediData)) {
            return asYaml(reader);
        }
    }

    /**
     * Wraps every interchange in the input in one YAML document between "---" and "...", and
     * closes yamlOutput when done, so the caller cannot write to it afterwards.
     */
    public void asYaml(Reader ediInput, Writer yamlOutput)
            throws IOException, SAXException {

        InputSource ediInputSource = new InputSource(ediInput);
        YamlAdapter yamlAdapter = new YamlAdapter(yamlOutput);
        yamlAdapter.setAnnotated(isAnnotated());
        yamlAdapter.setSummarize(isSummarize());
        yamlAdapter.emit("---" + lineSeparator);

        // Null for the first interchange. After that it holds the characters the previous reader
        // buffered past the end of its interchange, and the factory starts the next interchange
        // with them.
        char[] leftOver = null;
        EDIReader ediReader;

        // Process all interchanges until end of input is reached
        while ((ediReader = EDIReaderFactory.createEDIReader(ediInputSource, leftOver)) != null) {

            ediReader.setPluginControllerFactory(new PluginControllerFactory_ClasspathESD());

            FilteredEDIReader filter = new FilteredEDIReader(ediReader, new HipaaAdapter());
            filter.setContentHandler(new HierarchicalLoopNester(yamlAdapter));
            filter.parse(ediInputSource);

            String transactionType = yamlAdapter.getTransactionType();
            String loggableVersion = yamlAdapter.getLoggableVersion();
            logger.debug("Transaction type {} {}", transactionType, loggableVersion);

            // Must be read after parse so the next loop pass receives the read-ahead characters.
            leftOver = ediReader.getTokenizer().getBuffered();
        }
        yamlAdapter.emit("..." + lineSeparator);

        yamlOutput.flush();
        yamlOutput.close();
    }
}
