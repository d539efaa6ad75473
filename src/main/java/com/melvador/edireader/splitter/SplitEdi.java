/*
 * Configures and runs the split of a character stream of X12 EDI into numbered XML files. Setters
 * store the naming pattern, the per-file limits, the schema path and the validate and annotate
 * flags. run fills in the default pattern and, if a schema path is set, builds an EDI model from
 * it. Without a model it does plain splitting, with this object as the reader filter that adds the
 * HIPAA adapter. With a model it does annotating splitting, with optional validation. getCount and
 * getInterchanges read from the handler factory, so they need run to have been called first,
 * because that is the only place the factory is assigned.
 */
package com.melvador.edireader.splitter;

import com.melvador.edireader.EDIReader;
import com.melvador.edireader.Plugin;
import com.melvador.edireader.adapter.FilteredEDIReader;
import com.melvador.edireader.adapter.HipaaAdapter;
import com.melvador.edireader.filter.EdiReaderFilter;
import com.melvador.edireader.model.EdiModel;
import com.melvador.edireader.plugin.AbstractPluginControllerFactory;
import com.melvador.edireader.plugin.PluginControllerFactory_ClasspathESD;
import com.melvador.edireader.util.FixedLength;
import com.melvador.edireader.x12xsd.ModelBuilderFromX12Xsd;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.invoke.MethodHandles;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A program to split up X12 EDI files into component XML files. The number of
 * records in each file created and the naming pattern for the files created may
 * be specified.
 */

public class SplitEdi implements EdiReaderFilter {

    /**
     * The logger is named after the simple name of the enclosing class, found through a
     * method-handle lookup.
     */
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass().getSimpleName());

    /**
     * The default name is prefix "SplitEdi-", four sequence digits, then ".xml".
     */
    public static final String DEFAULT_NAMING_PATTERN = "SplitEdi-0000.xml";

    private String outputFileNamePattern;
    private int documentsPerFile;
    private int segmentCountLimit;

    private final AbstractPluginControllerFactory pluginControllerFactory = new PluginControllerFactory_ClasspathESD();
    private String xsdFilePath;

    private FileSequenceHandlerFactory handlerFactory;

    private boolean isValidate, isAnnotate;
    private EdiModel ediModel;

    public void run(final Reader ediInput) {

        if (!FixedLength.isPresent(outputFileNamePattern)) outputFileNamePattern = DEFAULT_NAMING_PATTERN;

        if (FixedLength.isPresent(xsdFilePath)) {
            final File xsdFile = new File(xsdFilePath);
            try {
                final ModelBuilderFromX12Xsd builder = new ModelBuilderFromX12Xsd();
                // Any failure to read or build the model is rethrown unchecked with the schema
                // path attached.
                ediModel = builder.build(xsdFile);
            } catch (Exception e) {
                throw new RuntimeException("Cannot validate using " + xsdFilePath, e);
            }
        }

        final SplittingHandler splitter;
        if (ediModel == null) {
            // no validation or EDI->XML annotating, just simple splitting
            handlerFactory = new FileSequenceHandlerFactory(outputFileNamePattern, null, false);
            splitter = new SplittingHandler(handlerFactory);

            // Registering this object as the filter makes the splitter pass each raw reader
            // through filter() below.
            splitter.setFilter(this);
            splitter.setPluginControllerFactory(pluginControllerFactory);

        } else {
            // The model is dumped only when debug logging is enabled.
            if (logger.isDebugEnabled()) ediModel.display();

        // This sets a JVM-wide system property before the annotating split, and it stays set after
        // run returns.
        System.setProperty("EDIREADER_PLUGIN_PACKAGE", "com.melvador.plugin.none");

            // The validate flag comes from setXsd. The one-argument form turns validation on.
            handlerFactory = new FileSequenceHandlerFactory(outputFileNamePattern, ediModel, isValidate);
            splitter = new AnnotatingSplittingHandler(handlerFactory, ediModel, isAnnotate);
        }

        // Both limits are zero unless set. How zero is treated is up to the SplittingHandler.
        splitter.setTransactionCountLimit(documentsPerFile);

        splitter.setSegmentCountLimit(segmentCountLimit);

        try {
            splitter.split(new InputSource(ediInput));
        } catch (SAXException | IOException e) {
            System.out.print(e);
            throw new RuntimeException(e.getMessage(), e);
        } catch (final Exception e) {
            e.printStackTrace(System.out);
            throw new RuntimeException(e.getMessage());
        }

        // The plugin cache is cleared only after a split that did not throw.
        new ClearPluginCache().clear();
    }

    public int getCount() {
        return handlerFactory.getCount();
    }

    /**
     * The names of the XML files written, one per interchange split off; valid after run.
     */
    public List<String> getInterchanges() {
        return handlerFactory.getFileNames();
    }

    /**
     * @param raw produced by an EDIReaderFactory
     * @return EDIReader post-processed to convert X12 to HIPAA
     */

    @Override
    public EDIReader filter(final EDIReader raw) {
        final HipaaAdapter adapter = new HipaaAdapter();

        // The adapter writes to whatever content handler the raw reader has at this point. The
        // second argument is passed as null.
        adapter.setOutputHandler(raw.getContentHandler(), null);

        return new FilteredEDIReader(raw, adapter);
    }


    public void setNamingPattern(final String namingPattern) {
        outputFileNamePattern = namingPattern;
    }

    public void setDocumentsPerFile(final int documentsPerFile) {
        this.documentsPerFile = documentsPerFile;
    }

    public void setSegmentsPerFile(final int segmentsPerFile) {
        this.segmentCountLimit = segmentsPerFile;
    }

    public void setXsd(final String xsdFilename) {
        setXsd(xsdFilename, true);
    }

    public void setXsd(final String xsdFilename, final boolean validate) {
        xsdFilePath = xsdFilename;
        isValidate = validate;
    }

    public void setAnnotate(final boolean annotate) {
        isAnnotate = annotate;
    }

    public boolean isValidate() {
        return isValidate;
    }

    /**
     * This subclass gives access to the protected pluginCache so it can be cleared. Its lookup
     * methods return null because it is never used for lookups.
     */
    static class ClearPluginCache extends AbstractPluginControllerFactory {
        void clear() {
            pluginCache.clear();
        }

        protected Plugin lookForSpecificPlugin(final String standard, final String docType) {
            return null;
        }

        protected Plugin getInstance(final String standard, final String docType) throws Exception {
            return null;
        }
    }

}
