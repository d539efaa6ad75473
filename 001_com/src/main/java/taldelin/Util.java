package taldelin;

/**
 * Small helpers shared by the taldelin views.
 */
public final class Util {

  private Util() {
  }

  /**
   * @return true when the value holds at least one character
   */
  public static boolean isPresent(String value) {
    return value != null && !value.isEmpty();
  }
}
