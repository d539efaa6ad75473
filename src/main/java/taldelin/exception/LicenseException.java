package taldelin.exception;

/**
 * Thrown when no valid license is in force.
 */
public class LicenseException extends RuntimeException {

  public LicenseException(String message) {
    super(message);
  }

  public LicenseException(String message, Throwable cause) {
    super(message, cause);
  }
}
