package com.melvador.ediwriter.envelope;

import com.melvador.edireader.envelope.EnvelopeAnsi;
import com.melvador.edireader.envelope.EnvelopeEDIFACT;

/**
 * An EnvelopeSpecification provides information needed to generate the outermost
 * properties of an EDI message. For example, the values of every label in the
 * UNA segment of an EDIFACT message are handled by this interface.
 * <p/>
 * Implementation classes for each standard may set the default values appropriate
 * for that standard.
 */
public interface EnvelopeSpecification extends EnvelopeAnsi, EnvelopeEDIFACT {
  /**
   * The three delimiter levels nest from element to component to sub-component, and each level's
   * character must differ from the others.
   */
  char getDelimiter();

  void setDelimiter(char delimiter);

  char getSubDelimiter();

  void setSubDelimiter(char subDelimiter);

  char getSubSubDelimiter();

  void setSubSubDelimiter(char subSubDelimiter);

  /**
   * Held as an int rather than a char; HL7Writer treats a negative value as unset and substitutes
   * a default character.
   */
  int getRelease();

  void setRelease(int release);

  char getTerminator();

  void setTerminator(char terminator);

  String getTerminatorSuffix();

  void setTerminatorSuffix(String terminatorSuffix);

  char getDecimal();

  void setDecimal(char decimal);

  int getRepetitionSeparator();

  void setRepetitionSeparator(int repetitionSeparator);

  boolean isUnaSpecified();

  void setUnaSpecified(boolean unaSpecified);

  String getMessageVersion();

  void setMessageVersion(String messageVersion);

  String getMessageRelease();

  void setMessageRelease(String messageRelease);

  String getControllingAgency();

  void setControllingAgency(String controllingAgency);

  /**
   * Has no setter here; the implementation always returns an empty string.
   */
  String getAssociation();

  String getAssociationAssignedCode();

  void setAssociationAssignedCode(String associationAssignedCode);

  String getCommonAccessReference();

  void setCommonAccessReference(String commonAccessReference);

  /**
   * Fills in only those ANSI values still empty, so values set earlier are kept.
   */
  void initializeAnsi();

  void initializeEdifact();
}
