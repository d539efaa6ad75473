/*
 * Base for loop-level errors. isError is false and isIgnorable is true, both final, so subclasses
 * supply only the code, the value and the description.
 */
package com.melvador.edireader.error.loop;

import com.melvador.edireader.validation.SegmentBase;
import com.melvador.edireader.model.error.ErrorType;

public abstract class LoopError extends SegmentBase {

    protected LoopError(final ErrorType type, final String name, final int identity, final int position, final int transactionSetPosition, final String groupName, final String description) {
        super(type, name, identity, position, transactionSetPosition, groupName, description);
    }

    @Override
    public final boolean isError() {
        return false;
    }

    @Override
    public final boolean isIgnorable() {
        return true;
    }

    @Override
    public String toString() {
        // At [position]. [Description]
        return "At position " + getPosition() + ". " + getDescription();
    }
}
