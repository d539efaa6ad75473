package com.melvador.edireader.util.base64;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Decodes base64 text, as carried by a binary package element, into a string with one char per
 * decoded byte, so its length is the number of bytes.
 */
public class StringBase64Decoder {

    public String decodeAsString(String encoded) {
        byte[] bytes = Base64.getMimeDecoder().decode(encoded);
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }
}
