/*
 * Supplies the writer, the optional reporter, the separators, the terminator, the line ending and
 * the EDI standard that segments read while writing; encoding-specific paths run only when
 * shouldEncode is true.
 */
package com.melvador.ediwriter.segment;

import com.melvador.ediwriter.report.Reporter;
import com.melvador.edireader.EDIStandard;

import java.io.Writer;

public interface WriteContext {
	public abstract Writer getWriter ();
	public abstract Reporter getReporter ();
	public abstract String encode (String output);
	public abstract char getElementSeparator ();
	public abstract char getLeadingSeparator ();
	public abstract char getComponentSeparator ();
	/**
	 * Segment writes a repetition separator only when this value is greater than zero.
	 */
	public abstract int getRepetitionSeparator ();
	public abstract char getSegmentTerminator ();
	public abstract String getLineEnding ();
	public abstract EDIStandard getStandard ();

	default public boolean shouldEncode (){
		return false;
	}

}
