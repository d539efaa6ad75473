/*
 * Keeps one parse's option flags, configuration and model registry behind final accessors, so
 * subclasses can read them but cannot change how they are stored.
 */
package com.melvador.edireader.json;

import com.melvador.edireader.config.ParserConfig;
import com.melvador.edireader.model.EdiModelRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Only prettyPrint and model have setters here. The other private flags stay false, config stays null,
 * and pending starts empty.
 */
public abstract class ParserState {
    private boolean decoding;
    private boolean prettyPrint;
    private boolean annotated;
    private boolean compact;
    private boolean verbose;
    private ParserConfig config;
    private final List pending = new ArrayList<>();
    private EdiModelRegistry model;

    /**
     * Returns false until setPrettyPrint(true) is called.
     */
    public final boolean isPrettyPrint() {
        return prettyPrint;
    }

    public final void setPrettyPrint(boolean prettyPrint) {
        this.prettyPrint = prettyPrint;
    }

    public final boolean isAnnotated() {
        return annotated;
    }

    public final boolean isCompact() {
        return compact;
    }

    public final boolean isVerbose() {
        return verbose;
    }

    public final ParserConfig getConfig() {
        return config;
    }

    public final boolean isDecoding() {
        return decoding;
    }

    /**
     * Returns null until setModel is called, so callers must handle a missing registry.
     */
    public final EdiModelRegistry getModel() {
        return model;
    }

    /**
     * Stores the registry as given, with no null check, and a later call replaces the earlier one.
     */
    public final void setModel(EdiModelRegistry model) {
        this.model = model;
    }
}
