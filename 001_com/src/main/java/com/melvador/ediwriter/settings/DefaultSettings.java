package com.melvador.ediwriter.settings;

/**
 * Default values for EDI settings.
 */
public final class DefaultSettings implements EdiSettings {
	private char elementSeparator = '+';
	private char componentSeparator = ':';
	/**
	 * The repetition separator defaults to a space character.
	 */
	private char repetitionSeparator = ' ';
	/**
	 * Stored as an int to match the int accessors; the character widens to its char code.
	 */
	private int escapeChar = '?';
	private int padChar = ' ';
	private char decimalMark = '.';
	private char segmentTerminator = '\'';
	private String senderId = "";
	/**
	 * These two start empty so that initDefaults can tell they were never set and then fill in "0"
	 * and "P".
	 */
	private String controlNumber = "";
	private String processingIndicator = "";
	/**
	 * Charset and service code have no setters here, so they keep these values for the life of the
	 * object.
	 */
	private String charset = "U";
	private String serviceCode = "00200";
	private String authQualifier = "00";
	/**
	 * Ten spaces each, not empty, so isEmpty() is false for these by default.
	 */
	private String authInfo = "          ";
	private String securityQualifier = "00";
	private String securityInfo = "          ";
	private boolean ackRequested = true;
	private String syntaxId = "UNOA";
	private String syntaxVersion = "1";

	private String controlRef = "";
	private String senderQualifier = "";
	private String recipientId = "";
	private String recipientQualifier = "";
	private String dateTime = "";
	private String ackId = "";
	private String ackRef = "";
	private String notes = "";
	private String footer = "";

	/**
	 * Only replaces empty values, so a non-empty value set earlier survives, and calling this
	 * again changes nothing. The setters accept null, and a null field here would throw
	 * NullPointerException.
	 */
	@Override
	public final void initDefaults() {
		if (controlNumber.isEmpty()) {
			controlNumber = "0";
		}
		if (processingIndicator.isEmpty()) {
			processingIndicator = "P";
		}
	}

	@Override
	public final char getElementSeparator() {
		return elementSeparator;
	}

	@Override
	public final void setElementSeparator(final char elementSeparator) {
		this.elementSeparator = elementSeparator;
	}

	@Override
	public final char getComponentSeparator() {
		return componentSeparator;
	}

	@Override
	public final void setComponentSeparator(final char componentSeparator) {
		this.componentSeparator = componentSeparator;
	}

	@Override
	public final char getRepetitionSeparator() {
		return repetitionSeparator;
	}

	@Override
	public final void setRepetitionSeparator(final char repetitionSeparator) {
		this.repetitionSeparator = repetitionSeparator;
	}

	@Override
	public final int getEscapeChar() {
		return escapeChar;
	}

	@Override
	public final void setEscapeChar(final int escapeChar) {
		this.escapeChar = escapeChar;
	}

	@Override
	public final char getSegmentTerminator() {
		return segmentTerminator;
	}

	@Override
	public final void setSegmentTerminator(final char segmentTerminator) {
		this.segmentTerminator = segmentTerminator;
	}

	@Override
	public final int getPadChar() {
		return padChar;
	}

	@Override
	public final void setPadChar(final int padChar) {
		this.padChar = padChar;
	}

	@Override
	public final char getDecimalMark() {
		return decimalMark;
	}

	@Override
	public final void setDecimalMark(final char decimalMark) {
		this.decimalMark = decimalMark;
	}

	@Override
	public final String getSenderId() {
		return senderId;
	}

	@Override
	public final void setSenderId(final String senderId) {
		this.senderId = senderId;
	}

	@Override
	public final boolean isAckRequested() {
		return ackRequested;
	}

	@Override
	public final void setAckRequested(final boolean ackRequested) {
		this.ackRequested = ackRequested;
	}

	@Override
	public final String j() {
		return syntaxId;
	}

	@Override
	public final void g(final String syntaxId) {
		this.syntaxId = syntaxId;
	}

	@Override
	public final String k() {
		return syntaxVersion;
	}

	@Override
	public final void h(final String syntaxVersion) {
		this.syntaxVersion = syntaxVersion;
	}

	@Override
	public final String i() {
		return controlRef;
	}

	@Override
	public final void c(final String controlRef) {
		this.controlRef = controlRef;
	}

	@Override
	public final void d(final String senderQualifier) {
		this.senderQualifier = senderQualifier;
	}

	@Override
	public final void e(final String recipientId) {
		this.recipientId = recipientId;
	}

	@Override
	public final String g() {
		return controlNumber;
	}

	@Override
	public final void a(final String controlNumber) {
		this.controlNumber = controlNumber;
	}

	@Override
	public final void f(final String recipientQualifier) {
		this.recipientQualifier = recipientQualifier;
	}

	@Override
	public final String getNotes() {
		return notes;
	}

	@Override
	public final String getFooter() {
		return footer;
	}

	@Override
	public final String getDateTime() {
		return dateTime;
	}

	@Override
	public final void setDateTime(final String dateTime) {
		this.dateTime = dateTime;
	}

	@Override
	public final String getAckId() {
		return ackId;
	}

	@Override
	public final void setAckId(final String ackId) {
		this.ackId = ackId;
	}

	@Override
	public final String getAckRef() {
		return ackRef;
	}

	/**
	 * Always the empty string, independent of any setting.
	 */
	@Override
	public final String getEmptyValue() {
		return "";
	}

	@Override
	public final void setAckRef(final String ackRef) {
		this.ackRef = ackRef;
	}

	@Override
	public final String h() {
		return processingIndicator;
	}

	@Override
	public final void b(final String processingIndicator) {
		this.processingIndicator = processingIndicator;
	}

	@Override
	public final String f() {
		return charset;
	}

	@Override
	public final String e() {
		return serviceCode;
	}

	@Override
	public final String a() {
		return authQualifier;
	}

	@Override
	public final String b() {
		return authInfo;
	}

	@Override
	public final String c() {
		return securityQualifier;
	}

	@Override
	public final String d() {
		return securityInfo;
	}
}
