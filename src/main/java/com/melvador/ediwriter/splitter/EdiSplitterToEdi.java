package com.melvador.ediwriter.splitter;

import com.melvador.edireader.splitter.ClosingDetails;
import com.melvador.edireader.splitter.HandlerFactory;
import com.melvador.edireader.splitter.SplittingHandler;
import com.melvador.edireader.util.CommandLine;
import com.melvador.edireader.util.FileSequenceNameGenerator;
import com.melvador.edireader.util.dom.DomBuildingSaxHandler;
import com.melvador.ediwriter.EDIWriter;
import com.melvador.ediwriter.EDIWriterFactory;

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
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The EdiSplitterToEdi class splits a set of EDI interchanges or functional groups
 * into separate EDI documents with each showing an individual transaction set
 * in a valid interchange or functional group.
 * <br>
 * <br>
 * Summary usage:
 * <pre>
 * EDISplitter inputfile [-limit NNN] -o outputFilenamePattern
 * </pre>
 * The inputfile is the name of a file containing EDI input. This input file
 * is read as ISO-8859-1.
 * <br><br>
 * The -limit option is optional and sets the transaction count limit used
 * by the splitting handler.
 * <br><br>
 * The -o option specifies a pattern to use for naming new files as they are created.
 * A generated name that is already in use by an existing file is skipped.
 * <br>
 * 
 * <br>
 * Here is an example of use:
 * <pre>
 * EDISplitter input.edi -o out.edi
 * </pre>
 */
public class EdiSplitterToEdi {

    /**
     * Output handling comes from createHandlerFactory; the input itself is read only later, by
     * run.
     */
    public EdiSplitterToEdi(Reader inputReader, String templateString, String outputFileNamePattern) {
        inputSource = new InputSource(inputReader);
        setHandlerFactory(createHandlerFactory(outputFileNamePattern, templateString));
    }

    /**
     * The template is the first 300 characters of templateReader, read here; inputReader is
     * untouched until run.
     */
    public EdiSplitterToEdi(Reader inputReader, Reader templateReader, String outputFileNamePattern) {
        inputSource = new InputSource(inputReader);
        String templateString = establishTemplate(templateReader);
        setHandlerFactory(createHandlerFactory(outputFileNamePattern, templateString));
    }

    protected DefaultHandlerFactory createHandlerFactory(String outputFileNamePattern, String templateString) {
        return new DefaultHandlerFactory(templateString, outputFileNamePattern);
    }

    public void run() throws IOException, SAXException {

        // count is static, so every instance shares it. It counts createDocument calls during this
        // run.
        count = 0; // reset to count new files

        SplittingHandler splittingHandler = new SplittingHandler(handlerFactory);

        // A limit of 0, 1 or a negative value is not passed on, so SplittingHandler keeps its own
        // default.
        if (transactionCountLimit > 1) splittingHandler.setTransactionCountLimit(transactionCountLimit);

        splittingHandler.split(inputSource);
    }

    /**
     * Reads up to 300 characters, looping because read may return fewer than asked; shorter input
     * is taken whole. An I/O error ends in a RuntimeException. With ISO-8859-1 input these are the
     * first 300 bytes.
     */
    protected static String establishTemplate(Reader templateReader) {
        int bufferSize = 300;
        char[] buffer = new char[bufferSize];
        int offset = 0, remaining = bufferSize;
        while (remaining > 0) {
            try {
                int size = templateReader.read(buffer, offset, remaining);
                if (size < 0) break;
                remaining -= size;
                offset += size;
            } catch (IOException e) {
                throw new RuntimeException("Unable to create template for generating EDI", e);
            }
        }
        // Only the characters read are used, so the template is at most 300 characters long.
        return String.valueOf(buffer, 0, offset);
    }

    public HandlerFactory getHandlerFactory() {
        return handlerFactory;
    }

    public void setHandlerFactory(HandlerFactory handlerFactory) {
        this.handlerFactory = handlerFactory;
    }

    /**
     * The factory is also the file name generator. saxHandler holds only the latest document, so
     * each createDocument must be matched by its closeDocument before the next one.
     */
    public static class DefaultHandlerFactory extends FileSequenceNameGenerator implements HandlerFactory {
        protected final String templateString;
        protected DomBuildingSaxHandler saxHandler;

        public DefaultHandlerFactory(String templateString, String fileNamePattern) {
            super(fileNamePattern);
            this.templateString = templateString;
        }

