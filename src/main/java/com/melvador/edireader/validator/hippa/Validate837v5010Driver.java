/*
 * Command-line entry point that validates the EDI file named by the first argument with
 * Validate837v5010. It prints the report and then one line for each compliance error. The
 * acknowledgment is collected in a StringWriter and never printed.
 */
package com.melvador.edireader.validator.hippa;

import com.melvador.edireader.util.CommandLine;
import com.melvador.edireader.validator.ComplianceError;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.List;

public class Validate837v5010Driver
{

    public static void main(String[] args)
    {
        CommandLine commandLine = new CommandLine(args);

        // try-with-resources closes the reader once validation is done, and an IOException from
        // closing is rethrown unchecked.
        try (Reader inputReader = createInputReader(commandLine.getPosition(0))) {
            StringWriter report = new StringWriter();
            StringWriter ackOutput = new StringWriter();

            List<ComplianceError> complianceErrors = new Validate837v5010().validate(inputReader, report, ackOutput);
            System.out.println(report);

            for (ComplianceError e : complianceErrors) {
                System.out.println(e);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static Reader createInputReader(String inputFileName)
    {
        Reader inputReader;

        // A null first position means no file name was given, and it becomes a RuntimeException
        // before any file access.
        if (inputFileName == null) {
            throw new RuntimeException("Missing command lne argument: EDI filename");
        }

        try {
            inputReader = new FileReader(inputFileName);
        } catch (FileNotFoundException e) {
            throw new RuntimeException("Cannot find input file " + inputFileName);
        }

        return inputReader;
    }

}
