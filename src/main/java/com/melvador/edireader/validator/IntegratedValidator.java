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

/**
 * Executes a pipeline of SAX filters to generate XML output from EDI while
 * processing SAX events to detect compliance errors.
 * The XML output is annotated with the compliance errors found, and
 * a compliance report is written to standard output.
 * Collaborating classes and their responsibilities:<ol>
 * <li>EDIReader reads the EDI input stream to produce SAX events</li>
 * <li>LookAheadXMLFilter allows a downstream consumer to 'look ahead' at upcoming SAX events</li>
 * <li>AnnotatorSaxFilter annotates the SAX events using the EDI model</li>
 * <li>TeeFilter passes the events both to the DOM being built and to a ValidatorSaxHandler</li>
 * <li>ValidatorSaxHandler collects compliance errors and writes the compliance report</li>
 * <li>ComplianceErrorsMerger adds the compliance errors to the DOM</li>
 * <li>A transformer writes the DOM as XML output</li>
 * </ol>
 */

public class IntegratedValidator
{
  private EdiModel model;
  private Writer xmlOutput;

  public IntegratedValidator()
  {
  }

  public void setModel(EdiModel model)
  {
    this.model = model;
  }

  public EdiModel getModel()
  {
    return model;
  }

  public void setXmlOutput(Writer xmlOutput)
  {
    this.xmlOutput = xmlOutput;
  }

  /**
   * Reads EDI from the reader, prints the compliance report to standard output and writes the
   * annotated XML to the writer given to setXmlOutput. That writer must be set before this call.
   * Any processing failure is rethrown as a RuntimeException.
   */
  public void validate(Reader reader)
  {
    AnnotatorSaxFilter annotatorFilter = new AnnotatorSaxFilter(model);

    EDIReader ediReader = new EDIReader();

    // Only a SegmentCountException is reported as handled; every other syntax exception returns
    // false.
    ediReader.setSyntaxExceptionHandler(syntaxException -> {
      if (syntaxException instanceof SegmentCountException) {
        return true;
      } else {
        return false;
      }
    });

    // the downstream filter can 'look ahead' to see the next SAX event from upstream
    LookAheadXMLFilter lookAheadXMLFilter = new LookAheadXMLFilter(ediReader);

    // The annotator reads events through the look-ahead filter and also holds it to peek at
    // upcoming events, so both calls take the same instance.
    annotatorFilter.setParent(lookAheadXMLFilter);
    annotatorFilter.setLookAhead(lookAheadXMLFilter);

    // This sets a JVM-wide system property before the transform below starts the parse.
    System.setProperty("EDIREADER_PLUGIN_PACKAGE", "com.melvador.plugin.none");

    DOMResult domResult = new DOMResult();

    TeeFilter teeFilter = new TeeFilter(annotatorFilter);

    SAXSource saxSource = new SAXSource(teeFilter, new InputSource(reader));

    StringWriter complianceReport = new StringWriter();
    ValidatorSaxHandler validatorSaxHandler = new ValidatorSaxHandler(model, complianceReport);

    // The handler must be attached before the transform, because the transform drives events to
    // both the DOM and the validator.
    teeFilter.setSecondarySaxHandler(validatorSaxHandler);

    try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      // An identity transform: pulling from the SAX source runs the whole pipeline and builds the
      // DOM.
      transformer.transform(saxSource, domResult);
    } catch (Exception e) {
      throw new RuntimeException("Unable to process EDI input", e);
    }

    // The report and the error list are complete only after the transform has returned.
    System.out.println(complianceReport);

    List<ComplianceError> complianceErrors = validatorSaxHandler.getComplianceErrors();
    // Merging needs the finished DOM, so it follows the first transform. The second transform
    // serializes the merged result.
    new ComplianceErrorsMerger().merge((Document) domResult.getNode(), complianceErrors);

    StreamResult streamResult = new StreamResult(xmlOutput);

    try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.transform(new DOMSource(domResult.getNode()), streamResult);
    } catch (Exception e) {
      throw new RuntimeException("Unable to produce XML output from DOM", e);
    }
  }
}
