package com.melvador.edireader.util.handler;

import com.melvador.edireader.o.handler.ElementRule;

import java.util.List;

import org.xml.sax.XMLReader;

/**
 * A reader that holds back the SAX events of the segment being passed on and the start of the
 * next one, so that the filter it feeds can look ahead at them.
 */
public interface ElementRuleFilter extends XMLReader {

    /**
     * @return the starts of the elements not yet passed on, each with its text, in input order
     */
    List<ElementRule> getRules();
}
