package taldelin.exception;

/**
 * Thrown when EDI input cannot be processed as requested.
 */
public class EdiProcessingException extends RuntimeException {

  public EdiProcessingException(String message) {
    super(message);
  }
}
