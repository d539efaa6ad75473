/*
 * Empty BaseDictionary shared by JsonWriter for EDIFACT element, code and composite lookups.
 */
package com.melvador.edireader.json;

import com.melvador.edireader.dictionary.BaseDictionary;

final class NoOpDictionary extends BaseDictionary {
}
