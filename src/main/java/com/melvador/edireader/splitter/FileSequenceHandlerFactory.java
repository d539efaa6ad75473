/*
 * Turns each split-off document into a DOM and writes it to a file whose name carries a
 * zero-padded sequence number. createDocument increments the count and returns a fresh
 * DOM-building handler. closeDocument then names the file from that count and reads the DOM from
 * the handler created last, so the two calls must alternate. When validation is on, closeDocument
 * also runs the DOM through a validator and merges the resulting compliance errors into it before
 * serializing it.
 */
package com.melvador.edireader.splitter;

import com.melvador.edireader.model.EdiModel;
import com.melvador.edireader.util.dom.DomBuildingSaxHandler;
import com.melvador.edireader.validator.ComplianceError;
import com.melvador.edireader.validator.ComplianceErrorsMerger;
import com.melvador.edireader.validator.ValidatorSaxHandler;

import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.ContentHandler;

public class FileSequenceHandlerFactory implements HandlerFactory {
    private final EdiModel validationModel;
    private final boolean isValidate;

    private String filenameSuffix;
    private String filenamePrefix;
    private int sequenceNumberLength;

    private DomBuildingSaxHandler saxHandler;
    private int count;
    private final List<String> fileNames = new ArrayList<>();

    public FileSequenceHandlerFactory(final String fileNamePattern, EdiModel validationModel, final boolean isValidate) {
        establishPattern(fileNamePattern);
        this.validationModel = validationModel;
        this.isValidate = isValidate;
    }

    @Override
    public ContentHandler createDocument() throws Exception {
        // The count is raised before the name is generated, so the first document is written with
        // sequence number 1.
        count++;
        saxHandler = new DomBuildingSaxHandler();
        return saxHandler;

    }

    @Override
    public void closeDocument(ClosingDetails closingDetails) throws IOException {

        String xmlFilename = generateName();

        final Document dom = saxHandler.getDocument();
        DOMSource source = new DOMSource(dom);
        TransformerFactory transformerFactory = TransformerFactory.newInstance();

        // Validation needs both the flag and a model. Without a model, the document is written
        // unvalidated even if the flag is set.
        if (isValidate && validationModel != null) {
            ValidatorSaxHandler validator = new ValidatorSaxHandler(validationModel, new StringWriter());
            SAXResult result = new SAXResult(validator);
            List<ComplianceError> complianceErrors;
            try {
                Transformer transformer = transformerFactory.newTransformer();
                // An identity transform replays the DOM as SAX events into the validator.
                transformer.transform(source, result);
                complianceErrors = validator.getComplianceErrors();
                System.out.println(xmlFilename + " with " + (complianceErrors.isEmpty() ? "no" : complianceErrors.size()) + " compliance errors");
            } catch (TransformerException e) {
                throw new IOException("Unable to validate EDI data");
            }

            final ComplianceErrorsMerger merger = new ComplianceErrorsMerger();
            // The merge changes the same DOM that source wraps. The file written below therefore
            // includes the compliance errors.
            merger.merge(dom, complianceErrors);
        }

        // The try-with-resources block closes the writer even when serialization fails.
        try (FileWriter out = new FileWriter(xmlFilename)) {
            transformerFactory.newTransformer().transform(source, new StreamResult(out));
        } catch (TransformerException e) {
            throw new IOException("Unable to generate XML output");
        }
        // A name is recorded only after its file has been written successfully.
        fileNames.add(xmlFilename);

    }

    @Override
    public void markEndOfStream() {
    }

    // fileNamePattern: prefix  '-' 000  .suffix

    private void establishPattern(final String fileNamePattern) {
        // The pattern is split on a hyphen followed by two or more zeros, and only the first such
        // run counts. For "SplitEdi-0000.xml" this gives "SplitEdi" and ".xml". A pattern with no
        // "-00" throws.
        final String[] splitResult = fileNamePattern.split("-00+", 2);
        if (splitResult.length < 2) {
            throw new RuntimeException("Invalid naming pattern: " + fileNamePattern);
        }

        filenamePrefix = splitResult[0] + '-';
        filenameSuffix = splitResult[1];
        // The digit width is whatever the prefix and suffix leave over. For the default pattern
        // that is 17 - 9 - 4 = 4, since the width also includes the hyphen-free zeros.
        sequenceNumberLength = fileNamePattern.length() - filenamePrefix.length() - filenameSuffix.length();
    }

    private String generateName() {
        // Adding 1000000000 gives a ten-digit string with leading zeros below the count. Its last
        // digits form the padded number. For count 7 and width 4, "1000000007" becomes "0007",
        // giving "SplitEdi-0007.xml".
        String sequenceDigits = "" + (1000000000 + count);
        sequenceDigits = sequenceDigits.substring(sequenceDigits.length() - sequenceNumberLength);
        return filenamePrefix + sequenceDigits + filenameSuffix;
    }

    public int getCount() {
        return count;
    }

    /**
     * The names of the files written, one per interchange split off, in order.
     */
    public List<String> getFileNames() {
        // The live list is returned, not a copy.
        return fileNames;
    }
}
