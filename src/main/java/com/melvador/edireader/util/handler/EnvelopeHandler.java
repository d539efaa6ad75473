/*
 * SAX content handler with an extra callback that receives a segment's name, type, attributes and
 * raw text.
 */
package com.melvador.edireader.util.handler;

import com.melvador.edireader.EDIAttributes;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public interface EnvelopeHandler extends ContentHandler
{
    void onSegment(String segmentName, String segmentType, EDIAttributes attributeList, String segmentString) throws SAXException;
}
