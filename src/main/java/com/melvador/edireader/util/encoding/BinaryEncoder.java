package com.melvador.edireader.util.encoding;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encodes binary data carried in a string (one byte per character) as base64 text.
 */
public class BinaryEncoder {

  public String encode(String data) {
    return Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.ISO_8859_1));
  }
}
