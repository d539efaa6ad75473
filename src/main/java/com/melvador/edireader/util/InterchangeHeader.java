package com.melvador.edireader.util;

import com.melvador.ediwriter.envelope.EnvelopeSpecificationImpl;

import org.w3c.dom.Element;

/**
 * The values of an interchange header (ISA, UNB, MSH), as read from the interchange's attributes.
 * Sender and receiver hold the address already formatted for the standard being written. The
 * values an envelope specification also holds (authorization, security, references, indicators,
 * syntax and version identifiers) are kept by EnvelopeSpecificationImpl; the callers set them all.
 */
public class InterchangeHeader extends EnvelopeSpecificationImpl {
    private String control;
    private String date;
    private String time;
    private String sender;
    private String receiver;
    private Element element;

    public String getControl() {
        return control;
    }

    public void setControl(String control) {
        this.control = control;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public Element getElement() {
        return element;
    }

    public void setElement(Element element) {
        this.element = element;
    }
}
