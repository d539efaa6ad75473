package com.melvador.edireader;

import com.melvador.edireader.config.ParserConfig;
import com.melvador.edireader.error.RecoverableSyntaxException;
import com.melvador.edireader.error.SegmentCountException;
import com.melvador.edireader.plugin.PluginController;
import com.melvador.edireader.plugin.PluginControllerFactoryInterface;
import com.melvador.edireader.plugin.PluginControllerFactory_ClasspathESD;
import com.melvador.edireader.support.ReplyFactory;
import com.melvador.edireader.tokenizer.Token;
import com.melvador.edireader.tokenizer.Tokenizer;
import com.melvador.edireader.util.FixedLength;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads EDI and reports it as SAX events of an XML document (ediroot, interchange, sender,
 * receiver, address, group, transaction, loop, segment, element, subelement).
 * <p>
 * Constructed with {@code new EDIReader()}, it reads every interchange of the input, of whichever
 * standard, into one document. {@link EDIReaderFactory} instead returns a reader for the one
 * interchange at the start of the input ({@link AnsiReader}, {@link EdifactReader}), whose
 * delimiters are known before it parses.
 */
public class EDIReader implements org.xml.sax.XMLReader {

    /**
     * Decides what happens to a recoverable syntax error: true to go on reading, false to have
     * it thrown.
     */
    public interface SyntaxExceptionHandler {
        boolean process(RecoverableSyntaxException syntaxException);
    }

    private static final PluginControllerFactoryInterface DEFAULT_PLUGIN_FACTORY = new PluginControllerFactory_ClasspathESD();

    private ContentHandler contentHandler;
    private ErrorHandler errorHandler;
    private DTDHandler dtdHandler;
    private EntityResolver entityResolver;
    private final Map<String, Boolean> features = new HashMap<>();
    private final Map<String, Object> properties = new HashMap<>();

    protected Tokenizer tokenizer;
    /**
     * True for a reader made by EDIReaderFactory, which parses the one interchange it has seen.
     */
    boolean interchangePrepared;

    protected char delimiter;
    protected char subDelimiter;
    protected char subSubDelimiter;
    protected char decimalMark = '.';
    protected char terminator;
    protected String terminatorSuffix = "";
    protected int repetitionSeparator = -1;
    protected int release = -1;

    protected XMLTags xmlTags = DefaultXMLTags.getInstance();
    protected SyntaxExceptionHandler syntaxExceptionHandler;
    protected Writer ackStream;
    protected Writer alternateAckStream;
    protected boolean includeSyntaxCharacters;
    protected PluginControllerFactoryInterface pluginControllerFactory;
    protected boolean lenient;
    protected boolean continueAfterErrors;
    protected ReplyFactory replyProvider;
    protected boolean loopAware = true;
    protected ParserConfig config;

    public EDIReader() {
    }

    /**
     * Reads the input. A reader from EDIReaderFactory reads the interchange it was made for and
     * leaves any characters after it in getTokenizer().getBuffered(); any other reader reads
     * every interchange in the input.
     */
    @Override
    public void parse(InputSource source) throws IOException, SAXException {
        ContentHandler handler = getHandler();
        handler.startDocument();
        startElement(xmlTags.getRootTag(), new EDIAttributes());
        if (interchangePrepared) {
            interchangePrepared = false;
            parseInterchange();
        } else {
            char[] leftover = null;
            EDIReader reader;
            while ((reader = EDIReaderFactory.createEDIReader(source, leftover)) != null) {
                reader.copySettingsFrom(this);
                reader.parseInterchange();
                copyDelimitersFrom(reader);
                tokenizer = reader.getTokenizer();
                leftover = tokenizer.getBuffered();
            }
        }
        endElement(xmlTags.getRootTag());
        handler.endDocument();
    }

    @Override
    public void parse(String systemId) throws IOException, SAXException {
        parse(new InputSource(systemId));
    }

