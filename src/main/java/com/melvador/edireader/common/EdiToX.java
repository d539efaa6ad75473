package com.melvador.edireader.common;

/**
 * Options shared by the converters of EDI into other formats.
 */
public class EdiToX {

    /**
     * Whether descriptions from the dictionaries are added to the output.
     */
    private boolean annotated;

    /**
     * Whether only the first segment of each transaction is shown.
     */
    private boolean summarize;

    public boolean isAnnotated() {
        return annotated;
    }

    public void setAnnotated(boolean annotated) {
        this.annotated = annotated;
    }

    public boolean isSummarize() {
        return summarize;
    }

    public void setSummarize(boolean summarize) {
        this.summarize = summarize;
    }
}
