/*
 * Splits EDI input transaction by transaction through the inherited SplittingHandler. It then
 * splits each transaction further into one file per accepted occurrence of a repeated loop, with
 * the loop chosen per document type by a SplittingConfiguration. The handler passes each
 * transaction's DOM to TransactionSplittingHandlerFactory.closeDocument, which drains a DomSurgeon
 * and writes every extracted document through an EDIWriter built from the template text.
 * setSplittingConfiguration must be called between construction and run. Net of the increment in
 * createDocument, the static count shared with the superclass tracks the files written.
 */
package com.melvador.ediwriter.splitter.transaction;

import com.melvador.edireader.splitter.ClosingDetails;
import com.melvador.edireader.splitter.SplittingHandler;
import com.melvador.edireader.util.CommandLine;
import com.melvador.ediwriter.EDIWriter;
import com.melvador.ediwriter.EDIWriterFactory;
import com.melvador.ediwriter.splitter.EdiSplitterToEdi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class EdiTransactionSplitter extends EdiSplitterToEdi {
    public EdiTransactionSplitter(Reader inputReader, String templateString, String outputFileNamePattern) {
        super(inputReader, templateString, outputFileNamePattern);
    }

    /**
     * Same sequence as the superclass: the shared static count is reset, and a limit is passed on
     * only when above 1, so the default 0 or a value of 1 leaves the handler's own setting.
     */
    @Override
    public void run() throws IOException, SAXException {

        count = 0; // reset to count new files

        SplittingHandler splittingHandler = new SplittingHandler(handlerFactory);

        if (transactionCountLimit > 1) splittingHandler.setTransactionCountLimit(transactionCountLimit);

        splittingHandler.split(inputSource);
    }

    /**
     * Precondition: handlerFactory is still the TransactionSplittingHandlerFactory made by the
     * constructor; if setHandlerFactory installed another type, the cast throws
     * ClassCastException.
     */
    public void setSplittingConfiguration(SplittingConfiguration splittingConfiguration) {
        this.splittingConfiguration = splittingConfiguration;
        // The factory was made by the super constructor, before any configuration could be set.
        ((TransactionSplittingHandlerFactory) handlerFactory).splittingConfiguration = splittingConfiguration;
    }

    @Override
    protected DefaultHandlerFactory createHandlerFactory(String outputFileNamePattern, String templateString) {
        return new TransactionSplittingHandlerFactory(splittingConfiguration, templateString, outputFileNamePattern);
    }

    public static class TransactionSplittingHandlerFactory extends DefaultHandlerFactory {

        public TransactionSplittingHandlerFactory(SplittingConfiguration splittingConfiguration, String templateString, String fileNamePattern) {
            super(templateString, fileNamePattern);
            this.splittingConfiguration = splittingConfiguration;
        }

        @Override
        public void closeDocument(ClosingDetails closingDetails) throws IOException {
            Document extractedDocument;
            // A null configuration, left when setSplittingConfiguration was never called, makes
            // this constructor throw a RuntimeException on the first transaction.
            DomSurgeon domSurgeon = new DomSurgeon(splittingConfiguration, saxHandler.getDocument());
            count--; // createDocument counted the transaction; count the files written instead
            // Each extracted document is the same DOM changed in place, so it is written fully
            // inside this iteration before the next extract. When the DocType is not configured or
            // no loop is accepted, the body never runs and the transaction leaves no file and no
            // net count.
            while ((extractedDocument = domSurgeon.extract()) != null) {

                String outName;
                File outFile;
                // Each retry draws a new sequence name, so names held by existing files are
                // skipped. Example: generated name x, document type T and label A give x-T-A, and
                // an empty or null label gives x-T.
                do {
                    outName = generateName();
                    outName += '-' + closingDetails.getDocumentType();
                    String suffix = domSurgeon.getLabel();
                    if (suffix != null && suffix.length() > 0) {
                        outName += '-' + suffix;
                    }
                    outFile = new File(outName);
                } while (outFile.exists());

                report(outName, closingDetails);
                count++;

                try (Writer outputWriter = new FileWriter(outFile)) {
                    // A fresh StringReader is built for each file because a reader over the
                    // template can be consumed only once.
                    InputSource template = new InputSource(new StringReader(templateString));
                    EDIWriter ediWriter = EDIWriterFactory.createEDIWriter(template);
                    ediWriter.setDocument(extractedDocument);
                    ediWriter.write(outputWriter);
                } catch (SAXException e) {
                    // SAXException is wrapped as unchecked because closeDocument declares only
                    // IOException.
                    throw new RuntimeException("Unable to generate EDI output", e);
                }
            }
        }
        private SplittingConfiguration splittingConfiguration;
    }

    /*
     * The main method creates an instance of EdiTransactionSplitter
     * and runs it with the input filename, output filename pattern and
     * -split DOCTYPE:SEGMENT given on the command line. All are required.
     */

    public static void main(String args[]) {

        CommandLine commandLine = new CommandLine(args);
        String inFileName = commandLine.getPosition(0), outFileNamePattern = commandLine.getOption("o");
        String transactionLimit = commandLine.getOption("limit");
        String split = commandLine.getOption("split");

        // The split value is cut at its first colon: -split T:S configures document type T to
        // split on loops starting with segment S, and each file name then ends with -T-S, since
        // the plain configuration's label is the segment name.
        if (inFileName == null || outFileNamePattern == null || split == null || split.indexOf(':') < 0) badArgs();

        // First, read the template from the start of the input file.

        String templateString = null;
        // The file is opened twice: once to take up to 300 leading characters as the template,
        // then again from the start for the split.
        try (Reader templateReader = new InputStreamReader(new FileInputStream(inFileName), StandardCharsets.ISO_8859_1)) {
            templateString = establishTemplate(templateReader);
        }
        catch (IOException e) {
            System.out.print(e.getMessage());
            throw new RuntimeException(e.getMessage());
        }

        try (Reader inputReader = new InputStreamReader(new FileInputStream(inFileName), StandardCharsets.ISO_8859_1)) {

            EdiSplitterToEdi tool = new EdiTransactionSplitter(inputReader, templateString, outFileNamePattern);
            if (transactionLimit != null) {
                try {
                    // An unparsable limit is ignored, leaving 0, which run does not pass on.
                    tool.setTransactionCountLimit(Integer.parseInt(transactionLimit));
                } catch (NumberFormatException nfe) {
                    // default to no limit
                }
            }
            // Only one document type can be configured from the command line, and the
            // configuration is installed after construction and before run.
            SplittingConfiguration splittingConfiguration = new SplittingConfiguration();
            splittingConfiguration.configure(split.substring(0, split.indexOf(':')), new DocumentSplittingConfiguration(split.substring(split.indexOf(':') + 1)));
            ((EdiTransactionSplitter) tool).setSplittingConfiguration(splittingConfiguration);
            tool.run();

        } catch (SAXException | IOException e) {
            System.out.print(e.getMessage());
            throw new RuntimeException(e.getMessage());
        }

        String lineSeparator = System.getProperty("line.separator");
        System.out.print(lineSeparator + "EDI input parsed into " + count + " EDI output files" + lineSeparator);
    }

    /**
     * main here calls this version, whose usage line names the required -split option.
     */
    private static void badArgs() {
        System.err.println("Usage: EDITransactionSplitter inputFile  -o outputFilenamePattern -split DOCTYPE:SEGMENT");
        throw new RuntimeException("Missing or invalid command line arguments");
    }

    /**
     * This field is null while the superclass constructor runs, and it matches the factory's copy
     * only through setSplittingConfiguration.
     */
    private SplittingConfiguration splittingConfiguration;
}
