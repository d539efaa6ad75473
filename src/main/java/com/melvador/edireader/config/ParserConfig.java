package com.melvador.edireader.config;

/**
 * The configuration a JSON translation may carry for its readers; it holds no settings of its own.
 */
public class ParserConfig {
}
