/*
 * Unlike Validate837v5010, the model is built from an XSD file path given on the command line
 * instead of from a classpath resource. main opens the input, builds the model, runs the Validator
 * with the report held in memory, and then prints the report and each compliance error. The
 * acknowledgment writer is a throwaway StringWriter.
 */
package com.melvador.edireader.validator.hippa;

import com.melvador.edireader.model.EdiModel;
import com.melvador.edireader.util.CommandLine;
import com.melvador.edireader.validator.ComplianceError;
import com.melvador.edireader.validator.Validator;
import com.melvador.edireader.x12xsd.ModelBuilderFromX12Xsd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

import org.xml.sax.InputSource;

/**
 * This demonstration program runs a generic EDI Validator against a single EDI source.
 * It requires two command line arguments. In order, these are (1) the EDI input file, and
 * (2) the XSD from which the model should be created.
 */
public class ValidatorDriver
{

    public static void main(String[] args)
    {
        CommandLine commandLine = new CommandLine(args);

        // The input reader is opened before the XSD argument is looked at, so a missing or
        // unreadable input file is reported first, even when the XSD argument is absent as well.
        try (Reader inputReader = createInputReader(commandLine.getPosition(0))) {

            EdiModel model = createModelFromXsd(commandLine.getPosition(1));

            StringWriter report = new StringWriter();
            StringWriter ackOutput = new StringWriter();

            Validator validator = new Validator();
            validator.setEdiModel(model);
            validator.setEdiSource(new InputSource(inputReader));
            validator.setReport(report);
            validator.setOutput(new StringWriter());  // generated acknowledgment is discarded

            validator.run();
            System.out.println(report);

            // Errors are read only after run() has returned, and the loop is skipped when the
            // count is zero.
            if (validator.getComplianceErrorCount() > 0) {
                for (ComplianceError e : validator.getComplianceErrors()) {
                    System.out.println(e);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static Reader createInputReader(String inputFileName)
    {
        Reader inputReader;

        // Same check as in Validate837v5010Driver: a null first position becomes a
        // RuntimeException before FileReader is called.
        if (inputFileName == null) {
            throw new RuntimeException("Missing command lne argument: EDI filename");
        }

        try {
            inputReader = new FileReader(inputFileName);
        } catch (FileNotFoundException e) {
            // The message names the file, but the FileNotFoundException is not attached as the
            // cause.
            throw new RuntimeException("Cannot find input file " + inputFileName);
        }

        return inputReader;
    }

    private static EdiModel createModelFromXsd(String xsdFileName)
    {
        if (xsdFileName == null) {
            throw new RuntimeException("Missing command lne argument: XSD filename");
        }

        File xsdFile = new File(xsdFileName);
        // Existence is checked before the builder is called, so a wrong path gets a message that
        // names it.
        if (!xsdFile.exists()) {
            throw new RuntimeException("Cannot read XSD from " + xsdFileName);
        }

        ModelBuilderFromX12Xsd builder = new ModelBuilderFromX12Xsd();
        try {
            return builder.build(new File(xsdFileName));
        } catch (Exception e) {
            // Any builder failure is wrapped, and the original exception is kept as the cause.
            throw new RuntimeException("Unable to build EDI model", e);
        }
    }
}
