/*
 * Adds no members to Dictionary; the concrete dictionaries below extend it.
 */
package com.melvador.edireader.dictionary.base;

import com.melvador.edireader.dictionary.Dictionary;

public abstract class AbstractDictionary extends Dictionary {
}
