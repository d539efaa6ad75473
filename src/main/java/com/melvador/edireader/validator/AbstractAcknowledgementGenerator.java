/*
 * Base for generators that turn an EDI template and a list of compliance errors into an
 * acknowledgement on a Writer. generate checks that both the template and the writer are set. With
 * no errors it copies the template unchanged; otherwise it parses the template into a DOM, lets
 * the subclass's edit change it, and renders the result back to EDI. setValues is a shared helper
 * for filling a segment's leading elements.
 */
package com.melvador.edireader.validator;

import com.melvador.edireader.util.dom.DocumentUtil;
import com.melvador.ediwriter.EDIWriter;
import com.melvador.ediwriter.EDIWriterFactory;

import java.io.StringReader;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public abstract class AbstractAcknowledgementGenerator implements AcknowledgementGenerator {

    /**
     * generate flushes and closes this writer when it finishes, so every further call needs a new
     * writer set first.
     */
    protected Writer outputWriter;
    protected String template;

    @Override
    public void setOutputWriter(Writer writer) {
        outputWriter = writer;
    }

    @Override
    public void setTemplate(String template) {
        this.template = template;
    }

    protected String emptyInsteadOfNull(String value) {
        return value == null ? "" : value;
    }

    protected void confirmConfiguration() {
        if (template == null)
            throw new IllegalArgumentException("EDI template not set");

        if (outputWriter == null)
            throw new IllegalArgumentException("Output Writer not set");
    }

    @Override
    public void generate(List<ComplianceError> complianceErrors) throws Exception {

        // Throws IllegalArgumentException before anything is written if the template or writer is
        // missing; a null error list throws at the size check below.
        confirmConfiguration();

        if (complianceErrors.size() == 0) {
            // just copy the template if there are no errors
            outputWriter.write(template);
        } else {
            // build and edit the DOM from the template
            InputSource inputSource = new InputSource(new StringReader(template));
            Document doc = DocumentUtil.getInstance().buildDocumentFromEdi(inputSource);

            edit(doc, complianceErrors);

            // Get a EDIWriter and render the DOM in EDI syntax.
            inputSource = new InputSource(new StringReader(template));
            EDIWriter writer = EDIWriterFactory.createEDIWriter(inputSource);
            writer.setDocument(doc);
            writer.write(outputWriter);
        }
        outputWriter.flush();
        outputWriter.close();
    }

    protected abstract void edit(Document doc, List<ComplianceError> complianceErrors);

    /**
     * Fills up to the first four "element" children, in document order, with the given values. A
     * null value or a missing element leaves that position unchanged, and any children after the
     * fourth are ignored. For example, ("R", null, null, null) sets only the first element's text.
     * A segment with no element children throws.
     */
    protected void setValues(Element clonedSegment, String one, String two, String three, String four) {

        List<Element> elementList = DocumentUtil.getChildren(clonedSegment, "element");
        if (elementList == null || elementList.size() < 1) {
            throw new RuntimeException("Unable to find elements in cloned segment");
        }
        Iterator<Element> iterator = elementList.iterator();
        Element e1 = null;
        Element e2 = null;
        Element e3 = null;
        Element e4 = null;
        if (iterator.hasNext())
            e1 = iterator.next();

        if (iterator.hasNext())
            e2 = iterator.next();

        if (iterator.hasNext())
            e3 = iterator.next();

        if (iterator.hasNext())
            e4 = iterator.next();

        if (one != null && e1 != null)
            e1.setTextContent(one);
        if (two != null && e2 != null)
            e2.setTextContent(two);
        if (three != null && e3 != null)
            e3.setTextContent(three);
        if (four != null && e4 != null)
            e4.setTextContent(four);
    }
}
