package com.melvador.edireader.validator;

import com.melvador.edireader.EDIReader;
import com.melvador.edireader.error.SegmentCountException;
import com.melvador.edireader.model.EdiModel;
import com.melvador.edireader.util.sax.LookAheadXMLFilter;

import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class IntegratedValidator {
    private EdiModel model;
    private Writer xmlOutput;

    public void setModel(EdiModel model) {
        this.model = model;
    }

    public EdiModel getModel() {
        return model;
    }

    public void setXmlOutput(Writer xmlOutput) {
        this.xmlOutput = xmlOutput;
    }

    /**
     * Pipeline: EDIReader, then look-ahead filter, then annotator, then tee. The tee feeds both
     * the DOM result and the validator handler.
     */
    public void validate(Reader reader) {

        final AnnotatorSaxFilter annotatorFilter = new AnnotatorSaxFilter(model);

        EDIReader ediReader = new EDIReader();
        // Only SegmentCountException makes the handler return true. Every other syntax exception
        // returns false.
        ediReader.setSyntaxExceptionHandler(syntaxException -> (syntaxException instanceof SegmentCountException) ? true : false);

        LookAheadXMLFilter lookAheadXMLFilter = new LookAheadXMLFilter(ediReader);

        annotatorFilter.setParent(lookAheadXMLFilter);
        // The same filter serves as the annotator's parent and as its look-ahead source.
        annotatorFilter.setLookAhead(lookAheadXMLFilter);

        // set the system property to disable all of the plug-ins
        System.setProperty("EDIREADER_PLUGIN_PACKAGE", "com.melvador.plugin.none");

        DOMResult domResult = new DOMResult();

        TeeFilter teeFilter = new TeeFilter(annotatorFilter);

        SAXSource source = new SAXSource(teeFilter, new InputSource(reader));

        StringWriter complianceReport = new StringWriter();
        ValidatorSaxHandler validatorSaxHandler = new ValidatorSaxHandler(model, complianceReport);

        teeFilter.setSecondarySaxHandler(validatorSaxHandler);

        // transform the source and the handlers to the result document
        try {
            Transformer transformer = TransformerFactory.newInstance()
                    .newTransformer();
            // This transform drives the parse, and compliance errors are collected during it. The
            // merge below must run afterwards.
            transformer.transform(source, domResult);
        } catch (Exception e) {
            throw new RuntimeException("Unable to process EDI input", e);
        }

        System.out.println(complianceReport);

        List<ComplianceError> complianceErrors = validatorSaxHandler.getComplianceErrors();
        new ComplianceErrorsMerger().merge((Document) domResult.getNode(), complianceErrors);

        // xmlOutput must be set before validate is called.
        StreamResult streamResult = new StreamResult(xmlOutput);
        try {
            Transformer transformer = TransformerFactory.newInstance()
                    .newTransformer();
            transformer.transform(new DOMSource(domResult.getNode()), streamResult);
        } catch (Exception e) {
            throw new RuntimeException("Unable to produce XML output from DOM", e);
        }
    }
}
