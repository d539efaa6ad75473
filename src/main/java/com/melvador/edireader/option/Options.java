/*
 * Keeps the selected options in an EnumSet that starts empty.
 */
package com.melvador.edireader.option;

import java.util.EnumSet;
import java.util.Set;

/**
 * The set of options selected.
 */
public class Options {

    private final Set<Option> selected = EnumSet.noneOf(Option.class);

    public boolean isSelected(Option option) {
        return selected.contains(option);
    }

    /**
     * Selecting an option twice or deselecting an unselected one leaves the set unchanged.
     */
    public void select(Option option) {
        selected.add(option);
    }

    public void deSelect(Option option) {
        selected.remove(option);
    }
}
