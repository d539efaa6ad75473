package com.melvador.edireader.util.dom;

import com.melvador.edireader.EDIReader;
import com.melvador.edireader.plugin.PluginControllerFactoryInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Builds DOMs from EDI and navigates them. Lists returned are copies, so the DOM may be changed
 * while they are iterated.
 */
public class DocumentUtil {

    private static final DocumentUtil instance = new DocumentUtil();

    public static DocumentUtil getInstance() {
        return instance;
    }

    /**
     * Reads every interchange of the EDI input into one DOM, as EDIReader reports it.
     */
    public Document buildDocumentFromEdi(InputSource inputSource) throws IOException, SAXException {
        return buildDocumentFromEdi(inputSource, null);
    }

    /**
     * As buildDocumentFromEdi(InputSource), with loops from the given plug-in factory, or the
     * reader's default factory when null.
     */
    public Document buildDocumentFromEdi(InputSource inputSource, PluginControllerFactoryInterface pluginControllerFactory) throws IOException, SAXException {
        EDIReader ediReader = new EDIReader();
        if (pluginControllerFactory != null)
            ediReader.setPluginControllerFactory(pluginControllerFactory);
        DomBuildingSaxHandler handler = new DomBuildingSaxHandler();
        ediReader.setContentHandler(handler);
        ediReader.parse(inputSource);
        return handler.getDocument();
    }

    /**
     * Follows the path of tag names from the start element, taking the first child with each
     * name. Returns null when a step is missing.
     */
    public static Element position(Element start, String... path) {
        Element current = start;
        for (String tag : path) {
            if (current == null)
                return null;
            current = getFirstChild(current, tag);
        }
        return current;
    }

    /**
     * The first direct child element with the tag name, or null.
     */
    public static Element getFirstChild(Element parent, String tag) {
        for (Element child : new ChildElements(parent, tag))
            return child;
        return null;
    }

    public static List<Element> getChildren(Element parent) {
        return getChildren(parent, null);
    }

    public static List<Element> getChildren(Element parent, String tag) {
        List<Element> result = new ArrayList<>();
        for (Element child : new ChildElements(parent, tag))
            result.add(child);
        return result;
    }

    /**
     * The direct child elements with the tag name whose attribute has the value.
     */
    public static List<Element> getChildrenHavingAttribute(Element parent, String tag, String attribute, String value) {
        List<Element> result = new ArrayList<>();
        for (Element child : new ChildElements(parent, tag)) {
            if (value.equals(child.getAttribute(attribute)))
                result.add(child);
        }
        return result;
    }
}
