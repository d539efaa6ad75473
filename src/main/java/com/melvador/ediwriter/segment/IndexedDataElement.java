/*
 * Data element with its own position field overriding the inherited one; the constructor sets it
 * and Segment.addElement may overwrite it later.
 */
package com.melvador.ediwriter.segment;

public final class IndexedDataElement extends DataElement {
	private int position;

	public IndexedDataElement(final String value, final int position, final boolean trimTrailingSpaces) {
		super(value, trimTrailingSpaces);
		this.position = position;
	}

	@Override
	public final int getPosition() {
		return position;
	}

	@Override
	public final void setPosition(final int newValue) {
		position = newValue;
	}
}
