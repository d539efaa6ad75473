/*
 * Holds the eight text values of a functional group header and a DOM element as mutable
 * properties; callers fill them through the setters, and each string is read back through its
 * getter.
 */
package com.melvador.edireader.util;

import org.w3c.dom.Element;

/**
 * The values of a functional group header (GS), as read from the group's attributes.
 */
public class GroupHeader {
    /**
     * Every field starts null and stays null until its setter runs, so a getter called first
     * returns null rather than an empty string.
     */
    private String type;
    private String sender;
    private String receiver;
    private String date;
    private String time;
    private String control;
    private String standardCode;
    private String standardVersion;
    private Element element;

    public String getType() {
        return type;
    }

    /**
     * Each setter stores the argument exactly as given, with no trimming, padding, width check or
     * validation.
     */
    public void setType(String type) {
        this.type = type;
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

    public String getControl() {
        return control;
    }

    public void setControl(String control) {
        this.control = control;
    }

    public String getStandardCode() {
        return standardCode;
    }

    public void setStandardCode(String standardCode) {
        this.standardCode = standardCode;
    }

    public String getStandardVersion() {
        return standardVersion;
    }

    public void setStandardVersion(String standardVersion) {
        this.standardVersion = standardVersion;
    }

    /**
     * Only the reference is kept, so later changes to that DOM node show through this field.
     */
    public void setElement(Element element) {
        this.element = element;
    }
}
