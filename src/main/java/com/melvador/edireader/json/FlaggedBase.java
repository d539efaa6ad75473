/*
 * Abstract base whose private open flag starts false; isOpen only reads it.
 */
package com.melvador.edireader.json;

public abstract class FlaggedBase {
    private boolean open;

    public final boolean isOpen() {
        return open;
    }
}
