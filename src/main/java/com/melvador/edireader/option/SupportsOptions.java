/*
 * Lets a component report whether an Option is selected and change its selection.
 */
package com.melvador.edireader.option;

public interface SupportsOptions {

    boolean isOptionSelected(Option option);

    void selectOption(Option option);

    void selectOption(Option option, boolean selected);
}
