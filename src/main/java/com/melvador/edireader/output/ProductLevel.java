/*
 * Holds the numeric edition levels as int constants; values returns a copy of the array holding
 * both.
 */
package com.melvador.edireader.output;

/**
 * Product edition levels.
 */
public final class ProductLevel {

  public static final int BASIC = 1;
  public static final int PREMIUM = 2;
  private static final int[] levels = new int[]{BASIC, PREMIUM};

  private ProductLevel() {
  }

  public static int[] values() {
    return levels.clone();
  }
}
