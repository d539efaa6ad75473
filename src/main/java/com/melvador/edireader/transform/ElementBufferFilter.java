/*
 * Calls a DescriptionFilter with each event before forwarding that event, and holds back the start
 * tag of an element or subelement together with its text. One set of uri and name fields serves
 * whichever tag is held, and the held tag is released when a subelement begins inside the element
 * or when the tag ends.
 */
package com.melvador.edireader.transform;

import com.melvador.edireader.util.sax.EDIReaderSAXAdapter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Passes every event to the source handler first and holds back the
 * start tags of 'element' and 'subelement' tags until their end tag,
 * so that attributes the source adds in the meantime are delivered
 * with the start tag.
 */
public final class ElementBufferFilter extends XMLFilterImpl
{
    private final EDIReaderSAXAdapter source;

    private Attributes pendingSubelement;

    private String elementLocalName;
    private String elementQName;
    private String elementUri;
    private String pendingText;
    private Attributes pendingElement;

    public ElementBufferFilter(DescriptionFilter source)
    {
        this.source = source;
    }

    @Override
    public final void startElement(String uri, String localName, String qname, Attributes atts)
            throws SAXException
    {
        source.startElement(uri, localName, qname, atts);
        if ("element".equals(localName)) {
            // The attributes object itself is kept, so additions made to it before release still
            // go out with the start tag.
            pendingElement = atts;

            this.elementUri = uri;
            this.elementLocalName = localName;
            this.elementQName = qname;
            this.pendingText = null;
        } else if ("subelement".equals(localName)) {
            // A subelement inside a held element forces the element's start tag and any text
            // buffered so far out first, since they must precede the child's start tag.
            if (pendingElement != null) {
                super.startElement(elementUri, elementLocalName, elementQName, pendingElement);
                if (pendingText != null)
                    super.characters(pendingText.toCharArray(), 0, pendingText.length());

                pendingElement = null;
                elementUri = null;
                elementLocalName = null;
                elementQName = null;
            }

            pendingSubelement = atts;

            this.elementUri = uri;
            this.elementLocalName = localName;
            this.elementQName = qname;
            this.pendingText = null;
        } else
            super.startElement(uri, localName, qname, atts);
    }

    @Override
    public final void characters(char[] ch, int start, int length)
            throws SAXException
    {
        source.characters(ch, start, length);

        // While a start tag is held, text is buffered so it cannot reach the next handler ahead of
        // that tag.
        if (pendingElement != null || pendingSubelement != null) {
            @SuppressWarnings("StringOperationCanBeSimplified") String tmp = String.valueOf(ch, start, length);
            pendingText = pendingText == null ? tmp : pendingText + tmp;
        } else
            super.characters(ch, start, length);
    }

    @Override
    public final void endElement(String uri, String localName, String qname)
            throws SAXException
    {
        source.endElement(uri, localName, qname);

        // For example, an element with text 2L and no subelements is sent as start tag, then 2L,
        // then end tag, all after the source has seen the end tag.
        if (pendingElement != null) {
            super.startElement(elementUri, elementLocalName, elementQName, pendingElement);

            pendingElement = null;
            elementUri = null;
            elementLocalName = null;
            elementQName = null;
        } else if (pendingSubelement != null) {
            super.startElement(elementUri, elementLocalName, elementQName, pendingSubelement);

            pendingSubelement = null;
            elementUri = null;
            elementLocalName = null;
            elementQName = null;
        }

        if (pendingText != null) {
            final char[] chars = pendingText.toCharArray();
            super.characters(chars, 0, pendingText.length());

            pendingText = null;
        }

        super.endElement(uri, localName, qname);
    }
}
