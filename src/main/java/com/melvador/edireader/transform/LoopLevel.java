package com.melvador.edireader.transform;

/**
 * LoopLevel holds the name and qualifier of a loop on the
 * stack of LoopHierarchyFilter, and whether its end tag
 * has already been seen.
 */
final class LoopLevel
{
    private final String name;
    private final String qualifier;
    /**
     * True once the loop's end tag has been seen but not yet forwarded. It starts false and never
     * returns to false.
     */
    private boolean closed;

    LoopLevel(final String name, final String qualifier)
    {
        this.name = name;
        this.qualifier = qualifier;

        closed = false;
    }

    final String getName()
    {
        return name;
    }

    public final String getQualifier()
    {
        return qualifier;
    }

    public final boolean isClosed()
    {
        return closed;
    }

    public final void setClosed(boolean closed)
    {
        this.closed = true;
    }

    @Override
    public final String toString()
    {
        // For example, "HL(20)", or just "HL" when there is no qualifier.
        return this.name + (qualifier == null ? "" : "(" + qualifier + ')');
    }
}
