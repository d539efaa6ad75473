package com.melvador.edireader.json;

import com.melvador.edireader.config.ParserConfig;
import com.melvador.edireader.model.EdiModelRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Only ready and model have setters here. The other private flags stay false, config stays null,
 * and pending starts empty.
 */
public abstract class ParserState {
    private boolean enabled;
    private boolean ready;
    private boolean finished;
    private boolean active;
    private boolean valid;
    private ParserConfig config;
    private final List pending = new ArrayList<>();
    private EdiModelRegistry model;

    public final boolean isReady() {
        return ready;
    }

    public final void setReady(boolean ready) {
        this.ready = ready;
    }

    public final boolean isFinished() {
        return finished;
    }

    public final boolean isActive() {
        return active;
    }

    public final boolean isValid() {
        return valid;
    }

    public final ParserConfig getConfig() {
        return config;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final EdiModelRegistry getModel() {
        return model;
    }

    public final void setModel(EdiModelRegistry model) {
        this.model = model;
    }
}
