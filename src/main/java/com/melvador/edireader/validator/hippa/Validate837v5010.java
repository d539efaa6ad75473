/*
 * Validates an 837 EDI stream against a model built from the 837-Q1A1.xsd classpath resource,
 * writes a report and an acknowledgment, and returns the compliance errors. Each call to validate
 * builds a fresh model through createModel, which reads the XSD via getXsdStream. A missing
 * resource or a failed build ends the call with a RuntimeException.
 */
package com.melvador.edireader.validator.hippa;

import com.melvador.edireader.model.EdiModel;
import com.melvador.edireader.validator.ComplianceError;
import com.melvador.edireader.validator.Validator;
import com.melvador.edireader.x12xsd.ModelBuilderFromX12Xsd;

import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.List;

import org.xml.sax.InputSource;

public class Validate837v5010
{
    /**
     * Resolved through the class loader, so the name is taken from the classpath root with no
     * leading slash.
     */
    public static final String XSD = "837-Q1A1.xsd";

    public List<ComplianceError> validate(Reader inputReader, Writer report, Writer acknowledgment)
    {
        Validator validator = new Validator();
        validator.setEdiModel(createModel());
        validator.setEdiSource(new InputSource(inputReader));
        validator.setReport(report);
        validator.setOutput(acknowledgment);
        validator.run();

        return validator.getComplianceErrors();
    }

    private EdiModel createModel()
    {
        ModelBuilderFromX12Xsd builder = new ModelBuilderFromX12Xsd();
        try {
            return builder.build(getXsdStream());
        } catch (Exception e) {
            throw new RuntimeException("Unable to build EDI model", e);
        }
    }

    private InputStream getXsdStream()
    {
        InputStream resourceAsStream = getClass().getClassLoader().getResourceAsStream(XSD);
        if (resourceAsStream == null) {
            throw new RuntimeException("Unable to access classpath resource " + XSD);
        }
        return resourceAsStream;
    }
}
