package com.melvador.edireader.validation;

import com.melvador.edireader.model.error.ErrorType;

/**
 * A segment located within a transaction, with a category and a description.
 */
public abstract class SegmentBase {
    private final ErrorType category;
    private final String groupName;
    private final String description;
    private String name;
    private int position;
    private int transactionNumber;
    /**
     * Read only by toString.
     */
    private int functionalGroup;

    protected SegmentBase(ErrorType category, String name, int position,
                          String groupName, String description) {
        // Transaction and functional group numbers start at 0 until the setters are called.
        this(category, name, position, 0, 0, groupName, description);
    }

    protected SegmentBase(ErrorType category, String name, int position,
                          int transactionNumber, int functionalGroup,
                          String groupName, String description) {
        this.category = category;
        this.name = name;
        this.position = position;
        this.transactionNumber = transactionNumber;
        this.functionalGroup = functionalGroup;
        this.groupName = groupName;
        this.description = description;
    }

    public final ErrorType getCategory() {
        return category;
    }

    public final String getGroupName() {
        return groupName;
    }

    /**
     * Retrieve the segment name
     *
     * @return the segment name
     */
    public final String getName() {
        return name;
    }

    /**
     * Replace the segment name
     *
     * @param name the new segment name
     */
    public final void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        // A null description is reported as an empty string, so toString never prints "null" for
        // it.
        return (description == null) ? "" : description;
    }

    public abstract boolean isError();

    public abstract boolean isIgnorable();

    /**
     * @return position of the segment within the transaction
     */
    public final int getPosition() {
        return position;
    }

    /**
     * @param position position of segment within transaction
     */
    public final void setPosition(int position) {
        this.position = position;
    }

    /**
     * @return transaction number of this segment
     */
    public final int getTransactionNumber() {
        return transactionNumber;
    }

    /**
     * @param transactionNumber the new transaction number
     */
    public final void setTransactionNumber(int transactionNumber) {
        this.transactionNumber = transactionNumber;
    }

    /**
     * @param functionalGroup the new functional group number
     */
    public final void setFunctionalGroup(int functionalGroup) {
        this.functionalGroup = functionalGroup;
    }

    public abstract String getCode();

    public abstract String getValue();

    @Override
    public String toString() {
        // The group part is omitted when the name is null or "top". For example: "Segment N1 at
        // position 5 in transaction 1 within functional group 1 [group 2000]. text".
        return "Segment " + name + " at position " + position
                + " in transaction " + transactionNumber
                + " within functional group " + functionalGroup
                + (groupName != null && !"top".equals(groupName) ? " [group " + groupName + "]" : "")
                + ". " + getDescription();
    }
}
