package com.melvador.edireader.util.handler;

import com.melvador.edireader.EDIAttributes;
import com.melvador.edireader.o.handler.ElementRule;
import com.melvador.edireader.o.handler.ParsedToken;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Holds back the SAX events of a reader until the start of the next segment arrives, or an
 * element above the segments ends. While it passes on the events of one segment, the handler can
 * look ahead at the rest of that segment and at the start of the next one through getRules.
 */
public class ElementRuleReader extends XMLFilterImpl implements ElementRuleFilter {
    private final Deque<ParsedToken> queue = new ArrayDeque<>();
    private ElementRule lastStart;
    private ElementRule delivered;

    public ElementRuleReader(XMLReader parent) {
        super(parent);
    }

    @Override
    public List<ElementRule> getRules() {
        final List<ElementRule> rules = new ArrayList<>();
        // The element started last is still looked at while its text waits to be passed on.
        if (delivered != null && queue.peekFirst() instanceof Text) rules.add(delivered);
        for (ParsedToken token : queue) {
            if (token instanceof ElementRule) rules.add((ElementRule) token);
        }
        return rules;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        final EDIAttributes copy = new EDIAttributes();
        copy.setAttributes(atts);
        lastStart = new ElementRule(uri, localName, qName, copy, 0, 0);
        queue.addLast(lastStart);
        // The start of a segment stays behind while the events before it are passed on.
        if ("segment".equals(localName)) passOn(1);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        final String text = new String(ch, start, length);
        if (lastStart != null) lastStart.setName(lastStart.getName() + text);
        queue.addLast(new Text(text));
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        queue.addLast(new End(uri, localName, qName));
        lastStart = null;
        if (!"segment".equals(localName) && !"element".equals(localName) && !"subelement".equals(localName)) passOn(0);
    }

    @Override
    public void endDocument() throws SAXException {
        passOn(0);
        super.endDocument();
    }

    /**
     * Passes on the events held, all but the given number of the last ones.
     */
    private void passOn(int keep) throws SAXException {
        while (queue.size() > keep) {
            final ParsedToken token = queue.pollFirst();
            if (token instanceof ElementRule) delivered = (ElementRule) token;
            token.replay(getContentHandler());
        }
    }

    private static final class Text extends ParsedToken {
        private final String text;

        Text(String text) {
            this.text = text;
        }

        @Override
        public void replay(ContentHandler handler) throws SAXException {
            handler.characters(text.toCharArray(), 0, text.length());
        }
    }

    private static final class End extends ParsedToken {
        private final String uri;
        private final String localName;
        private final String qName;

        End(String uri, String localName, String qName) {
            this.uri = uri;
            this.localName = localName;
            this.qName = qName;
        }

        @Override
        public void replay(ContentHandler handler) throws SAXException {
            handler.endElement(uri, localName, qName);
        }
    }
}