    /**
     * Reads one interchange, from its first envelope segment to its last. Done by the reader for
     * each standard.
     */
    protected void parseInterchange() throws IOException, SAXException {
        throw new EDISyntaxException("No EDI standard recognized");
    }

    private void copySettingsFrom(EDIReader other) {
        contentHandler = other.contentHandler;
        errorHandler = other.errorHandler;
        syntaxExceptionHandler = other.syntaxExceptionHandler;
        ackStream = other.ackStream;
        alternateAckStream = other.alternateAckStream;
        includeSyntaxCharacters = other.includeSyntaxCharacters;
        pluginControllerFactory = other.pluginControllerFactory;
        lenient = other.lenient;
        continueAfterErrors = other.continueAfterErrors;
        replyProvider = other.replyProvider;
        loopAware = other.loopAware;
        config = other.config;
    }

    private void copyDelimitersFrom(EDIReader other) {
        delimiter = other.delimiter;
        subDelimiter = other.subDelimiter;
        subSubDelimiter = other.subSubDelimiter;
        decimalMark = other.decimalMark;
        terminator = other.terminator;
        terminatorSuffix = other.terminatorSuffix;
        repetitionSeparator = other.repetitionSeparator;
        release = other.release;
    }

    /**
     * Passes the delimiters of this reader to its tokenizer.
     */
    protected void configureTokenizer() {
        tokenizer.setDelimiter(delimiter);
        tokenizer.setSubDelimiter(subDelimiter);
        tokenizer.setSubSubDelimiter(subSubDelimiter);
        tokenizer.setTerminator(terminator);
        tokenizer.setRepetitionSeparator(repetitionSeparator);
        tokenizer.setRelease(release);
    }

    // ------------------------------------------------------------------ segments

    /**
     * A segment as read: its tag and the tokens of its elements.
     */
    protected static class ParsedSegment {
        public final String tag;
        public final List<Token> tokens = new ArrayList<>();

        ParsedSegment(String tag) {
            this.tag = tag;
        }

        /**
         * @return value of the element at this 1-based position (its first component if a
         * composite, its first occurrence if repeated), or null if absent or empty
         */
        public String value(int index) {
            return value(index, 1);
        }

        /**
         * @return value of one component of the element at this position, or null if absent or empty;
         * component 1 of a simple element is its value
         */
        public String value(int index, int subIndex) {
            for (Token token : tokens)
                if (token.getIndex() == index && token.getOccurrence() == 0
                        && (token.getSubIndex() == subIndex || (subIndex == 1 && token.getSubIndex() == 0)))
                    return token.isEmpty() ? null : token.getValue();
            return null;
        }

        /**
         * @return number of element positions, including empty ones
         */
        public int size() {
            return tokens.isEmpty() ? 0 : tokens.get(tokens.size() - 1).getIndex();
        }
    }

    /**
     * @return the next segment, or null at the end of the input
     */
    protected ParsedSegment readSegment() throws EDISyntaxException {
        Token token = tokenizer.nextToken();
        if (token.getType() == Token.TokenType.END_OF_DATA) return null;
        if (token.getType() != Token.TokenType.SEGMENT_START)
            throw new EDISyntaxException("Segment expected, found " + token, tokenizer);
        ParsedSegment segment = new ParsedSegment(token.getValue());
        while ((token = tokenizer.nextToken()).getType() != Token.TokenType.SEGMENT_END) {
            if (token.getType() == Token.TokenType.END_OF_DATA) break;
            segment.tokens.add(token);
        }
        return segment;
    }

    /**
     * @return the next segment of an envelope that ends with the trailer segment
     * @throws EDISyntaxException if the input ends before that trailer
     */
    protected ParsedSegment readSegment(String trailer) throws EDISyntaxException {
        ParsedSegment segment = readSegment();
        if (segment == null)
            throw new EDISyntaxException(trailer + " segment missing at end of input", tokenizer);
        return segment;
    }

