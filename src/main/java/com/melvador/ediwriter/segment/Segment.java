/*
 * Collects the positioned nodes of one named segment and writes them out: the name, then element
 * separators that leave gaps for missing positions, then each node's own output, then the
 * terminator and line ending. Blank elements after the last filled one are cut off, and a segment
 * with nothing filled is not written at all. When the context has a reporter, every character
 * written also goes to an in-memory copy, and nodes receive that copy in write.
 */
package com.melvador.ediwriter.segment;

import com.melvador.ediwriter.report.Reporter;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class Segment {
	private final String name;
	private final List elements = new ArrayList();
	private int lastPosition;

	public Segment(final String name) {
		this.name = name;
	}

	public final void addElement(final SegmentNode node, final int position) {
		node.setPosition(position);
		elements.add(node);
		// This running maximum is recomputed from scratch in write, so later changes to the nodes
		// are still picked up.
		if (!node.isBlank() && position > lastPosition) {
			lastPosition = position;
		}
	}

	/**
	 * Writes the segment up to its last non-blank element.
	 *
	 * @return false if every element is blank and nothing was written
	 */
	public final boolean write(final WriteContext context) throws IOException {
		lastPosition = 0;
		for (Iterator i = elements.iterator(); i.hasNext();) {
			final SegmentNode node = (SegmentNode) i.next();
			final int position = node.getPosition();
			if (!node.isBlank() && position > lastPosition) {
				lastPosition = position;
			}
		}
		// Zero means no non-blank node sits at a positive position, so nothing is written and the
		// caller gets false.
		if (lastPosition == 0) {
			return false;
		}
		final Writer writer = context.getWriter();
		Writer copy = null;
		final Reporter reporter = context.getReporter();
		if (reporter != null) {
			copy = new StringWriter();
		}
		writer.write(name);
		if (copy != null) {
			copy.write(name);
		}
		int currentPosition = 1;
		int previousPosition = -1;

		final Iterator iter;
		boolean ascending = true;
		int lastSeen = 0;
		// Nodes are usually added in position order; a view sorted by position is built only when
		// a position goes down.
		for (Iterator i = elements.iterator(); i.hasNext();) {
			final SegmentNode node = (SegmentNode) i.next();
			final int position = node.getPosition();
			if (position < lastSeen) {
				ascending = false;
				break;
			}
			lastSeen = position;
		}

		if (ascending)
			iter = elements.iterator();
		else {
			final Map sorter = new TreeMap();
			for (Iterator i = elements.iterator(); i.hasNext();) {
				final SegmentNode node = (SegmentNode) i.next();
				sorter.put(node.getPosition(), node);
			}
			iter = sorter.values().iterator();
		}

		while (iter.hasNext()) {
			final SegmentNode node = (SegmentNode) iter.next();
			final int position = node.getPosition();
			// The view is ascending, so everything past the last non-blank position is a trailing
			// blank and can be skipped.
			if (position > lastPosition)
				break;

			// a repeated position is preceded by the repetition separator, if there is one
			if (node.getPosition() == previousPosition) {
				final int repetition = context.getRepetitionSeparator();
				if (repetition > 0) {
					final char separator = (char) repetition;
					writer.write(separator);
					if (copy != null) {
						copy.write(separator);
					}
				}
			}
			// Example: with currentPosition 1, a node at position 3 gets three separators and
			// currentPosition becomes 4. A repeat at the same position then has gap 0, so only the
			// repetition separator goes in front of it.
			for (int gap = 1 + node.getPosition() - currentPosition; gap > 0; --gap) {
				char separator = context.getElementSeparator();
				// The separator in front of position 1 comes from getLeadingSeparator instead.
				if (position == 1) {
					separator = context.getLeadingSeparator();
				}
				writer.write(separator);
				if (copy != null) {
					copy.write(separator);
				}
				++currentPosition;
			}
			if (context.shouldEncode()) {
				node.setName(name);
			}
			node.write(context, copy);
			previousPosition = position;
		}
		if (currentPosition == 1) {
			writer.write(context.getElementSeparator());
			if (copy != null) {
				copy.write(context.getElementSeparator());
			}
		}
		writer.write(context.getSegmentTerminator() + context.getLineEnding());
		if (copy != null) {
			copy.write(context.getSegmentTerminator() + context.getLineEnding());
		}
		if (reporter != null) {
			final String segmentName = name;
			final StringWriter report = (StringWriter) copy;
		}
		return true;
	}

	public final String getName() {
		return name;
	}

	public final List getElements() {
		return elements;
	}
}
