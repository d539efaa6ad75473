/*
 * Base for nodes placed at a numbered position in a segment. Segment sets the position, and the
 * name when encoding, and then calls write with the optional copy writer.
 */
package com.melvador.ediwriter.segment;

import java.io.IOException;
import java.io.Writer;

public abstract class SegmentNode {
	private int position;
	private String name;

	public int getPosition() {
		return position;
	}

	public void setPosition(final int newPosition) {
		position = newPosition;
	}

	public final String getName() {
		return name;
	}

	public final void setName(final String newValue) {
		name = newValue;
	}

	public abstract boolean isGroup();

	public abstract boolean isBlank();

	public abstract void write(final WriteContext context, final Writer copy) throws IOException;
}