    /**
     * @param envelopeTags the envelope segments that may not stand before the trailer
     * @return the next segment of a document body, or its trailer
     * @throws EDISyntaxException if the input ends or an envelope segment comes before the trailer
     */
    protected ParsedSegment readBodySegment(String trailer, String... envelopeTags) throws EDISyntaxException {
        ParsedSegment segment = readSegment(trailer);
        for (String tag : envelopeTags)
            if (tag.equals(segment.tag))
                throw new EDISyntaxException(trailer + " segment missing before " + segment.tag, tokenizer);
        return segment;
    }

    /**
     * Checks the segment count in the first element of a document's trailer.
     *
     * @param count    segments of the document, header and trailer included
     * @param document what the error calls the document ("transaction", "message")
     * @return true if the count matches; else the error was recovered
     */
    protected boolean checkSegmentCount(ParsedSegment trailer, int count, String document) throws EDISyntaxException {
        if (countMatches(count, trailer.value(1))) return true;
        recover(new SegmentCountException("Segment count in " + trailer.tag + "01 (" + trailer.value(1)
                + ") does not match the " + count + " segments in the " + document, tokenizer));
        return false;
    }

    /**
     * @return true if the count given in a trailer (leading zeros allowed) is this one
     */
    protected static boolean countMatches(int count, String declared) {
        return String.valueOf(count).equals(trimLeadingZeros(declared));
    }

    protected static String trimLeadingZeros(String value) {
        if (value == null) return "";
        value = value.trim();
        int i = 0;
        while (i < value.length() - 1 && value.charAt(i) == '0') i++;
        return value.substring(i);
    }

    /**
     * Reports a sender or receiver with its address.
     */
    protected void emitAddress(String tag, EDIAttributes addressAttributes) throws SAXException {
        startElement(tag, new EDIAttributes());
        startElement(xmlTags.getAddressTag(), addressAttributes);
        endElement(xmlTags.getAddressTag());
        endElement(tag);
    }

    /**
     * Reports a segment with its elements. Empty elements and empty components are left out;
     * a repeated element gives one element per occurrence, with the same Id.
     */
    protected void emitSegment(ParsedSegment segment) throws SAXException {
        EDIAttributes attributes = new EDIAttributes();
        attributes.addCDATA(xmlTags.getIdAttribute(), segment.tag);
        startElement(xmlTags.getSegTag(), attributes);
        List<Token> tokens = segment.tokens;
        for (int i = 0; i < tokens.size(); ) {
            Token first = tokens.get(i);
            int j = i;
            boolean allEmpty = true;
            while (j < tokens.size() && tokens.get(j).getIndex() == first.getIndex()
                    && tokens.get(j).getOccurrence() == first.getOccurrence()) {
                if (!tokens.get(j).isEmpty()) allEmpty = false;
                j++;
            }
            if (!allEmpty) {
                String id = segment.tag + FixedLength.valueOf(first.getIndex(), 2);
                EDIAttributes elementAttributes = new EDIAttributes();
                elementAttributes.addCDATA(xmlTags.getIdAttribute(), id);
                if (first.isSubElement()) {
                    elementAttributes.addCDATA(xmlTags.getCompositeIndicator(), "yes");
                    startElement(xmlTags.getElementTag(), elementAttributes);
                    for (int k = i; k < j; k++) {
                        Token part = tokens.get(k);
                        if (part.isEmpty()) continue;
                        EDIAttributes subAttributes = new EDIAttributes();
                        subAttributes.addCDATA(xmlTags.getSubElementSequence(), part.getSubIndex());
                        startElement(xmlTags.getSubElementTag(), subAttributes);
                        characters(part.getValue());
                        endElement(xmlTags.getSubElementTag());
                    }
                } else {
                    startElement(xmlTags.getElementTag(), elementAttributes);
                    characters(first.getValue());
                }
                endElement(xmlTags.getElementTag());
            }
            i = j;
        }
        endElement(xmlTags.getSegTag());
    }

