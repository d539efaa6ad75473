package com.melvador.edireader.transform;

import com.melvador.edireader.dictionary.CodeEntry;
import com.melvador.edireader.dictionary.element.ElementDictionary;
import com.melvador.edireader.model.DataType;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

import static com.melvador.edireader.util.Strings.hasText;

/**
 * DecodingFilter collects the characters of each 'element' tag,
 * decodes them according to the data type that the element
 * dictionary gives for the element's Id, and passes them on
 * to the delegate handler, or to this filter's own handler
 * when there is no delegate.
 */
public final class DecodingFilter extends XMLFilterImpl
{
    /**
     * Static, so every instance shares this one dictionary.
     */
    private final static ElementDictionary elementTypes = new ElementDictionary();

    /**
     * When null, events go through this filter's own XMLFilterImpl handler.
     */
    private final ContentHandler delegate;

    public DecodingFilter()
    {
        super();

        delegate = null;
    }

    public DecodingFilter(LoopHierarchyFilter loopHierarchyFilter)
    {
        super();

        this.setParent(loopHierarchyFilter);
        // Events pass on through the loop hierarchy filter.
        delegate = loopHierarchyFilter;
    }

    private String text;
    private String elementId;

    @Override
    public final void startElement(String uri, String localName, String qname, Attributes atts)
            throws SAXException
    {
        // Each element start resets the buffer and records the Id used for the lookup at the end
        // tag.
        if ("element".equals(localName)) {
            elementId = atts.getValue("Id");
            text = null;
        }

        if (delegate == null)
            super.startElement(uri, localName, qname, atts);
        else
            delegate.startElement(uri, localName, qname, atts);
    }

    /**
     * Collects and buffers the characters provided between the
     * start and end element tag. Bear in mind that the text is not
     * complete until the paired end element is encountered.
     *
     * @param ch     the character array to capture
     * @param start  the start position in the array
     * @param length the number of characters to capture
     */
    @Override
    public final void characters(char[] ch, int start, int length)
    {
        // SAX may split one text run across several calls, so the pieces are joined here. Nothing
        // is forwarded until the element's end tag.
        @SuppressWarnings("StringOperationCanBeSimplified") String tmp = String.valueOf(ch, start, length);
        text = text == null ? tmp : text + tmp;
    }

    @Override
    public final void endElement(String uri, String localName, String qname)
            throws SAXException
    {
        if ("subelement".equals(localName) && text != null) {
            // A component's text is passed on as it is, before its own end tag.
            if (delegate == null)
                super.characters(text.toCharArray(), 0, text.length());
            else
                delegate.characters(text.toCharArray(), 0, text.length());
            text = null;
        }

        if ("element".equals(localName)) {
            // An element without text passes no characters on.
            if (hasText(text)) {
                final CodeEntry entry;
                entry = elementTypes.find(elementId);
                // An Id the dictionary does not know passes its text on undecoded.
                if (entry != null) {
                    final String dataType;
                    dataType = entry.getDataType();

                    text = DataType.decode(text, DataType.valueOf(dataType));
                }
                // The whole text goes out in one characters call, before the end tag.
                if (delegate == null)
                    super.characters(text.toCharArray(), 0, text.length());
                else
                    delegate.characters(text.toCharArray(), 0, text.length());
            }

            // Clear our variables to accept the next element
            text = null;
            elementId = null;
        }

        if (delegate == null)
            super.endElement(uri, localName, qname);
        else
            delegate.endElement(uri, localName, qname);
    }
}
