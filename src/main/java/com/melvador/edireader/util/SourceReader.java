package com.melvador.edireader.util;

import com.melvador.edireader.EDIReader;
import com.melvador.edireader.EDIReaderFactory;

import java.io.IOException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Hands out one EDIReader for each interchange of an input, in order. Each reader is to parse the
 * same InputSource before the next one is asked for; the characters it read ahead are passed on.
 */
public class SourceReader {
  private final InputSource source;
  private EDIReader previous;

  public SourceReader(InputSource source) {
    this.source = source;
  }

  /**
   * @return a reader for the next interchange, or null at the end of the input
   */
  public EDIReader nextReader() throws IOException, SAXException {
    final char[] leftover = previous == null || previous.getTokenizer() == null ? null : previous.getTokenizer().getBuffered();
    previous = EDIReaderFactory.createEDIReader(source, leftover);
    return previous;
  }
}
