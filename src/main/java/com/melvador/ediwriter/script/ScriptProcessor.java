/*
 * Loads marked-up EDI text into a DOM, lets a Script fill in values in that DOM, then prunes
 * whatever the script left unfilled and writes EDI from what remains. The markup goes through
 * editMarkup, which strips comment and blank lines, and then through an EDIReader that an identity
 * Transformer copies into a DOM. The reader's delimiters are kept in an EnvelopeSpecification so
 * the output can reuse them. The intended order is: construct, which loads the markup; then
 * runScript; then generateEdi, which normalizes and writes. All three steps share and change the
 * same ediDom.
 */
package com.melvador.ediwriter.script;

import com.melvador.edireader.EDIReader;
import com.melvador.edireader.error.RecoverableSyntaxException;
import com.melvador.edireader.plugin.AbstractPluginControllerFactory;
import com.melvador.edireader.plugin.PluginControllerFactory_ClasspathESD;
import com.melvador.edireader.util.FixedLength;
import com.melvador.edireader.util.dom.DocumentUtil;
import com.melvador.edireader.util.dom.EdiDom;
import com.melvador.ediwriter.EDIWriter;
import com.melvador.ediwriter.EDIWriterFactory;
import com.melvador.ediwriter.envelope.EnvelopeSpecification;
import com.melvador.ediwriter.envelope.EnvelopeSpecificationImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.lang.invoke.MethodHandles;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ScriptProcessor {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass().getSimpleName());

    private final AbstractPluginControllerFactory pluginControllerFactory = new PluginControllerFactory_ClasspathESD();

    private Document ediDom;

    private Element transactionElement;

    private EnvelopeSpecification envelopeSpecification;

    public ScriptProcessor(File ediMarkup) {
        // The check runs before the file is opened, so a missing path or a directory fails with a
        // readable message; fatal always throws, so execution stops here.
        if (!ediMarkup.exists() || !ediMarkup.isFile())
            fatal("Unable to find EDI markup: " + ediMarkup.getAbsolutePath());
        logger.info("Loading EDI markup: {}", ediMarkup.getAbsolutePath());
        // Only IOException is caught here, and loadMarkup wraps its own failures in a
        // RuntimeException, which passes through unchanged. editMarkup also closes this reader;
        // closing a Reader twice has no effect.
        try (Reader source = new FileReader(ediMarkup)) {
            loadMarkup(source);
        } catch (IOException e) {
            fatal("Unable to read EDI markup file: " + ediMarkup.getAbsolutePath());
        }
    }

    /**
     * The reader is read to its end and closed by editMarkup, so callers should not reuse it.
     */
    public ScriptProcessor(Reader markupSource) {
        loadMarkup(markupSource);
    }

    public Document getEdiDom() {
        return ediDom;
    }

    private void loadMarkup(Reader markupSource) {
        try {
            final EDIReader ediReader = new EDIReader();
            ediReader.setPluginControllerFactory(pluginControllerFactory);
            // The handler returns true only for recoverable syntax exceptions and false for every
            // other kind.
            ediReader.setSyntaxExceptionHandler(syntaxException -> {
                if (syntaxException instanceof RecoverableSyntaxException) return true;
                return false;
            });
            // A transformer with no stylesheet copies the SAX events produced by the EDIReader
            // unchanged into the DOMResult, which is how the DOM is built.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DOMResult domResult = new DOMResult();
            String editedEdiMarkup = editMarkup(markupSource);
            transformer.transform(new SAXSource(ediReader, new InputSource(new StringReader(editedEdiMarkup))), domResult);
            // The delimiters are read after the transform, so they reflect the markup the reader
            // has just consumed; generateEdi passes this specification to the writer.
            envelopeSpecification = new EnvelopeSpecificationImpl();
            envelopeSpecification.setDelimiter(ediReader.getDelimiter());
            envelopeSpecification.setSubDelimiter(ediReader.getSubDelimiter());
            envelopeSpecification.setSubSubDelimiter(ediReader.getSubSubDelimiter());
            envelopeSpecification.setRepetitionSeparator(ediReader.getRepetitionSeparator());
            envelopeSpecification.setRelease(ediReader.getRelease());
            envelopeSpecification.setTerminator(ediReader.getTerminator());
            envelopeSpecification.setTerminatorSuffix(ediReader.getTerminatorSuffix());
            ediDom = (Document) domResult.getNode();
            // normalize prunes only below this element, so envelope segments outside the
            // transaction are never removed.
            transactionElement = DocumentUtil.position(ediDom.getDocumentElement(), "interchange", "group", "transaction");
        } catch (Exception e) {
            // Any failure, including parse errors and I/O errors raised in editMarkup, is rethrown
            // as a RuntimeException that carries only the original message.
            throw new RuntimeException(e.getMessage());
        }
        logger.info("EDI markup loaded");
    }

    /**
     * Runs a script that modifies the DOM using helper methods in the Script
     * class, typically substituting values at locations in the markup which
     * have replacement pattern markup insertions.
     */
    public void runScript(Script script) {
        logger.info("Running script");
        // setDocument must come before run, so the script's interchange, group and transaction
        // fields point into this processor's DOM; the script's edits are therefore what normalize
        // and generateEdi later see.
        script.setDocument(ediDom);
        script.run();
    }

    public void generateEdi(Writer ediOutput) throws IOException, SAXException {
        logger.info("Writing EDI output");
        // Pruning happens on every call and changes ediDom in place, so a second call writes from
        // the already pruned tree.
        normalize();

        EDIWriter ediWriter = EDIWriterFactory.createEDIWriter(ediDom);
        // This is non-null after loading unless the setter replaced it with null, in which case no
        // specification is handed to the writer.
        if (envelopeSpecification != null)
            ediWriter.setEnvelopeSpecification(envelopeSpecification);
        ediWriter.write(ediOutput);
    }

    private void fatal(String message) {
        logger.error(message);
        throw new RuntimeException(message);
    }

    /**
     * Post-script step of normalization on the transaction level of the DOM.
     */
    public void normalize() {
        logger.info("Normalizing DOM");
        // The dump walks the whole transaction subtree, so it runs only when debug logging is on.
        if (logger.isDebugEnabled())
            Script.dump("...DOM before normalization", transactionElement);
        removeUnmappedItems(transactionElement);
        if (logger.isDebugEnabled())
            Script.dump("...DOM after normalization", transactionElement);
    }

    /**
     * Recursively prunes a loop. A segment survives if a Script marked it with keep="true" or if
     * none of its elements holds a pattern. If the first segment of an explicit loop is discarded,
     * the whole loop goes and the method returns at once. The transaction element is not tagged
     * "loop", so its first segment is removed on its own.
     */
    private void removeUnmappedItems(Element loopElement) {
        boolean isFirstSegment = true;
        final boolean isExplicitLoop = "loop".equals(loopElement.getTagName());
        for (Element child : DocumentUtil.getChildren(loopElement)) {
            if (child.getTagName().equals("segment")) {
                boolean discardSegment = true;
                // For example, a REF segment whose REF02 is still {refnum} and was never set by
                // the script is neither kept nor static, so it is discarded.
                if ("true".equals(child.getAttribute("keep")) || isStaticSegment(child)) {
                    discardSegment = false;
                }

                if (discardSegment) {
                    // For example, an N1 loop whose leading N1 segment still holds a pattern is
                    // removed together with all of its nested loops and segments.
                    if (isFirstSegment && isExplicitLoop) {
                        logger.debug(Script.segmentAsString("... removing loop containing", child));
                        Node loop = child.getParentNode();
                        loop.getParentNode().removeChild(loop);
                        return;
                    }

                    logger.debug(Script.segmentAsString("... removing segment", child));
                    child.getParentNode().removeChild(child);
                } else {
                    // A kept segment can still hold patterns in elements the script did not set;
                    // those patterns are blanked below so no braces reach the output.
                    for (Element ediElement : DocumentUtil.getChildren(child)) {
                        if ("yes".equals(ediElement.getAttribute("Composite"))) {
                            Element lastSubElementWithData = null;
                            List<Element> subElements = DocumentUtil.getChildren(ediElement);
                            // For example, sub-elements "A", "{x}", "B", "{y}" become "A", "",
                            // "B", "": "B" is the last one with data, so "{y}" is dropped after
                            // it, while the empty second one stays to hold B's position.
                            for (Element subElement : subElements) {
                                boolean containsData = removeReplacementPattern(subElement);
                                if (containsData)
                                    lastSubElementWithData = subElement;
                            }

                            // If the composite element does not include any sub-elements bearing
                            // data, then remove the composite element entirely.
                            if (lastSubElementWithData == null) {
                                // The continue skips the trailing-trim step, because the composite
                                // has already been detached.
                                ediElement.getParentNode().removeChild(ediElement);
                                continue;
                            }

                            // Remove the trailing sub-elements that follow the last one having data.
                            boolean droppingRemainingSubElements = false;
                            for (Element subElement : subElements) {
                                if (subElement == lastSubElementWithData) {
                                    droppingRemainingSubElements = true;
                                    continue;
                                }

                                if (droppingRemainingSubElements)
                                    subElement.getParentNode().removeChild(subElement);
                            }

                        } else {
                            removeReplacementPattern(ediElement);
                        }
                    }
                }
                // Only the first segment child of a loop can trigger removal of the whole loop;
                // any later discarded segment is removed by itself.
                isFirstSegment = false;
            } else if (child.getTagName().equals("loop")) {
                removeUnmappedItems(child);
            }
        }
    }

    /**
     * Returns whether the element carries data: a null value gives false, a pattern is blanked to
     * an empty string and gives false, and any other value is judged by FixedLength.isPresent.
     */
    private boolean removeReplacementPattern(Element e) {
        String valueOfElement = EdiDom.valueOfElement(e);
        if (valueOfElement == null) return false;
        if (ReplacementPattern.isPattern(valueOfElement)) {
            e.getFirstChild().setNodeValue("");
            return false;
        }
        return FixedLength.isPresent(valueOfElement);
    }

    /**
     * Decides whether a segment originating in the marked up EDI file
     * is static, i.e. none of its elements holds a replacement pattern.
     *
     * @return {@code true} when no element of the segment contains a
     * replacement pattern, otherwise {@code false}
     */
    private boolean isStaticSegment(Element segment) {
        // Only the segment's direct children are checked, and a single pattern is enough to make
        // the segment non-static.
        for (Element ediElement : DocumentUtil.getChildren(segment)) {
            String valueOfElement = EdiDom.valueOfElement(ediElement);
            if (valueOfElement != null && ReplacementPattern.isPattern(valueOfElement)) {
                return false;
            }
        }
        return true;
    }

    public EnvelopeSpecification getEnvelopeSpecification() {
        return envelopeSpecification;
    }

    public void setEnvelopeSpecification(EnvelopeSpecification envelopeSpecification) {
        this.envelopeSpecification = envelopeSpecification;
    }

    /**
     * Each line is trimmed at both ends, and empty lines or lines starting with # are dropped. For
     * example, "   # note" trims to "# note" and is skipped. The lines that remain are joined with
     * \n, whatever line endings the input used.
     */
    private String editMarkup(Reader ediMarkup) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(ediMarkup)) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#"))
                    continue;
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            throw new RuntimeException("Internal error editing EDI markup", e);
        }
        return sb.toString();
    }
}
