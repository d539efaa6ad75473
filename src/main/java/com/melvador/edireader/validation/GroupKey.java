package com.melvador.edireader.validation;

import com.melvador.edireader.model.SchemaNode;
import com.melvador.edireader.util.ElementIds;

import java.util.HashSet;
import java.util.Set;

/**
 * The normalized name shared by a run of consecutive omitted model items,
 * together with those items.
 */
final class GroupKey {
    private final String key;
    private final Set members = new HashSet();

    GroupKey(String key) {
        // The key is normalized with '_' at construction, so ModelCursor can compare other names
        // against it in the same form.
        this.key = ElementIds.normalize(key, '_');
    }

    final void addMember(final SchemaNode item) {
        members.add(item);
    }

    public final String getKey() {
        return key;
    }

}
