/*
 * Composite element whose indexed children are written in position order as components joined by
 * the context's component separator, with empty components for skipped positions. Values pass only
 * through context.encode, not through the dictionary step in DataElement.write.
 */
package com.melvador.ediwriter.segment;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class SegmentGroup extends SegmentNode {
	private final List children = new ArrayList();

	public final void addChild(final IndexedDataElement node) {
		children.add(node);
	}

	@Override
	public final boolean isGroup() {
		return true;
	}

	@Override
	public final boolean isBlank() {
		// A group with no children, or with only blank children, counts as blank.
		if (children.isEmpty())

			return true;

		for (Iterator i = children.iterator(); i.hasNext();) {
			final IndexedDataElement child = (IndexedDataElement) i.next();

			if (!child.isBlank())
				return false;
		}
		return true;
	}

	@Override
	public final void write(final WriteContext context, final Writer copy) throws IOException {
		final Iterator iter;
		boolean ascending = true;
		int lastPosition = 0;
		for (Iterator i = children.iterator(); i.hasNext();) {
			final SegmentNode sn = (SegmentNode) i.next();
			final int position = sn.getPosition();
			if (position < lastPosition) {
				ascending = false;
				break;
			}
			lastPosition = position;
		}

		// Same ordering rule as in Segment: the sorted view is built only when a position
		// decreases.
		if (ascending)

			iter = children.iterator();
		else {
			final Map sorter = new TreeMap();
			for (Iterator i = children.iterator(); i.hasNext();) {
				final IndexedDataElement segmentNode = (IndexedDataElement) i.next();
				sorter.put(segmentNode.getPosition(), segmentNode);
			}
			iter = sorter.values().iterator();
		}
		int currentPosition = 1;
		while (iter.hasNext()) {
			final IndexedDataElement elem = (IndexedDataElement) iter.next();
			int gap = elem.getPosition() - currentPosition + 1;

			// The first component gets no separator in front. If the first position is 1 the gap
			// drops to 0; if it is 3, two separators are written, giving two empty components.
			if (currentPosition == 1) {
				--gap;
				++currentPosition;
			}
			final Writer wr = context.getWriter();
			while (gap > 0) {
				final char componentSeparator = context.getComponentSeparator();
				wr.write(componentSeparator);
				if (copy != null) {
					copy.write(componentSeparator);
				}
				--gap;
				++currentPosition;
			}
			String value = elem.getValue();
			value = context.encode(value);
			wr.write(value);
			if (copy != null) {
				copy.write(value);
			}
		}
	}
}
