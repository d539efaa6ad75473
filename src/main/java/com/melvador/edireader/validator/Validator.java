package com.melvador.edireader.validator;

import com.melvador.edireader.EDIReader;
import com.melvador.edireader.EDIStandard;
import com.melvador.edireader.error.RecoverableSyntaxException;
import com.melvador.edireader.model.EdiModel;
import com.melvador.edireader.util.sax.LookAheadXMLFilter;

import java.io.StringWriter;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

/**
 * A Validator performs compliance validation of EDI data vis-a-vis a
 * predefined model for the data's EDI format. The primary input
 * is the message data containing the EDI payload or interchange,
 * passed in as an InputSource.
 * <p>
 * Along with the raw input data, the Validator uses some further information:
 * <ul>
 *  <li>An EDI model describing the expected structure of the data. If none
 *  is set, the Validator builds one.</li>
 *  <li>The Validator is also able to generate acknowledgment data
 *  reporting any compliance errors it detects, written to its output.</li>
 *  <li>Finally the Validator writes a report summarizing its activity.</li>
 * </ul>
 */
public class Validator extends AbstractTool {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass().getSimpleName());

    private InputSource ediSource;

    private List<ComplianceError> complianceErrors;

    private AcknowledgementGenerator acknowledgementGenerator;

    public AcknowledgementGenerator getAcknowledgementGenerator() {
        return acknowledgementGenerator;
    }

    public void setAcknowledgementGenerator(AcknowledgementGenerator acknowledgementGenerator) {
        this.acknowledgementGenerator = acknowledgementGenerator;
    }

    /**
     * A Validator is normally used to validate an EDI interchange that
     * is naturally presented as a stream of characters read from a source
     * such as a file or a network connection. An InputSource is a stream
     * of characters accessed by way of a Reader.
     *
     * @param ediSource An InputSource providing access to the payload
     *                  containing an EDI interchange.
     */
    public void setEdiSource(InputSource ediSource) {
        this.ediSource = ediSource;
    }

    @Override
    public void run() {
        // The report writer is checked first because every later step, including the next line,
        // writes to it.
        if (getReport() == null)
            throw new IllegalArgumentException("Validator requires a non-null Writer to receive execution report");

        writeToReport("Validating EDI data");

        // The source is checked only after the first report line has been written.
        if (ediSource == null)
            throw new RuntimeException("EDI source is not configured");

        if (getEdiModel() == null)
            buildModel();

        // This call sets complianceErrors, so it must run before the error count is read below.
        String template = validate(getEdiModel());

        if (complianceErrors.size() == 0)
            writeToReport("No errors detected");
        else {
            int n = complianceErrors.size();
            // For example, 1 gives "1 error detected" and 3 gives "3 errors detected".
            writeToReport(n + (n == 1 ? " error" : " errors") + " detected");
        }

        // A generator set by the caller is kept. A null standard, or one other than EDIFACT or
        // ANSI, leaves no generator, and then no acknowledgement is written.
        if (acknowledgementGenerator == null) {  // pick a generator matching the model's standard
            EDIStandard standard = getEdiModel().getStandard();
            if (standard != null)
                switch (standard) {
                    case EDIFACT:
                        acknowledgementGenerator = new AcknowledgementGeneratorEDIFACT();
                        break;
                    case ANSI:
                        acknowledgementGenerator = new AcknowledgementGeneratorX12();
                        break;
                }
        }

        if (acknowledgementGenerator != null) {
            // The template is the acknowledgement text EDIReader produced while tokenizing.
            acknowledgementGenerator.setTemplate(template);
            acknowledgementGenerator.setOutputWriter(getOutput());

            try {
                acknowledgementGenerator.generate(complianceErrors);
            } catch (Exception e) {
                // Any failure while generating is only noted in the report, and run still finishes
                // normally.
                writeToReport("Unable to generate a valid acknowledgement due to compliance issues.");
            }
        }

        writeToReport("Validation complete");
    }

    /**
     * This method does the heavy lifting of validating the EDI
     * input. It connects the major components into a pipeline,
     * and passes the raw EDI input into the pipeline to cause it to
     * be validated.
     * <p>
     * To get a preview of what's happening in this method,
     * think of this as a pipeline:
     * <ul>
     *  <li>An EDI tokenizer (EDIReader) converts EDI payload data into XML SAX events. </li>
     *  <li>An Annotator annotates the tokenizer's SAX events with metadata required
     *  for the Validator to check compliance.</li>
     *  <li>The Validator checks the annotated SAX events. When it finds compliance errors, it
     *  collects them as ComplianceError objects.</li>
     * </ul>
     *
     * @param tree A model hierarchically representing the EDI payload schema.
     * @return The acknowledgment produced by the EDI tokenizer, used as a template.
     */
    private String validate(EdiModel tree) {
        // Instantiate an annotator to annotate EDI data as it passes through.
        AnnotatorSaxFilter annotatorFilter = new AnnotatorSaxFilter(tree);

        // Instantiate an EDI tokenizer and configure it to include all
        // EDI characters in its SAX output.
        EDIReader ediReader = new EDIReader();

        // Whatever EDIReader writes here becomes the template returned to run().
        StringWriter ackWriter = new StringWriter();
        ediReader.setAcknowledgment(ackWriter);
        ediReader.setIncludeSyntaxCharacters(true);

        // Instantiate an exception handler that will simply collect
        // syntax errors into an ArrayList.
        List<RecoverableSyntaxException> syntaxExceptions = new ArrayList<>();
        // Every recoverable syntax error is recorded here. They join the compliance errors only
        // after the transform completes.
        ediReader.setSyntaxExceptionHandler(syntaxException -> {
            syntaxExceptions.add(syntaxException);
            return true;
        });

        // Use a look-ahead filter so the annotator can see both the current
        // and the next event from the EDI tokenizer.
        LookAheadXMLFilter lookAheadXMLFilter = new LookAheadXMLFilter(ediReader);
        // The look-ahead filter serves as both the event source and the look-ahead view, so the
        // annotator sees the current event and the next one from the same stream.
        annotatorFilter.setParent(lookAheadXMLFilter);
        annotatorFilter.setLookAhead(lookAheadXMLFilter);

        // Wire up the source and the result so that the transformer
        // drives the SAX filters into the validating handler.
        SAXSource saxSource = new SAXSource(annotatorFilter, ediSource);
        ValidatorSaxHandler validatorSaxHandler = new ValidatorSaxHandler(tree, getReport());
        SAXResult saxResult = new SAXResult(validatorSaxHandler);

        // This is a JVM-wide system property. It is set before the transform and stays set for
        // every later EDIReader in the process.
        System.setProperty("EDIREADER_PLUGIN_PACKAGE", "com.melvador.plugin.none");

        try {
            // This is the engine that will produce the results
            Transformer transformer = TransformerFactory.newInstance().newTransformer();

            // A transformer made with no stylesheet is an identity transform. It pulls SAX events
            // through the filter chain into the validating handler.
            transformer.transform(saxSource, saxResult);
        } catch (Exception e) {
            // If this throws, neither complianceErrors nor the template is set.
            throw new RuntimeException("Unable to process EDI input", e);
        }
        String template = ackWriter.toString();
        logger.debug("ACK: " + template);
        // The handler's errors come first, and syntax errors are appended to the same list after
        // them.
        complianceErrors = validatorSaxHandler.getComplianceErrors();
        mergeSyntaxExceptions(syntaxExceptions);

        return template;
    }

    private void mergeSyntaxExceptions(List<RecoverableSyntaxException> syntaxExceptions) {
        for (RecoverableSyntaxException exception : syntaxExceptions) {
            complianceErrors.add(new EdiSyntaxExceptionWrapper(exception));
            // Each enveloping error is also written to the report, separate from the returned
            // list.
            writeToReport("*** Enveloping error: " + exception.getMessage());
        }
    }

    /**
     * Call this only after run(). Until then complianceErrors is null.
     */
    public int getComplianceErrorCount() {
        return complianceErrors.size();
    }

    public List<ComplianceError> getComplianceErrors() {
        return complianceErrors;
    }
}
