package com.melvador.edireader.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads text resources from the class path, such as the page templates under ui/.
 */
public final class ResourceLoader {

  private ResourceLoader() {
  }

  /**
   * @param path class path of the resource, e.g. "ui/model-inventory.html"
   * @return the resource's text, read as UTF-8
   * @throws IOException if the resource is absent or cannot be read
   */
  public static String load(String path) throws IOException {
    try (InputStream in = ResourceLoader.class.getClassLoader().getResourceAsStream(path)) {
      if (in == null)
        throw new IOException("Resource not found on the class path: " + path);
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
