package com.melvador.edireader.model;

/**
 * The data type and lengths that apply to one element.
 */
public interface ExpandedDataType extends HasMinMaxLength {

    DataType getDataType();

    /**
     * @return the format of the value, or null when the data type alone governs it
     */
    String getFormat();
}
