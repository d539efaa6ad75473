package com.melvador.edireader.util.handler;

/**
 * Receives attribute values for elements of an event stream that are still open.
 */
public interface ValueSink {

  /**
   * Sets the attribute on the innermost open element of the given name.
   *
   * @throws RuntimeException if no such element can still take the value
   */
  void write(String elementName, String attributeName, String value);
}
