/*
 * Holds one loop level for LoopTracker: the fixed group name, the alias of its latest occurrence,
 * the number of occurrences, and whether it is still open. A new frame starts open with a count of
 * one, and the one-argument constructor uses the name as the alias.
 */
package com.melvador.edireader.x12.loop;

public final class LoopFrame {
    private final String name;
    private String alias;
    private int count = 1;
    private boolean open = true;

    public LoopFrame(String name) {
        this(name, name);
    }

    public LoopFrame(String group, String alias) {
        name = group;
        this.alias = alias;
    }

    public final String getAlias() {
        return alias;
    }

    public final void setAlias(String alias) {
        this.alias = alias;
    }

    public final String getName() {
        return name;
    }

    public final int getCount() {
        return count;
    }

    public final void increment() {
        count++;
    }

    public final boolean isOpen() {
        return open;
    }

    public final void setOpen(boolean open) {
        this.open = open;
    }
}
