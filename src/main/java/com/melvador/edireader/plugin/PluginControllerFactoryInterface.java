package com.melvador.edireader.plugin;

/**
 * Gives an EDIReader the loop structure of the documents it reads.
 */
public interface PluginControllerFactoryInterface {

    /**
     * @param standard     "ANSI" or "EDIFACT"
     * @param documentType ST01 or UNH02.1, for example "837" or "ORDERS"
     * @return a controller tracking the loops of one document; one that opens no loops when no plug-in is known
     */
    PluginController create(String standard, String documentType);
}
