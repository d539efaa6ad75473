package com.melvador.edireader.option;

/**
 * Options that can be selected on a component that supports options.
 */
public enum Option {
    /**
     * Element values are written as they are, without removing trailing spaces.
     */
    ELEMENT_TRIM_SUPPRESSION
}
