package com.melvador.edireader.validator.element;

import com.melvador.edireader.util.NameConverter;
import com.melvador.edireader.validator.ComplianceError;

/**
 * Any non-compliance at the data element level sub-class this error type
 */
public abstract class ElementLevelComplianceError extends ComplianceError {
    private String elementName;
    private int elementPosition;
    private int subElementPosition;
    private String invalidValue;
    private String dictionaryId;

    /**
     * Base for every element-level error. The level flags are fixed so that only isElementLevel()
     * is true.
     */
    protected ElementLevelComplianceError(String segment, int segmentPosition,
                                          int transactionPosition, int functionalGroupPosition,
                                          String group, String message) {
        super(segment, segmentPosition, transactionPosition, functionalGroupPosition, group, message);
    }

    /**
     * Transaction and functional group positions default to 0.
     */
    protected ElementLevelComplianceError(String segment, int segmentPosition, String group, String message) {
        this(segment, segmentPosition, 0, 0, group, message);
    }

    public boolean isSegmentLevel() {
        return false;
    }

    public boolean isLoopLevel() {
        return false;
    }

    public boolean isElementLevel() {
        return true;
    }

    /**
     * The name of the element or sub-element where the noncompliance occurred
     *
     * @return a <code>String</code> representation of the element name (or subElement
     * name) in traditional dash format (e.g., ISA1-03)
     */
    public String getElementName() {
        return elementName;
    }

    /**
     * Both positions are derived from the name, so the name must be set through this method and
     * never through the field. subElementPosition is 0 whenever isSubElement() is false.
     */
    protected void setElementName(String name) {
        elementName = name;
        elementPosition = NameConverter.valueAfterFirstHyphen(elementName);
        subElementPosition = isSubElement() ? NameConverter.valueAfterLastHyphen(elementName) : 0;
    }

    /**
     * If the noncompliance is at the level of a data element, the position of
     * this element in the segment
     *
     * @return an 'int' representing the position of the element within the segment
     * where the noncompliance occurred
     */
    public int getElementPosition() {
        return elementPosition;
    }


    /**
     * If the noncompliance is at the level of a sub-element, the position of
     * this sub-element within its composite data element
     *
     * @return an 'int' representing the position of the sub-element within the
     * element (where the noncompliance occurred), or 0 if the noncompliance
     * is not at the sub-element level
     */
    public int getSubElementPosition() {
        return subElementPosition;
    }

    /**
     * If the noncompliance occurred at the data element level or one of its
     * sub-elements, the value of the offending data or sub-element
     *
     * @return a <code>String</code> representing the invalid value, or
     * <code>null</code> if the noncompliance does not pertain to a
     * data or sub-element
     */
    public String getInvalidValue() {
        // Returns null when a subclass never calls setInvalidValue.
        return invalidValue;
    }

    protected void setInvalidValue(String invalidValue) {
        this.invalidValue = invalidValue;
    }

    public String getDictionaryId() {
        return dictionaryId;
    }

    public void setDictionaryId(String dictionaryId) {
        this.dictionaryId = dictionaryId;
    }

    /**
     * A composite element contains more than one sub-element, separated by
     * the component element separator.
     *
     * @return true if this issue occurred at the sub-element level
     */
    public boolean isSubElement() {
        // Only the number of hyphens in the name decides this, as in the dash format shown for
        // getElementName.
        return NameConverter.hasMultipleHyphens(elementName);
    }
}
