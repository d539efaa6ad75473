package com.melvador.ediwriter.hl7;

import com.melvador.ediwriter.WriterBase;
import com.melvador.edireader.o.h;
import com.melvador.edireader.o.i;
import com.melvador.edireader.o.j;
import com.melvador.edireader.o.n;

import java.io.IOException;

import org.w3c.dom.Element;
import org.xml.sax.ContentHandler;

/**
 * Writes only the MSH header segment. Every other structural hook below writes nothing.
 */
public class MshWriter extends WriterBase {

	/**
	 * Formats the "address" child of the given element as its id, a separator and its qualifier.
	 *
	 * @param address
	 *            the XML element containing the address, or null
	 * @return the formatted address, or a lone separator if the element is null
	 */
	@Override
	protected final String formatAddress(final Element address) {
		// A null element still yields its separator, so the fields after it keep their positions.
		if (address == null)
			return String.valueOf(nextChar());

		final Element encodedAddress = WriterBase.findChild(address, "address");
		// An element without an "address" child is an error, unlike a null element.
		if (encodedAddress == null)
			throw new RuntimeException(this.getClass().getName() + ": null address");

		final String x400Id = WriterBase.getAttribute(encodedAddress, "Id");
		final String x400Qualifier = WriterBase.getAttribute(encodedAddress, "Qual");
		// Only the qualifier goes through h.b; the id is concatenated as returned.
		return x400Id + nextChar() + h.b(x400Qualifier);
	}

	@Override
	protected final void writeInterchangeHeader(final j interchangeHeader) throws IOException {
		final String senderId = interchangeHeader.l();
		final String senderQualifier = interchangeHeader.m();
		final String receiverId = h.b(interchangeHeader.n());
		final String receiverQualifier = h.b(interchangeHeader.o());
		final Element address = interchangeHeader.t();
		final String emailAddress = getAttribute(address, getTags().N());
		final String timezone = getAttribute(address, getTags().z());
		final String controlRef = interchangeHeader.p();
		final String tzd = getAttribute(address, getTags().S());
		final String tz = getAttribute(address, getTags().T());
		final String zone = h.b(interchangeHeader.d());
		final char elementSeparator = nextChar();
		final char componentSeparator = getComponentSeparator();
		final int nextRepetition = nextRepetition();
		// A negative value means no repetition character is available. In that case '~' is used
		// and the code page is set to 126.
		final char repetitionSeparator = nextRepetition < 0 ? '~' : (char) nextRepetition;
		if (nextRepetition < 0) {
			setCodePage(126);
		}
		final int segmentTerminator = getMaxSegmentLength();
		// A negative value selects '^' and also sets the maximum length to 94.
		final char compositeDelimiter = segmentTerminator < 0 ? '^' : (char) segmentTerminator;
		if (segmentTerminator < 0) {
			setMaxLength(94);
		}
		final char terminator = getRepetitionSeparator();
		// The characters right after "MSH" are written with no separators between them, so their
		// order here fixes their meaning.
		final String mshSegment = "MSH" + elementSeparator + componentSeparator + repetitionSeparator + compositeDelimiter + terminator + nextChar()
				+ senderId + nextChar() + senderQualifier + nextChar() + receiverId + receiverQualifier + nextChar() + zone + nextChar() + tzd + getComponentSeparator()
				+ tz + nextChar() + controlRef + nextChar() + timezone + nextChar() + emailAddress + nextChar();

		out.write(mshSegment);
		writeSegmentEnd();
	}

	@Override
	protected final ContentHandler createContentHandler() {
		return null;
	}

	@Override
	protected final void readTemplateHeader() {
	}

	@Override
	protected final void writeInterchangeAck(final Element ack) {
	}

	@Override
	protected final void writeTransactionHeader(final n header) {
	}

	@Override
	protected final void writeGroupHeader(final i header) {
	}

	@Override
	protected final void writeGroupTrailer(final int groupCount, final String groupRef) {
	}

	@Override
	protected final void writeTransactionTrailer(final int transactionCount, final String transactionRef) {
	}

	@Override
	protected final void writeInterchangeTrailer(final int interchangeCount, final String interchangeRef) {
	}
}
