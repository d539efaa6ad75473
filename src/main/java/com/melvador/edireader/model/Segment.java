/*
 * A SegmentDefinition built with false as its second constructor argument; EdiModel keeps these in
 * its segment-definition map.
 */
package com.melvador.edireader.model;

public final class Segment extends SegmentDefinition {
    public Segment(String name) {
        super(name, false);
    }
}