    /**
     * @return the loop controller for a document; it opens no loops when no plug-in is found or
     * the reader is not loop aware
     */
    protected PluginController createPluginController(String standard, String documentType) {
        if (!loopAware) return new PluginController(null);
        PluginControllerFactoryInterface factory = pluginControllerFactory == null ? DEFAULT_PLUGIN_FACTORY : pluginControllerFactory;
        return factory.create(standard, documentType);
    }

    /**
     * Reports a segment of a document body, inside the loops the plug-in gives it.
     */
    protected void emitBodySegment(PluginController controller, ParsedSegment segment) throws SAXException {
        if (controller.transition(segment.tag)) {
            for (int i = 0; i < controller.getLoopsClosed(); i++) endElement(xmlTags.getLoopTag());
            EDIAttributes attributes = new EDIAttributes();
            attributes.addCDATA(xmlTags.getIdAttribute(), controller.getLoopEntered());
            startElement(xmlTags.getLoopTag(), attributes);
        }
        emitSegment(segment);
    }

    /**
     * Closes the loops still open at the end of a document body.
     */
    protected void endBody(PluginController controller) throws SAXException {
        int n = controller.closeAll();
        for (int i = 0; i < n; i++) endElement(xmlTags.getLoopTag());
    }

    /**
     * Offers a recoverable error to the syntax exception handler; throws it if there is no
     * handler or the handler does not recover, unless the reader continues after errors.
     */
    protected void recover(RecoverableSyntaxException e) throws EDISyntaxException {
        if ((syntaxExceptionHandler == null || !syntaxExceptionHandler.process(e)) && !continueAfterErrors) throw e;
    }

    /**
     * Reports a segment found where its envelope allows none: an error that stops the parse, or,
     * when the reader is lenient, a recoverable error after which the segment is skipped.
     */
    protected void unexpectedSegment(String message) throws EDISyntaxException {
        if (!lenient) throw new EDISyntaxException(message, tokenizer);
        recover(new RecoverableSyntaxException(message + "; segment skipped", tokenizer));
    }

    /**
     * Consults the reply provider, if one is set, for the acknowledgment's reply to an envelope
     * just ended, with the tokenizer on its trailer segment: "accepted", or "error" when its
     * acknowledgment reports an error.
     */
    protected void reply(String envelopeType, boolean error) {
        if (replyProvider != null) replyProvider.replyFor(envelopeType, error ? "error" : "accepted", tokenizer);
    }

    /**
     * @return the delimiters as the Delimiters attribute gives them: element, sub-element,
     * repetition, terminator, release (a space where there is none)
     */
    protected String getSyntaxCharacters() {
        return "" + delimiter + subDelimiter + (repetitionSeparator > 0 ? (char) repetitionSeparator : ' ')
                + terminator + (release > 0 ? (char) release : ' ');
    }

    // ------------------------------------------------------------------ SAX output

    private ContentHandler getHandler() {
        if (contentHandler == null) contentHandler = new DefaultHandler();
        return contentHandler;
    }

    protected void startElement(String tag, Attributes attributes) throws SAXException {
        getHandler().startElement("", tag, tag, attributes);
    }

    protected void endElement(String tag) throws SAXException {
        getHandler().endElement("", tag, tag);
    }

    protected void characters(String text) throws SAXException {
        char[] chars = text.toCharArray();
        getHandler().characters(chars, 0, chars.length);
    }

    // ------------------------------------------------------------------ settings

    public void setSyntaxExceptionHandler(SyntaxExceptionHandler handler) {
        syntaxExceptionHandler = handler;
    }

    /**
     * With true, a segment outside the envelope where it may stand is a recoverable error and is
     * skipped, instead of an error that stops the parse.
     */
    public void setLenient(boolean lenient) {
        this.lenient = lenient;
    }

