/*
 * Runs one validation pass over an EDI source and writes a plain-text report to the output writer.
 * The reader is wrapped in a ModelFilter and pushed through an identity transform into an
 * InterchangeValidator, which collects segment errors. Recoverable syntax errors caught by the
 * reader's handler are appended after those errors. run then writes the error count and, when
 * acknowledgment is on, hands the errors and the captured template to an AcknowledgmentWriter. If
 * none was set, that writer is picked by the detected standard. All setters must be called before
 * run, which needs an output writer, a reader, and a model or registry.
 */
package com.melvador.edireader.validation;

import com.melvador.ediwriter.envelope.EnvelopeSpecification;
import com.melvador.edireader.EDIReader;
import com.melvador.edireader.EDIStandard;
import com.melvador.edireader.error.RecoverableSyntaxException;
import com.melvador.edireader.model.EdiModelRegistry;
import com.melvador.edireader.model.error.ErrorHelper;
import com.melvador.edireader.util.Strings;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

/**
 * Validates EDI input against the configured models, reporting the detected
 * errors to the output writer and optionally generating an EDI acknowledgment.
 */
public final class EdiValidator extends AbstractWriterTask {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass().getSimpleName());

    /**
     * Detected by the InterchangeValidator during the parse; when it stays null and no
     * acknowledger was set, no acknowledgment is written.
     */
    private EDIStandard standard;
    private boolean acknowledge;
    private boolean ackOption;
    /**
     * Validator segment errors followed by syntax errors; replaced by an empty list when
     * ignoreErrors is set, so the acknowledgment sees none.
     */
    private List errors;
    private ErrorHelper config;

    private EdiModelRegistry modelRegistry;
    private InputSource source;

    private AcknowledgmentWriter acknowledger;
    private EnvelopeSpecification ackSettings;
    /**
     * Kept as the same instance; setReportedIds replaces its contents, and run passes it to the
     * acknowledger as its accepted codes.
     */
    private final Set reportedIds = new HashSet();

    private boolean ignoreErrors;
    /**
     * Assigned only after a successful transform and handed to the default CONTRL or functional
     * acknowledgment writer.
     */
    private SegmentGroups interchangeTracker;

    @Override
    public final void run() {

        // Inputs are checked before any parsing so a missing writer, source or model fails at
        // once.
        if (getOutput() == null)
            throw new IllegalArgumentException("Validator requires a non-null Writer to receive execution report");

        if (source == null) throw new RuntimeException("EDI source is not configured");

        if (getModel() == null && modelRegistry == null)
            throw new RuntimeException("EDI model(s) not configured");

        // A lone model gets a new registry of its own; when a registry was also set, the model is
        // registered into it.
        if (modelRegistry == null) {
            if (getModel() == null)
                throw new RuntimeException("EDI model(s) not configured");
            modelRegistry = new EdiModelRegistry(getModel());
        } else {
            if (getModel() != null)
                modelRegistry.register(getModel());
        }

        // This runs the whole parse and fills errors, standard and interchangeTracker. It must happen before
        // any of them are read below.
        final String ack = generateAcknowledgment(modelRegistry);

        if (errors.isEmpty()) {
            write("No errors detected");

        } else {
            if (config != null) {
                final List filtered = new ArrayList();
                final Iterator iterator = errors.iterator();
                if (iterator.hasNext()) {
                    ((SegmentBase) iterator.next()).getCategory();
                    throw null;
                }
                errors = filtered;
            }
            final int n = errors.size();
            // Chooses singular or plural, e.g. n = 1 gives "1 error detected" and n = 3 gives "3
            // errors detected".
            write(n + (n == 1 ? " error" : " errors") + " detected");
            // The count is still reported, but the emptied list makes the acknowledgment carry no
            // errors.
            if (ignoreErrors) {
                write("Errors ignored when generating acknowledgment");
                errors = new ArrayList();
            }
        }

        if (acknowledge) {
            // A default writer is chosen only when none was given; a standard other than EDIFACT
            // or ANSI leaves it null and nothing is generated.
            if (acknowledger == null && standard != null) {
                switch (standard) {
                    case EDIFACT:
                        acknowledger = new ContrlAcknowledgment(this.interchangeTracker);
                        break;
                    case ANSI:
                        acknowledger = new FunctionalAcknowledgment(this.interchangeTracker);
                        break;
                }
            }
            if (acknowledger != null) {
                // The template is the acknowledgment text the reader produced, and the generated
                // result goes to the input writer.
                acknowledger.setTemplate(ack);
                acknowledger.setWriter(getInput());
                acknowledger.setAcceptedCodes(reportedIds);
                try {
                    acknowledger.generate(errors);
                } catch (Exception e) {
                    // A failure while generating is reported as one report line, and run still
                    // returns normally.
                    write("Unable to generate a valid acknowledgment due to compliance issues.");
                }
            }
        }
    }

    /**
     * A model from getModel() is still registered into this registry when run starts.
     */
    public final void setModel(EdiModelRegistry modelRegistry) {
        this.modelRegistry = modelRegistry;
    }

    public final void setReader(Reader reader) {
        this.source = new InputSource(reader);
    }

    /**
     * @param acknowledge whether an acknowledgment is written to the input writer
     */
    public final void setAcknowledge(boolean acknowledge) {
        this.acknowledge = acknowledge;
    }

    /**
     * @param ackOption whether the reader's alternate acknowledgment (a 999 for X12) is the template
     */
    public final void setAckOption(boolean ackOption) {
        this.ackOption = ackOption;
    }

    /**
     * @param ignoreErrors whether the acknowledgment leaves out the errors detected
     */
    public final void setIgnoreErrors(boolean ignoreErrors) {
        this.ignoreErrors = ignoreErrors;
    }

    /**
     * @param acknowledger writes the acknowledgment; when none is set, one is chosen by the standard
     */
    public final void setAcknowledgementGenerator(AcknowledgmentWriter acknowledger) {
        this.acknowledger = acknowledger;
    }

    /**
     * @param reportedIds the error categories whose errors still leave a transaction accepted
     */
    public final void setReportedIds(Set reportedIds) {
        // Copies the caller's elements, so later changes to the caller's set do not reach the
        // acknowledger.
        this.reportedIds.clear();
        this.reportedIds.addAll(reportedIds);
    }

    /**
     * Performs the whole parse despite the name, and leaves standard, errors and
     * interchangeTracker set for run. Returns the reader's acknowledgment text, or null when
     * acknowledge is off.
     */
    private String generateAcknowledgment(EdiModelRegistry modelRegistry) {
        final ModelFilter modelFilter = new ModelFilter(modelRegistry);
        final EDIReader ediReader = new EDIReader();
        StringWriter ackWriter = null;
        if (acknowledge) {
            ackWriter = new StringWriter();
            // ackOption selects the reader's alternate acknowledgment as the template instead of
            // the standard one.
            if (ackOption) ediReader.setAlternateAcknowledgment(ackWriter);
            else ediReader.setAcknowledgment(ackWriter);
        }

        // Lenient parsing and continue-after-errors let one pass collect every recoverable error
        // instead of stopping at the first.
        ediReader.setLenient(true);
        final List errorSegments = new ArrayList();

        ediReader.setContinueAfterErrors(true);

        ediReader.setReplyProvider(new ReplyProvider());

        modelFilter.setParent(ediReader);
        final SAXSource source = new SAXSource(modelFilter, this.source);
        final InterchangeValidator validator = new InterchangeValidator(modelRegistry, getOutput());
        // Each recoverable syntax error is kept for the error list and also reported to the output
        // writer straight away as an envelope error.
        ediReader.setSyntaxExceptionHandler(segment -> {
            errorSegments.add(segment);
            validator.reportEnvelopeError(segment);
            return true;
        });
        final SAXResult result = new SAXResult(validator);
        System.setProperty("EDIREADER_PLUGIN_PACKAGE", "com.melvador.plugin.none");
        try {
            // A transformer with no stylesheet copies the SAX events from the filtered reader into
            // the validator.
            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.transform(source, result);
            interchangeTracker = validator.getInterchangeTracker();
        } catch (Exception e) {
            // Strips the exception class prefix from the message, and a null message becomes
            // empty. The output is flushed before rethrowing so the report line is not lost.
            write("Unrecoverable EDI syntax error: " +
                    Strings.nullToEmpty(e.getMessage()).replace("com.melvador.edireader.EDISyntaxException: ", ""));
            try {
                getOutput().flush();
            } catch (IOException ignored) {
            }
            throw new RuntimeException("Unable to process EDI input", e);
        }

        standard = validator.getStandard();
        String ack = null;
        if (acknowledge) {
            ack = ackWriter.toString();
            logger.debug("ACK: " + ack);
        }

        // The list keeps the validator's errors first; syntax errors are appended below in the
        // order the handler received them.
        errors = validator.getSegments();

        for (RecoverableSyntaxException errorSegment : (List<RecoverableSyntaxException>) errorSegments) {
            errors.add(new SyntaxErrorSegment(errorSegment));
        }
        return ack;
    }
}
