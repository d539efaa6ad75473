package com.melvador.ediwriter.settings;

import com.melvador.edireader.e.c;

/**
 * Provides methods to set and retrieve the various settings that may be required in a read EDI interchange or a written
 * EDI interchange.
 */
public interface EdiSettings extends com.melvador.edireader.e.a, c {

	public char getElementSeparator();

	public void setElementSeparator(char elementSeparator);

	public char getComponentSeparator();

	public void setComponentSeparator(char componentSeparator);

	public char getRepetitionSeparator();

	public void setRepetitionSeparator(char repetitionSeparator);

	/**
	 * Held as an int rather than a char, unlike the separators, so callers cast it before writing
	 * it as a character.
	 */
	public int getEscapeChar();

	public void setEscapeChar(int escapeChar);

	public char getSegmentTerminator();

	public void setSegmentTerminator(char segmentTerminator);

	public String getSenderId();

	public void setSenderId(String senderId);

	public char getDecimalMark();

	public void setDecimalMark(char decimalMark);
	
	public int getPadChar();

	public void setPadChar(int padChar);

	public boolean isAckRequested();

	public void setAckRequested(boolean ackRequested);

	public String getDateTime();

	public void setDateTime(String dateTime);

	public String getAckId();

	public void setAckId(String ackId);

	public String getAckRef();

	/**
	 * DefaultSettings always returns the empty string here, whatever else is set.
	 */
	public String getEmptyValue();

	public void setAckRef(String ackRef);
	
	public String getNotes();
	
	public String getFooter();

	/**
	 * Fills in defaults for values that are still empty.
	 */
	public void initDefaults();
}
