package com.melvador.ediwriter.segment;

import com.melvador.ediwriter.WriterBase;
import com.melvador.edireader.e_2;
import com.melvador.edireader.o.j;
import com.melvador.edireader.o.n;
import com.melvador.edireader.y;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Converts DOM elements into header objects and attribute maps, using attribute names taken from
 * shared settings.
 */
public abstract class ElementConverter {
	/**
	 * Filled on first use by getSettings and then shared by all later calls.
	 */
	private static y cachedSettings;

	/**
	 * Every listed attribute is read from the one element. Date and time come from the caller, not
	 * from the element, and the element itself is also stored on the result.
	 */
	public static j toInterchangeHeader(final Element header, final String date, final String time) {
		final j interchangeHeader = new j();
		final Element address = header;
		interchangeHeader.p(WriterBase.getAttribute(address, getSettings().ac()));
		interchangeHeader.q(WriterBase.getAttribute(address, getSettings().ad()));
		interchangeHeader.r(WriterBase.getAttribute(address, getSettings().ae()));
		interchangeHeader.s(WriterBase.getAttribute(address, getSettings().U()));
		interchangeHeader.m(WriterBase.getAttribute(address, getSettings().u()));
		interchangeHeader.k(WriterBase.getAttribute(address, getSettings().E()));
		interchangeHeader.l(WriterBase.getAttribute(address, getSettings().D()));
		interchangeHeader.i(date);
		interchangeHeader.j(time);
		interchangeHeader.c(WriterBase.getAttribute(address, getSettings().v()));
		interchangeHeader.d(WriterBase.getAttribute(address, getSettings().w()));
		interchangeHeader.e(WriterBase.getAttribute(address, getSettings().y()));
		interchangeHeader.a(WriterBase.getAttribute(address, getSettings().A()));
		interchangeHeader.f(WriterBase.getAttribute(address, getSettings().B()));
		interchangeHeader.b(WriterBase.getAttribute(address, getSettings().C()));
		interchangeHeader.n(WriterBase.getAttribute(address, getSettings().Z()));
		interchangeHeader.o(WriterBase.getAttribute(address, getSettings().aa()));
		interchangeHeader.g(WriterBase.getAttribute(address, getSettings().M()));
		interchangeHeader.h(WriterBase.getAttribute(address, getSettings().N()));
		interchangeHeader.a(header);
		return interchangeHeader;
	}

	/**
	 * Copies every attribute of the element into the map, name to value, in DOM attribute order.
	 */
	public static n toAttributeMap(final Element transaction) {
		final n map = new n();
		Element element = transaction;
		final NamedNodeMap attrMap = element.getAttributes();
		// The attributes are collected into a list first, so the map is filled from a fixed
		// snapshot of the node map.
		final List l = new ArrayList();
		for (int i = 0; i < attrMap.getLength(); ++i) {
			l.add((Attr) attrMap.item(i));
		}
		final Iterator j = l.iterator();
		while (j.hasNext()) {
			final Attr attr = (Attr) j.next();
			map.a(attr.getName(), attr.getValue());
		}
		new com.melvador.edireader.o.b.c(transaction, getSettings().n());
		return map;
	}

	private static y getSettings() {
		if (cachedSettings == null) {
			cachedSettings = e_2.a();
		}
		return cachedSettings;
	}
}
