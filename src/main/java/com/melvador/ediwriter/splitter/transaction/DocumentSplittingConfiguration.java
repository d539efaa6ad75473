/*
 * Holds one segment name and accepts a loop element only when the loop starts with that segment,
 * returning the segment name itself as the label and null otherwise.
 */
package com.melvador.ediwriter.splitter.transaction;

import com.melvador.edireader.util.dom.EdiDom;

import org.w3c.dom.Element;

public class DocumentSplittingConfiguration {

    public DocumentSplittingConfiguration(String firstSegmentInLoop) {
        this.firstSegmentInLoop = firstSegmentInLoop;
    }

    public String getFirstSegmentInLoop() {
        return firstSegmentInLoop;
    }

    public String accepts(Element loop) {
        return EdiDom.loopStartsWithSegment(loop, firstSegmentInLoop) ? firstSegmentInLoop : null;
    }

    private final String firstSegmentInLoop;
}
