package com.melvador.ediwriter;

import com.melvador.edireader.AnsiReader;
import com.melvador.edireader.DefaultXMLTags;
import com.melvador.edireader.EDIReader;
import com.melvador.edireader.EDIReaderFactory;
import com.melvador.edireader.EdifactReader;
import com.melvador.edireader.XMLTags;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * An {@code EDIWriterFactory} is used to construct an instance of the best {@link EDIWriter}
 * subclass given some kind of input.
 * <p>
 * An instance cannot be constructed. Instead, there are
 * two overloaded versions of {@link EDIWriterFactory#createEDIWriter}
 * which return the most specific writer available for the input.
 * Writers for HL7, ACH and TRADACOMS are loaded by class name and are
 * only used if they are present on the classpath.
 * </p>
 */
public abstract class EDIWriterFactory {

    /**
     * The reader and writer class names of each optional module are kept as strings so this class
     * compiles and loads without those modules. They are resolved only through Class.forName when
     * needed.
     */
    private static final String HL7_READER_CLASSNAME = "com.melvador.edireader.hl7.HL7Reader";
    private static final String HL7_WRITER_CLASSNAME = "com.melvador.ediwriter.hl7.HL7Writer";

    private static final String ACH_READER_CLASSNAME = "com.melvador.edireader.ach.ACHReader";
    private static final String ACH_WRITER_CLASSNAME = "com.melvador.ediwriter.ach.ACHWriter";

    private static final String TRADACOMS_READER_CLASSNAME = "com.melvador.edireader.tradacoms.TradacomsReader";
    private static final String TRADACOMS_WRITER_CLASSNAME = "com.melvador.ediwriter.tradacoms.TradacomsWriter";

    /**
     * The constructor is private, so the class is used only through its static methods.
     */
    private EDIWriterFactory() {
        super();
    }

    /**
     * Constructs a {@code EDIWriter} for an XML document in DOM format, choosing
     * a specialized subclass of {@code EDIWriter} according to the standard of the interchange.
     *
     * @param document XML document in the dialect employed internally by EDIReaders and EDIWriters
     * @return specialized Writer appropriate to the source of the document
     */
    static public EDIWriter createEDIWriter(final Document document) {
        EDIWriter result = null;

        final Element root = document.getDocumentElement();

        final XMLTags tag = DefaultXMLTags.getInstance();
        final Element interchange = EDIWriter.getFirstChild(root, tag.getInterchangeTag());
        final String standard = EDIWriter.getAttributeValue(interchange, tag.getStandard());
        // Only these four standard names can yield a writer; any other value leaves the result
        // null.
        switch (standard) {
            case "EDIFACT":
                result = new EdifactWriter(document);
                break;
            case "ANSI X.12":
                result = new AnsiWriter(document);
                break;
            case "TRADACOMS":
                try {
                    final Class<?> writerClass = Class.forName(TRADACOMS_WRITER_CLASSNAME);
                    final Constructor<?> constructor = writerClass.getConstructor(Document.class);
                    final Object writerObject = constructor.newInstance(document);
                    // A loaded class that is not an EDIWriter is discarded, and the result stays
                    // null rather than failing with a cast error.
                    if (writerObject instanceof EDIWriter) result = (EDIWriter) writerObject;
                } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
                    // The TradacomsWriter could not be loaded or constructed; no writer is returned
                    System.err.println("Failure to construct " + TRADACOMS_WRITER_CLASSNAME + ": " + (e.getCause() != null ? e.getCause() : e));
                }
                // A missing or failing TRADACOMS module is printed to standard error and shows as a null
                // return.
                break;
            case "HL7":
                try {
                    final Class<?> writerClass = Class.forName(HL7_WRITER_CLASSNAME);
                    final Constructor<?> constructor = writerClass.getConstructor(Document.class);
                    final Object writerObject = constructor.newInstance(document);
                    if (writerObject instanceof EDIWriter) result = (EDIWriter) writerObject;
                } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
                    // The HL7Writer could not be loaded or constructed; no writer is returned
                }
                break;
            default:
                // Do nothing
        }

        return result;
    }

    /**
     * Constructs a {@code EDIWriter} by using an input source containing (among other things)
     * a template document. The EDIReader chosen for the input determines which specialized
     * subclass of {@code EDIWriter} will be returned to the caller.
     *
     * @param inputSource XML document in the dialect employed internally by EDIReaders and EDIWriters
     * @return specialized Writer appropriate to the source of the document
     * @throws SAXException if there was a problem during parsing
     * @throws IOException  if there was a problem reading the input
     */
    static public EDIWriter createEDIWriter(final InputSource inputSource) throws SAXException, IOException {
        EDIWriter result = null;
        // Let the EDIReaderFactory pick the most appropriate reader, then match a writer to it.
        final EDIReader ediReader = EDIReaderFactory.createEDIReader(inputSource);
        // The built-in ANSI and EDIFACT readers are matched first, before the modules that are
        // resolved by reflection.
        if (ediReader instanceof AnsiReader) {
            result = new AnsiWriter(ediReader);
        } else if (ediReader instanceof EdifactReader) {
            result = new EdifactWriter(ediReader);
        } else if (isHL7Installed() && isHL7(ediReader)) {
            result = createModularWriter(HL7_WRITER_CLASSNAME, ediReader);
        } else if (isACHInstalled() && isACH(ediReader)) {
            result = createModularWriter(ACH_WRITER_CLASSNAME, ediReader);
        } else if (isTRADACOMSInstalled() && isTRADACOMS(ediReader)) {
            result = createModularWriter(TRADACOMS_WRITER_CLASSNAME, ediReader);
        }
        // The result is null when the reader matches none of the known kinds.
        return result;
    }

    /**
     * Loads the named writer and calls its constructor taking a single EDIReader. Any failure in
     * lookup or in construction is printed to standard error and yields null instead of an
     * exception.
     */
    private static EDIWriter createModularWriter(final String writerClassName, final EDIReader ediReader) {
        EDIWriter result = null;
        Constructor<EDIWriter> constructor = null;
        try {
            final Class<?> writerClass = Class.forName(writerClassName);
            // The cast is unchecked. A class that is not an EDIWriter fails the cast when the
            // instance is assigned below, and that failure is reported like any other.
            constructor = (Constructor<EDIWriter>) writerClass.getConstructor(EDIReader.class);
        } catch (final Exception e) {
            System.err.println("Failure to establish constructor for " + writerClassName + ": " + e);
        }

        // When the constructor lookup failed, no instance is attempted and null is returned.
        if (constructor != null) {
            try {
                final Object[] args = {ediReader};
                result = constructor.newInstance(args);
            } catch (final Exception e) {
                System.err.println("Failure to invoke constructor for " + writerClassName + ": " + e);
            }
        }

        return result;
    }

    /**
     * This is true only when the HL7 reader class is on the classpath and the given reader is an
     * instance of it. A missing class gives false rather than an error.
     */
    public static boolean isHL7(final EDIReader ediReader) {
        boolean result;

        try {
            result = Class.forName(HL7_READER_CLASSNAME).isInstance(ediReader);
        } catch (final ClassNotFoundException e) {
            result = false;
        }

        return result;
    }

    /**
     * This is true only when both the HL7 reader and writer classes load. The loaded classes are
     * not used further; only the absence of an exception matters.
     */
    public static boolean isHL7Installed() {
        boolean result = false;
        try {
            Class.forName(HL7_READER_CLASSNAME);
            Class.forName(HL7_WRITER_CLASSNAME);
            result = true;
        } catch (final ClassNotFoundException e) {
            // No problem, we just didn't find an HL7 library within classpath
        }
        return result;
    }

    /**
     * This is true only when the ACH reader class loads and the reader is an instance of it; a
     * missing class gives false.
     */
    public static boolean isACH(final EDIReader ediReader) {
        boolean result;

        try {
            result = Class.forName(ACH_READER_CLASSNAME).isInstance(ediReader);
        } catch (final ClassNotFoundException e) {
            result = false;
        }

        return result;
    }

    /**
     * Both ACH classes must load; only the absence of ClassNotFoundException is tested.
     */
    public static boolean isACHInstalled() {
        boolean result = false;
        try {
            Class.forName(ACH_READER_CLASSNAME);
            Class.forName(ACH_WRITER_CLASSNAME);
            result = true;
        } catch (final ClassNotFoundException e) {
            // No problem, we just didn't find an ACH library within classpath
        }
        return result;
    }

    /**
     * This is true only when the TRADACOMS reader class loads and the reader is an instance of it;
     * a missing class gives false.
     */
    public static boolean isTRADACOMS(final EDIReader ediReader) {
        boolean result;

        try {
            result = Class.forName(TRADACOMS_READER_CLASSNAME).isInstance(ediReader);
        } catch (final ClassNotFoundException e) {
            result = false;
        }

        return result;
    }

    /**
     * Both TRADACOMS classes must load; only the absence of ClassNotFoundException is tested.
     */
    public static boolean isTRADACOMSInstalled() {
        boolean result = false;
        try {
            Class.forName(TRADACOMS_READER_CLASSNAME);
            Class.forName(TRADACOMS_WRITER_CLASSNAME);
            result = true;
        } catch (final ClassNotFoundException e) {
            // No problem, we just didn't find a TRADACOMS library within classpath
        }
        return result;
    }

}