        @Override
        public ContentHandler createDocument() throws Exception {
            // Each time this is called we make a new SAX
            // handler that builds a new DOM.

            count++;
            saxHandler = new DomBuildingSaxHandler();
            return saxHandler;
        }

        @Override
        public void closeDocument(ClosingDetails closingDetails) throws IOException {

            String outName;
            File outFile;
            // Names are drawn until one names no existing file, so existing files are never
            // overwritten. The loop ends only once generateName yields an unused name.
            do {
                outName = generateName();
                outFile = new File(outName);
            } while (outFile.exists());

            report(outName, closingDetails);

            Document doc = saxHandler.getDocument();

            // A fresh reader over the template is made for each output, since a reader can be
            // consumed only once.
            InputSource template = new InputSource(new StringReader(templateString));

            // FileWriter writes with the default charset.
            try (Writer outputWriter = new FileWriter(outFile)){
            EDIWriter ediWriter = EDIWriterFactory.createEDIWriter(template);
            ediWriter.setDocument(doc);
            ediWriter.write(outputWriter);
            } catch (SAXException e) {
                // closeDocument may only throw IOException, so SAXException is wrapped.
                throw new RuntimeException("Unable to generate EDI output", e);
            }

        }

        public String getTemplateString() {
            return templateString;
        }

        public void report(String outName, ClosingDetails closingDetails) {
            // Progress goes to standard output, one line per output file.
            System.out.println("Generating EDI into file " + outName +
                    ", interchange control " + closingDetails.getInterchangeControlNumber() +
                    ", group control " + closingDetails.getGroupControlNumber() +
                    ", document control " + closingDetails.getDocumentControlNumber() +
                    ", document type " + closingDetails.getDocumentType());
        }

        @Override
        public void markEndOfStream() {
            // Nothing to do at the end of the stream.
        }
    }

    /*
     * The main method creates an instance of EdiSplitterToEdi
     * and runs it with the input filename and output filename pattern
     * given on the command line. Both are required.
     */

    public static void main(String args[]) {

        CommandLine commandLine = new CommandLine(args);
        String inFileName = commandLine.getPosition(0), outFileNamePattern = commandLine.getOption("o");
        String transactionLimit = commandLine.getOption("limit");

        // badArgs always throws, so nothing below runs without both arguments.
        if (inFileName == null || outFileNamePattern == null) badArgs();

        // First, read the template from the start of the input file.

        String templateString = null;
        // The template is read through its own stream, which is closed here. The input stream
        // opened below therefore still starts at the first byte.
        try (Reader templateReader = new InputStreamReader(new FileInputStream(inFileName), StandardCharsets.ISO_8859_1)) {
            templateString = establishTemplate(templateReader);
        }
        catch (IOException e) {
            System.out.print(e.getMessage());
            throw new RuntimeException(e.getMessage());
        }

        try (Reader inputReader = new InputStreamReader(new FileInputStream(inFileName), StandardCharsets.ISO_8859_1)) {

            EdiSplitterToEdi tool = new EdiSplitterToEdi(inputReader, templateString, outFileNamePattern);
            if (transactionLimit != null) {
                try {
                    // An unparsable limit is ignored and leaves the limit at 0, which run does not
                    // pass on.
                    tool.setTransactionCountLimit(Integer.parseInt(transactionLimit));
                } catch (NumberFormatException nfe) {
                    // default to no limit
                }
            }
            tool.run();

        } catch (SAXException | IOException e) {
            System.out.print(e.getMessage());
            throw new RuntimeException(e.getMessage());
        }

        String lineSeparator = System.getProperty("line.separator");
        // count is the number of createDocument calls made during run.
        System.out.print(lineSeparator + "EDI input parsed into " + count + " EDI output files" + lineSeparator);
    }

    private static void badArgs() {
        System.err.println("Usage: EDISplitter inputFile  -o outputFilenamePattern");
        throw new RuntimeException("Missing or invalid command line arguments");
    }

    public static int getCount() {
        return count;
    }

    public String nextName() {
        // Only a DefaultHandlerFactory can generate names; any other factory gives an empty
        // string.
        if (!(handlerFactory instanceof DefaultHandlerFactory)) return "";

        return ((DefaultHandlerFactory)handlerFactory).generateName();
    }

    public void setTransactionCountLimit(int transactionCountLimit) {
        this.transactionCountLimit = transactionCountLimit;
    }

    public int getTransactionCountLimit() {
        return transactionCountLimit;
    }

    protected final InputSource inputSource;
    protected static int count;
    protected HandlerFactory handlerFactory;
    protected int transactionCountLimit;
}
