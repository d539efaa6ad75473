/*
 * Static helpers turn DOM elements into the reader's header objects. interchangeHeader copies
 * attributes named by the shared XMLTags, plus a sender and receiver the caller supplies.
 * groupHeader reads a fixed set of attribute names. transactionHeader copies every attribute by
 * name and attaches the addenda children. The class is abstract with a private constructor, so it
 * is used only through these static methods, which share one lazily fetched tag set.
 */
package com.melvador.ediwriter.util;

import com.melvador.edireader.DefaultXMLTags;
import com.melvador.edireader.XMLTags;
import com.melvador.edireader.util.GroupHeader;
import com.melvador.edireader.util.InterchangeHeader;
import com.melvador.edireader.util.TransactionHeader;
import com.melvador.edireader.util.dom.ChildElements;
import com.melvador.ediwriter.EDIWriter;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

public abstract class BuildFromDom {
  /**
   * Filled on the first getXMLTags call and reused after that; the methods here read it only
   * through getXMLTags, so they never see it as null.
   */
  private static XMLTags xmlTags;

  /**
   * The private constructor means no instance can be made outside this class, so every member here
   * is static.
   */
  private BuildFromDom() {}

  /**
   * The sender and receiver come from the caller, not from attributes of interchange. Every other
   * field is read from the attribute whose name the tag set gives, so changing the tag set changes
   * which attributes are read.
   */
  public static InterchangeHeader interchangeHeader(final Element interchange, final String sender, final String receiver) {
    final InterchangeHeader header = new InterchangeHeader();

    header.setAuthorizationQualifier(EDIWriter.getAttributeValue(interchange, getXMLTags().getAuthorizationQual()));
    header.setAuthorization(EDIWriter.getAttributeValue(interchange, getXMLTags().getAuthorization()));

    header.setSecurityQualifier(EDIWriter.getAttributeValue(interchange, getXMLTags().getSecurityQual()));
    header.setSecurity(EDIWriter.getAttributeValue(interchange, getXMLTags().getSecurity()));
    header.setControl(EDIWriter.getAttributeValue(interchange, getXMLTags().getControl()));

    header.setDate(EDIWriter.getAttributeValue(interchange, getXMLTags().getDate()));
    header.setTime(EDIWriter.getAttributeValue(interchange, getXMLTags().getTime()));

    header.setSender(sender);
    header.setReceiver(receiver);

    header.setRecipientReference(EDIWriter.getAttributeValue(interchange, getXMLTags().getRecipientReference()));
    header.setApplicationReference(EDIWriter.getAttributeValue(interchange, getXMLTags().getApplicationReference()));
    header.setProcessingPriorityCode(EDIWriter.getAttributeValue(interchange, getXMLTags().getProcessingPriority()));
    header.setAcknowledgementRequest(EDIWriter.getAttributeValue(interchange, getXMLTags().getAcknowledgementRequest()));
    header.setInterchangeAgreementIdentifier(EDIWriter.getAttributeValue(interchange, getXMLTags().getInterchangeAgreementIdentifier()));
    header.setTestIndicator(EDIWriter.getAttributeValue(interchange, getXMLTags().getTestIndicator()));

    header.setStandardsId(EDIWriter.getAttributeValue(interchange, getXMLTags().getStandardsId()));
    header.setVersionId(EDIWriter.getAttributeValue(interchange, getXMLTags().getVersion()));
    header.setSyntaxIdentifier(EDIWriter.getAttributeValue(interchange, getXMLTags().getSyntaxIdentifier()));
    header.setSyntaxVersionNumber(EDIWriter.getAttributeValue(interchange, getXMLTags().getSyntaxVersion()));

    // The header keeps the source element alongside the values copied into its fields.
    header.setElement(interchange);
    return header;
  }

  public static GroupHeader groupHeader(final Element element) {
    final GroupHeader header = new GroupHeader();
    header.setElement(element);

    // Unlike interchangeHeader, these attribute names are fixed literals and do not go through the
    // tag set.
    final String groupType = EDIWriter.getAttributeValue(element, "GroupType");
    final String groupSender = EDIWriter.getAttributeValue(element, "ApplSender");
    final String groupReceiver = EDIWriter.getAttributeValue(element, "ApplReceiver");
    final String groupDate = EDIWriter.getAttributeValue(element, "Date");
    final String groupTime = EDIWriter.getAttributeValue(element, "Time");
    final String groupControl = EDIWriter.getAttributeValue(element, "Control");
    final String groupStandardCode = EDIWriter.getAttributeValue(element, "StandardCode");
    final String groupStandardVersion = EDIWriter.getAttributeValue(element, "StandardVersion");

    header.setType(groupType);
    header.setSender(groupSender);
    header.setReceiver(groupReceiver);
    header.setDate(groupDate);
    header.setTime(groupTime);
    header.setControl(groupControl);
    header.setStandardCode(groupStandardCode);
    header.setStandardVersion(groupStandardVersion);

    return header;
  }

  public static TransactionHeader transactionHeader(final Element element) {
    final TransactionHeader header = new TransactionHeader();
    // Each attribute is passed on under its own name, so the header's setAttributeValue, not this
    // loop, decides which names it uses.
    for (final Attr attr : EDIWriter.getAttributes(element)) {
      header.setAttributeValue(attr.getName(), attr.getValue());
    }
    // The addenda are the child elements whose tag matches the tag set's addenda tag.
    header.setAddenda(new ChildElements(element, getXMLTags().getAddendaTag()));
    return header;
  }

  /**
   * The first call stores DefaultXMLTags.getInstance(), and every later call returns that stored
   * value.
   */
  private static XMLTags getXMLTags() {
    if (xmlTags == null) {
      xmlTags = DefaultXMLTags.getInstance();
    }
    return xmlTags;
  }

}
