package com.melvador.edireader.model;

/**
 * A data element as the model defines it by its id, apart from any segment.
 */
public interface Element extends HasMinMaxLength {
}
