package com.melvador.ediwriter.splitter.transaction;

/**
 * Define a filter to restrict the output of the split document.
 *
 * If the {@link EdiTransactionSplitter} is configured to output split
 * documents using this filter, then a loop within a split document is
 * included in a corresponding split output file only if that loop
 * contains a segment with a specified value of an element in that
 * segment.
 */
public class LoopFilter {

    /**
     * label is returned by accepts and appended to the output file name. segmentName is compared
     * with a segment's Id attribute and elementName with an element's Id attribute.
     */
    public LoopFilter(String label, String segmentName, String elementName, String qualifyingValue) {

        this.label = label;
        this.segmentName = segmentName;
        this.elementName = elementName;
        this.qualifyingValue = qualifyingValue;
    }

    public String getLabel() {
        return label;
    }

    public String getSegmentName() {
        return segmentName;
    }

    public String getElementName() {
        return elementName;
    }

    public String getQualifyingValue() {
        // The element's value must equal this exactly for the loop to be accepted.
        return qualifyingValue;
    }

    private final String label;                 // arbitrary label to describe action taken, for reporting intended output file contents
    private final String segmentName;           // name of segment within target loop of an outbound document to test for whether to accept it
    private final String elementName;           // element name to be tested in the above segment
    private final String qualifyingValue;       // value to match in the above element to accept

}
