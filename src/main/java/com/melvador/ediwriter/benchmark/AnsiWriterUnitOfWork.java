/*
 * Benchmarks writing X12 EDI from a DOM. The constructor generates a test interchange of the
 * requested size into a temp file, parses it into a DOM and deletes the file. Each run then builds
 * a fresh writer from the template and writes that same DOM to a string. Only writer creation and
 * writing are timed by the critical-section counter, while the output length goes to the character
 * counter. The caller must set the session counter before run, which stops it at the end.
 */
package com.melvador.ediwriter.benchmark;

import com.melvador.edireader.benchmark.BenchmarkUnitOfWork;
import com.melvador.edireader.benchmark.EDITestData;
import com.melvador.edireader.util.dom.DocumentUtil;
import com.melvador.ediwriter.EDIWriter;
import com.melvador.ediwriter.EDIWriterFactory;
import com.melvador.jquantify.SessionCounter;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class AnsiWriterUnitOfWork extends BenchmarkUnitOfWork {

    /**
     * Interchange text from the test data; each run reads it again through a new reader.
     */
    private static final String TEMPLATE = EDITestData.getAnsiInterchange();

    private final SessionCounter criticalSectionCounter;
    /**
     * Built once in initialize and shared by every run, so each run writes identical content.
     */
    private Document document;
    private final boolean createUsingTemplate = true;
    private final boolean storeEdiTextInFile = true;

    public AnsiWriterUnitOfWork(SessionCounter criticalSectionCounter, int interchangeKCs) {
        this.criticalSectionCounter = criticalSectionCounter;
        // Must precede initialize, which reads this size to generate the test data.
        setInterchangeKCs(interchangeKCs);
        initialize();
    }

    private void initialize() {
        try {
            final EDITestData testData = new EDITestData();
            testData.setInterchangeKCs(getInterchangeKCs());
            // The file holds the generated EDI only until the DOM is built; the delete result is
            // ignored.
            File ediInputFile = File.createTempFile("benchmark", ".edi");
            try (FileWriter fw = new FileWriter(ediInputFile)) {
                testData.setWriter(fw);
                testData.run();
            }
            System.out.println("Original EDI in temp file " + ediInputFile.getAbsolutePath() + " of size " + ediInputFile.length());

            // Transform the EDI text to an equivalent DOM object model
            try (Reader reader = new FileReader(ediInputFile)) {
                document = DocumentUtil.getInstance().buildDocumentFromEdi(new InputSource(reader));
            }
            //noinspection ResultOfMethodCallIgnored
            ediInputFile.delete();

        } catch (Exception e) {
            throw new RuntimeException("Unable to initialize", e);
        }
    }

    @Override
    public void run() {
        long before = System.currentTimeMillis();
        if (getSessionCounter() == null)
            throw new RuntimeException("SessionCounter net set");

        try {
            // A StringReader is consumed once, so each run needs its own InputSource over the
            // template.
            final InputSource templateInputSource = new InputSource(new StringReader(TEMPLATE));

            final StringWriter ediOutput = new StringWriter();

            criticalSectionCounter.start();
            // Creation sits inside the timed section, so parsing the template counts toward the
            // critical time.
            final EDIWriter ediWriter = EDIWriterFactory.createEDIWriter(templateInputSource);
            ediWriter.setDocument(document);
            ediWriter.write(ediOutput);
            criticalSectionCounter.stop();

            String ediText = ediOutput.toString();
            // Counts characters produced; for example, 5000 characters of output add 5000.
            getCharCounter().add(ediText.length());

            // show a truncated sample of the output for confirmation
            System.out.println("Generated EDI output: " + ediText.substring(0, 80) + "...");

        } catch (Exception e) {
            // Any failure is wrapped unchecked, and the session stop below is then skipped.
            throw new RuntimeException("caught exception", e);
        }

        // end the session and determine how much time elapsed
        getSessionCounter().stop();
        // Spans the whole run, including setup and printing, unlike the critical-section
        // measurement.
        long duration = System.currentTimeMillis() - before;
        System.out.println("observed duration: " + duration);
    }
}
