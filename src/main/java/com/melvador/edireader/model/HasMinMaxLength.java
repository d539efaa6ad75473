package com.melvador.edireader.model;

/**
 * Elements and composite sub-elements can have a minimum and maximum length. This interface is implemented by
 * each of these model elements to provide consistent access to this information.
 */
public interface HasMinMaxLength {

    /**
     * A minimum equal to the maximum describes a fixed-length value.
     */
    int getMinimumLength();

    int getMaximumLength();

}
