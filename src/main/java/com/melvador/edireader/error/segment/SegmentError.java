/*
 * Base for segment-level errors. Unlike loop errors, isError is final true and isIgnorable is
 * final false. Its two constructors pass SegmentBase either the full set of location numbers or
 * only the position and group name.
 */
package com.melvador.edireader.error.segment;

import com.melvador.edireader.validation.SegmentBase;
import com.melvador.edireader.model.error.ErrorType;

public abstract class SegmentError extends SegmentBase {
    protected SegmentError(ErrorType type, String name, int identity, int position, int transactionSetPosition,
                           String groupName, String description) {
        super(type, name, identity, position, transactionSetPosition, groupName, description);
    }

    protected SegmentError(ErrorType type, String name, int position, String groupName, String description) {
        super(type, name, position, groupName, description);
    }

    @Override
    public final boolean isError() {
        return true;
    }

    @Override
    public final boolean isIgnorable() {
        return false;
    }
}
