/*
 * Validates an 824 interchange against the model supplied by SampleModel824 and prints the result
 * to standard output. main picks its input from the first positional argument, or uses the
 * built-in SAMPLE_824 text when that argument is null. It passes the input to a fresh Validator
 * together with two StringWriters, one for the progress report and one for the acknowledgment. It
 * then prints the report, followed by one line per compliance error.
 */
package com.melvador.edireader.validator;

import com.melvador.edireader.model.EdiModel;
import com.melvador.edireader.model.SampleModel824;
import com.melvador.edireader.util.CommandLine;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

import org.xml.sax.InputSource;

public class Validate824 {

    /**
     * Built-in interchange that is read when no input file name is given.
     */
    public static final String SAMPLE_824 =
            "ISA~00~          ~00~          ~ZZ~04000          ~ZZ~58401          ~040714~1003~U~00204~000038449~0~P~<" + "$GS~AG~04000~58401~040714~1003~38327~X~002040CHRY" + "$ST~824~000042460" + "$BGN~11~07141005162~040714~1003" + "$N1~SU~~92~58401O" + "$N1~SF~~92~58401O" + "$N1~~~92~05304" + "$N1~MA~~92~05304~x" + "$OTI~IA~SI~AC32804~~~~~~~856" + "$REF~BM~AC32804" + "$REF~PK~00032804" + "$REF~PM~52069902AA" + "$DTM~009~040714~1003~ED" + "$DTM~011~040714" + "$OTI~IA~SI~AC32804~~~~~~~856" + "$REF~BM~AC32804" + "$REF~PK~00032804" + "$REF~PM~0CP00015" + "$DTM~009~040714~1003~ED" + "$DTM~011~040714" + "$OTI~IA~SI~AC32804~~~~~~~856" + "$REF~BM~AC32804" + "$REF~PK~00032804" + "$REF~PM~0CD03536" + "$DTM~009~040714~1003~ED" + "$DTM~011~040714" + "$OTI~IA~SI~AC32804~~~~~~~856" + "$REF~BM~AC32804" + "$REF~PK~00032804" + "$REF~PM~0CP00016" + "$DTM~009~040714~1003~ED" + "$DTM~011~040714" + "$SE~31~000042460" + "$GE~1~38327" + "$IEA~1~000038449" + "$";

    private final EdiModel model;

    public Validate824() {
        // The model is built once per instance and reused by every validate call on it.
        model = new SampleModel824().getModel();
    }

    /**
     * Uses a new Validator on each call, so no errors or acknowledgment carry over between inputs;
     * report must be non-null, because run() throws IllegalArgumentException otherwise.
     */
    private List<ComplianceError> validate(
            Reader inputReader,
            Writer report,
            Writer acknowledgment
    ) {
        Validator validator = new Validator();
        validator.setEdiModel(model);
        validator.setEdiSource(new InputSource(inputReader));
        validator.setReport(report);
        validator.setOutput(acknowledgment);
        // run() must follow all the setters; it writes progress to report and fills the compliance
        // error list read on the next line.
        validator.run();

        return validator.getComplianceErrors();
    }

    public static void main(String[] args) {
        CommandLine commandLine = new CommandLine(args);

        // The try-with-resources closes the FileReader or StringReader after validation, whether
        // validation succeeds or throws.
        try (Reader inputReader = createInputReader(commandLine.getPosition(0))) {
            StringWriter report = new StringWriter();
            StringWriter ackOutput = new StringWriter();

            List<ComplianceError> complianceErrors = new Validate824().validate(inputReader, report, ackOutput);

            // The acknowledgment written to ackOutput is not printed; only the report and the
            // errors are.
            System.out.println(report);

            for (ComplianceError complianceError : complianceErrors)
                System.out.println(complianceError);
        } catch (IOException e) {
            // Closing the reader is the only call here that declares IOException, and it is
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    private static Reader createInputReader(String inputFileName) {
        Reader inputReader;

        if (inputFileName == null) {
            inputReader = new StringReader(SAMPLE_824);
        } else {
            try {
                inputReader = new FileReader(inputFileName);
            } catch (FileNotFoundException e) {
                // A missing file becomes an unchecked exception whose message names the file.
                throw new RuntimeException("Cannot find input file " + inputFileName);
            }
        }
        return inputReader;
    }
}
