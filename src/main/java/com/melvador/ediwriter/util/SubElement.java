package com.melvador.ediwriter.util;

/**
 * A component of a composite element, at a 1-based position within the composite.
 */
public class SubElement extends SimpleElement {

  public SubElement(final String value, final int sequence, final boolean trim) {
    super(value, trim);
    setSequence(sequence);
  }

}
