package com.melvador.ediwriter;

import com.melvador.edireader.AnsiReader;
import com.melvador.edireader.EdiDefaults;
import com.melvador.edireader.EdiException;
import com.melvador.edireader.EdiReader;
import com.melvador.edireader.EdifactReader;
import com.melvador.edireader.ReaderFactory;
import com.melvador.edireader.XmlTags;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * This factory class is responsible for producing specialized subclass instances of WriterBase,
 * selected on the basis of the input argument. When a DOM is provided, that DOM can be independently
 * generated, or it might be produced  from an EDI source using EdiDOM. When a source document is provided,
 * it is examined to determine which EDI standard it represents, in order to decide
 * which subclass of EDIWriter to instantiate.
 */
public abstract class WriterFactory {
    /**
     * Create a subclass of EDIWriter that is able to create an EDI instance from the
     * given document. A test is made on the contents of the passed-in document to determine
     * which EDI standard the interchange within it follows.
     *
     * @param document the DOM instance to be formatted
     * @return an appropriately specialized subclass of EDIWriter, or null if none is available
     */
    public static WriterBase createWriterFromDocument(Document document) {
        // Only the first interchange element decides which writer is created. An unrecognized
        // standard value returns null.
        WriterBase writer = null;

        // Locate an interchange element and determine its type

        Element rootEl = document.getDocumentElement();
        XmlTags options = EdiDefaults.getXmlTags();
        // There must be an interchange child under the root. Otherwise el is null and getAttribute
        // fails on it.
        Element el = WriterBase.findChild(rootEl, options.getInterchangeTag());
        String editype = WriterBase.getAttribute(el, options.getStandardAttribute());

        // A missing standard attribute makes the switch throw NullPointerException, because
        // switching on a null String does.
        switch (editype) {
            case "ANSI X.12":
                writer = new AnsiWriter(document);
                break;
            case "EDIFACT":
                writer = new EdifactWriter(document);
                break;
            case "HL7":
                // This writer class is loaded by name. If it cannot be loaded or constructed, null
                // is returned instead of an exception.
                try {
                    Class<?> clazz = Class.forName("com.melvador.a.c.a");
                    Constructor<?> constructor = clazz.getConstructor(Document.class);
                    Object obj = constructor.newInstance(document);
                    // An object that is not a WriterBase is discarded, leaving null.
                    if (obj instanceof WriterBase) writer = (WriterBase) obj;
                } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
                    // no writer is available; null is returned
                }
                break;
            case "TRADACOMS":
                // If the named writer class is absent or its constructor throws, the exception is
                // swallowed and null is returned.
                try {
                    Class<?> clazz = Class.forName("com.melvador.ediwriter.tradacoms.TradacomsWriter");
                    Constructor<?> constructor = clazz.getConstructor(Document.class);
                    Object obj = constructor.newInstance(document);
                    if (obj instanceof WriterBase) writer = (WriterBase) obj;
                } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
                    // no writer is available; null is returned
                }
                break;
        }
        return writer;
    }

    /**
     * Create a subclass of EDIWriter that is able to interpret the given EDI
     * source and mimic its composition and structure. An inspection of the start
     * of the file is made to determine whether ANSI X.12, EDIFACT, or other EDI
     * is present.
     *
     * @param source an input source used to retrieve the EDI to construct
     * @throws com.melvador.edireader.EdiException if the input cannot be decoded as EDI from a known standard
     * @return an appropriately specialized subclass of EDIWriter
     */
    public static WriterBase createWriterFromSource(InputSource source) throws EdiException {
        WriterBase writer = null;

        // The standard is decided by the reader chosen here. The branches below only map that
        // reader to a writer.
        EdiReader reader = ReaderFactory.createReader(source);

        // The order matters: X12 and EDIFACT are checked directly first. The other standards are
        // tried only when both of their named classes can be loaded.
        if (reader instanceof AnsiReader)
            writer = new AnsiWriter(reader);
        else if (reader instanceof EdifactReader)
            writer = new EdifactWriter(reader);
        else if (hasHl7Support() && isHl7Reader(reader))
            writer = instantiateWriter("com.melvador.a.c.a", reader);
        else if (hasAchSupport() && isAchReader(reader))
            writer = instantiateWriter("com.melvador.ediwriter.ach.ACHWriter", reader);
        else if (hasTradacomsSupport() && isTradacomsReader(reader))
            writer = instantiateWriter("com.melvador.ediwriter.tradacoms.TradacomsWriter", reader);

        // Null when no branch matches, or when reflective construction fails.
        return writer;
    }

    /**
     * Instantiate the named class of EDI Writer with a reader instance as the initialization criterion.
     * Using reflection rather than direct instantiation enables loose coupling between the API
     * and the set of supported EDI standards.
     *
     * @param className the fully qualified name of the writer class
     * @param reader       the reader passed to the writer's constructor
     * @return the writer instance; or null if it cannot be created
     */
    private static WriterBase instantiateWriter(String className, EdiReader reader) {
        // Never throws. Any failure, including a class that is not a WriterBase, is printed to
        // System.err and returns null.
        WriterBase writerInstance = null;
        Constructor<?> c = null;
        try {
            // Finding the class and finding the constructor are reported separately, so the
            // message shows which step failed.
            c = Class.forName(className).getConstructor(EdiReader.class);
        } catch (Exception e) {
            System.err.println("Failure to establish constructor for "
                    + className + ": " + e);
        }
        if (c != null) {
            try {
                // A constructor that throws, such as an EdiException from readTemplateHeader, is
                // caught here as well.
                writerInstance = (WriterBase) c.newInstance(reader);
            } catch (Exception e) {
                System.err.println("Failure to invoke constructor for "
                        + className + ": " + e);
            }
        }
        return writerInstance;
    }

    /**
     * Return whether the specified reader is an instance of an HL7 reader.
     *
     * @param reader the reader to be tested
     * @return true when the reader is an instance of the HL7 reader class
     */
    private static boolean isHl7Reader(EdiReader reader) {
        boolean result;
        try {
            // A class that cannot be found means the reader cannot be an instance of it, so the
            // result is false.
            Class<?> clazz = Class.forName("com.melvador.edireader.h.b");
            result = clazz.isInstance(reader);
        } catch (ClassNotFoundException e) {
            result = false;
        }
        return result;
    }

    /**
     * Return whether HL7 classes can be found.
     *
     * @return true when both the HL7 reader and writer classes can be found
     */
    private static boolean hasHl7Support() {
        // True only when both classes named here load. One without the other counts as
        // unsupported.
        boolean result = false;
        try {
            Class.forName("com.melvador.edireader.h.b");
            Class.forName("com.melvador.a.c.a");
            result = true;
        } catch (ClassNotFoundException e) {
            // HL7 support is not available
        }
        return result;
    }

    /**
     * Return whether the specified reader is an instance of an ACH reader.
     *
     * @param reader the reader to be tested
     * @return true when the reader is an instance of ACHReader
     */
    private static boolean isAchReader(EdiReader reader) {
        boolean result;
        try {
            Class<?> clazz = Class.forName("com.melvador.edireader.ach.ACHReader");
            result = clazz.isInstance(reader);
        } catch (ClassNotFoundException e) {
            result = false;
        }
        return result;
    }

    /**
     * Return whether ACH classes can be found.
     *
     * @return true when both the ACH reader and writer classes can be found
     */
    private static boolean hasAchSupport() {
        // Both the reader and the writer class must be loadable for ACH to be supported.
        boolean result = false;
        try {
            Class.forName("com.melvador.edireader.ach.ACHReader");
            Class.forName("com.melvador.ediwriter.ach.ACHWriter");
            result = true;
        } catch (ClassNotFoundException e) {
            // ACH support is not available
        }
        return result;
    }

    /**
     * Return whether the specified reader is an instance of an Tradacoms reader.
     *
     * @param reader the reader to be tested
     * @return true when the reader is an instance of TradacomsReader
     */
    private static boolean isTradacomsReader(EdiReader reader) {
        boolean result;
        try {
            Class<?> clazz = Class.forName("com.melvador.edireader.tradacoms.TradacomsReader");
            result = clazz.isInstance(reader);
        } catch (ClassNotFoundException e) {
            result = false;
        }
        return result;
    }

    /**
     * Return whether Tradacoms classes can be found.
     *
     * @return true when both the Tradacoms reader and writer classes can be found
     */
    private static boolean hasTradacomsSupport() {
        // Both the reader and the writer class must be loadable for TRADACOMS to be supported.
        boolean result = false;
        try {
            Class.forName("com.melvador.edireader.tradacoms.TradacomsReader");
            Class.forName("com.melvador.ediwriter.tradacoms.TradacomsWriter");
            result = true;
        } catch (ClassNotFoundException e) {
            // TRADACOMS support is not available
        }
        return result;
    }


}
