package com.melvador.edireader.validator.loop;

/**
 * 997 error code 4.
 * The number of loop repetitions exceeds the limit shown in the standards.
 */
public class TooManyLoopRepetitions extends LoopLevelComplianceError {
    /**
     * @param segment                 the segment name in which the noncompliance occurred
     * @param segmentPosition         the absolute position of the offending segment within
     *                                the entire interchange, counting all segments including
     *                                ISA, GS, and ST
     * @param transactionPosition     the position of the offending segment within its
     *                                transaction segment set (ST - SE segments)
     * @param functionalGroupPosition the position of the offending segment within its
     *                                functional group (GS segment)
     * @param group                   the name of the SegmentGroup in which this occurred
     * @param occurrences             the actual number of times of this loop was repeated
     */
    public TooManyLoopRepetitions(String segment,
                                  int segmentPosition, int transactionPosition,
                                  int functionalGroupPosition, String group, int occurrences) {
        super(segment, segmentPosition, transactionPosition,
                functionalGroupPosition, group,
                occurrences > 2
                        ? (occurrences + " consecutive occurrences of "
                        + group + " exceeds maximum allowed")
                        : ("Loop " + group + " may not be repeated")
        );
    }

    @Override
    public String get997Code() {
        return "4";
    }

    @Override
    public String getCONTRLCode() {
        return "xx";
    }

    /**
     * Replaces the base "At position N." form so that the group and its starting segment are named
     * as well, e.g. "Group LIN starting with segment LIN at position 17. ...".
     */
    @Override
    public String toString() {
        return "Group " + getGroup() + " starting with segment " + getSegmentName() + " at position " + getSegmentPosition() + ". " + getMessage();
    }
}
