/*
 * Holds one element value, optionally stripped of trailing spaces, and writes it to the context's
 * writer and an optional copy after passing it through the context's encoding. When encoding is on
 * in an ANSI context, a data-type encoding from the element dictionary may be applied first.
 */
package com.melvador.ediwriter.segment;

import com.melvador.edireader.EDIStandard;
import com.melvador.edireader.model.DataType;
import com.melvador.edireader.util.FixedLength;

import java.io.IOException;
import java.io.Writer;

public class DataElement extends SegmentNode {
	private String value;
	private static com.melvador.edireader.dictionary.element.ElementDictionary encoder;

	public DataElement(String value, final boolean trimTrailingSpaces) {
		if (value == null) {
			this.value = null;
			return;
		}
		if (trimTrailingSpaces) {
			if (value != null && value.endsWith(" ")) {
				int endPosition;
				// Scans back from the end to the last non-space character. For example, "AB  "
				// gives endPosition 2 and becomes "AB", while an all-space value ends at 0 and
				// becomes empty.
				for (endPosition = value.length(); endPosition > 0; --endPosition) {
					if (value.charAt(endPosition - 1) != ' ')
						break;
				}
				if (endPosition > 0)
					value = value.substring(0, endPosition);
				else
					value = "";
			}
		}
		this.value = value;
	}

	public final String getValue() {
		return value;
	}

	@Override
	public final boolean isGroup() {
		return false;
	}

	@Override
	public final boolean isBlank() {
		// Whitespace-only values count as blank, so Segment leaves them out when they come after
		// the last filled element.
		return value == null || value.trim().isEmpty();
	}

	@Override
	public final void write(final WriteContext context, final Writer copy) throws IOException {
		String result = value;

		if (context.shouldEncode()) {
			// The encoder is static. It is built for the first ANSI context seen and then shared
			// by every element written in an ANSI context.
			if (encoder == null) {
				final EDIStandard standard = context.getStandard();
				if (standard == EDIStandard.ANSI) {
					encoder = new com.melvador.edireader.dictionary.element.ElementDictionary();
				}
			}
			if (encoder != null && context.getStandard() == EDIStandard.ANSI) {
				// The lookup key is the name that Segment sets, followed by the position formatted
				// by FixedLength to length 2.
				final String code = getName() + FixedLength.valueOf(getPosition(), 2);
				final com.melvador.edireader.dictionary.CodeEntry tableEntry = encoder.find(code);
				if (tableEntry != null) {
					final String dataType = tableEntry.getDataType();
					final DataType type = DataType.valueOf(dataType);
					if (DataType.hasEncoding(type)) {
						result = DataType.encode(result, type);
					}
				}
			}
		}

		result = context.encode(result);
		context.getWriter().write(result);
		if (copy != null) {
			copy.write(result);
		}
	}
}
