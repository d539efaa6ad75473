package taldelin;

import com.melvador.edireader.util.FixedLength;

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
    return FixedLength.isPresent(value);
  }
}
