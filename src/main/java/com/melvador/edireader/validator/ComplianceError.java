/*
 * Holds one compliance problem: segment name, segment position, transaction and functional group
 * positions, a group name and a message, with positions and message changeable after construction.
 * Subclasses state the error's level and supply its 997 and CONTRL codes. ComplianceErrorsMerger
 * reads the levels and positions to place the error in a document.
 */
package com.melvador.edireader.validator;

public abstract class ComplianceError {
    private final String segmentName;
    private final String group;
    private String message;

    private int segmentPosition;
    private int transactionPosition;
    private int functionalGroupPosition;

    /**
     * Leaves the transaction and group positions at 0, which ComplianceErrorsMerger treats as the
     * first.
     */
    protected ComplianceError(String segment, int segmentPosition, String group, String message) {
        this(segment, segmentPosition, 0, 0, group, message);
    }

    protected ComplianceError(String segment, int segmentPosition, int transactionPosition, int functionalGroupPosition, String group, String message) {
        segmentName = segment;
        this.segmentPosition = segmentPosition;
        this.transactionPosition = transactionPosition;
        this.functionalGroupPosition = functionalGroupPosition;
        this.group = group;
        this.message = message;
    }

    public String getSegmentName() {
        return segmentName;
    }

    public String getGroup() {
        return group;
    }

    /**
     * Never returns null: a null message reads as an empty string.
     */
    public String getMessage() {
        return message == null ? "" : message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The group is shown unless it is null or "top". For example, segment N1 at 5, transaction 1,
     * functional group 2, group "top" and message Bad gives "Segment N1 at position 5 in
     * transaction 1 within functional group 2. Bad".
     */
    public String toString() {
        return "Segment " + segmentName + " at position " + segmentPosition + " in transaction " + transactionPosition + " within functional group " + functionalGroupPosition + (group != null && !"top".equals(group) ? (" [group " + group + ']') : "") + ". " + getMessage();
    }

    public abstract boolean isSegmentLevel();

    public abstract boolean isLoopLevel();

    public abstract boolean isElementLevel();

    public abstract String get997Code();

    public abstract String getCONTRLCode();

    public int getSegmentPosition() {
        return segmentPosition;
    }

    public void setSegmentPosition(int segmentPosition) {
        this.segmentPosition = segmentPosition;
    }

    public int getTransactionPosition() {
        return transactionPosition;
    }

    public void setTransactionPosition(int transactionPosition) {
        this.transactionPosition = transactionPosition;
    }

    public int getFunctionalGroupPosition() {
        return functionalGroupPosition;
    }

    public void setFunctionalGroupPosition(int functionalGroupPosition) {
        this.functionalGroupPosition = functionalGroupPosition;
    }
}
