/*
 * Declares a final class with no members, holding no state or behavior.
 */
package com.melvador.edireader.model.error;

public final class ErrorHelper {
}