    /**
     * With true, a recoverable error that the syntax exception handler (if any) does not recover
     * does not stop the parse.
     */
    public void setContinueAfterErrors(boolean continueAfterErrors) {
        this.continueAfterErrors = continueAfterErrors;
    }

    /**
     * Sets what is asked for the acknowledgment's reply at the end of each envelope acknowledged.
     */
    public void setReplyProvider(ReplyFactory replyProvider) {
        this.replyProvider = replyProvider;
    }

    /**
     * With false, no loop elements are reported, even where a plug-in gives loops. True by default.
     */
    public void setLoopAware(boolean loopAware) {
        this.loopAware = loopAware;
    }

    /**
     * Keeps the configuration of the translation this reader serves; it holds no settings the
     * reader reads.
     */
    public void setConfig(ParserConfig config) {
        this.config = config;
    }

    /**
     * While reading, writes an acknowledgment of each interchange to this writer: a 997 for X12,
     * a CONTRL for EDIFACT.
     */
    public void setAcknowledgment(Writer writer) {
        ackStream = writer;
    }

    /**
     * While reading, writes the alternate acknowledgment of each interchange to this writer: a 999
     * for X12, a CONTRL for EDIFACT.
     */
    public void setAlternateAcknowledgment(Writer writer) {
        alternateAckStream = writer;
    }

    /**
     * With true, the interchange element carries the syntax characters of the input in a
     * Delimiters attribute (element, sub-element, repetition, terminator, release).
     */
    public void setIncludeSyntaxCharacters(boolean include) {
        includeSyntaxCharacters = include;
    }

    /**
     * Sets where the loop structure of documents comes from. Without one, plug-ins are looked for
     * on the class path (PluginControllerFactory_ClasspathESD).
     */
    public void setPluginControllerFactory(PluginControllerFactoryInterface factory) {
        pluginControllerFactory = factory;
    }

    /**
     * @return the tokenizer, positioned where reading stopped; null before any input was seen
     */
    public Tokenizer getTokenizer() {
        return tokenizer;
    }

    public char getDelimiter() {
        return delimiter;
    }

    public char getSubDelimiter() {
        return subDelimiter;
    }

    public char getSubSubDelimiter() {
        return subSubDelimiter;
    }

    public char getDecimalMark() {
        return decimalMark;
    }

    public char getTerminator() {
        return terminator;
    }

    /**
     * @return the characters following each segment terminator, such as "\n"
     */
    public String getTerminatorSuffix() {
        return terminatorSuffix;
    }

    /**
     * @return the repetition separator, or -1 if there is none
     */
    public int getRepetitionSeparator() {
        return repetitionSeparator;
    }

    /**
     * @return the release character, or -1 if there is none
     */
    public int getRelease() {
        return release;
    }

    // ------------------------------------------------------------------ XMLReader

    @Override
    public boolean getFeature(String name) throws SAXNotRecognizedException {
        Boolean value = features.get(name);
        if (value == null) throw new SAXNotRecognizedException(name);
        return value;
    }

    @Override
    public void setFeature(String name, boolean value) {
        features.put(name, value);
    }

    @Override
    public Object getProperty(String name) throws SAXNotRecognizedException {
        if (!properties.containsKey(name)) throw new SAXNotRecognizedException(name);
        return properties.get(name);
    }

    @Override
    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    @Override
    public void setEntityResolver(EntityResolver resolver) {
        entityResolver = resolver;
    }

    @Override
    public EntityResolver getEntityResolver() {
        return entityResolver;
    }

    @Override
    public void setDTDHandler(DTDHandler handler) {
        dtdHandler = handler;
    }

    @Override
    public DTDHandler getDTDHandler() {
        return dtdHandler;
    }

    @Override
    public void setContentHandler(ContentHandler handler) {
        contentHandler = handler;
    }

    @Override
    public ContentHandler getContentHandler() {
        return contentHandler;
    }

    @Override
    public void setErrorHandler(ErrorHandler handler) {
        errorHandler = handler;
    }

    @Override
    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }
}
