/*
 * Abstract SAX adapter at the root of the validators, holding the detected EDI standard behind a
 * getter and setter, and a model field that subclasses read directly.
 */
package com.melvador.edireader.validation;

import com.melvador.edireader.EDIStandard;
import com.melvador.edireader.model.EdiModel;
import com.melvador.edireader.util.sax.ContextAwareSaxAdapter;

/**
 * A simple root for this family of Validator strategies.
 */
public abstract class ValidatorBase extends ContextAwareSaxAdapter {

    private EDIStandard standard;
    protected EdiModel model;

    public ValidatorBase(boolean wantQuiet) {
    }

    public final EDIStandard getStandard() {
        return standard;
    }

    public final void setStandard(EDIStandard standard) {
        this.standard = standard;
    }
}
