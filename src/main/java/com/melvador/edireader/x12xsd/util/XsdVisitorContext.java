/*
 * Holds the group, segment and element being visited while walking a schema, plus the current
 * minOccurs and maxOccurs. Each setter clears the slots beneath its level: a group clears all four
 * lower slots, a segment clears the three element slots, and each element setter clears the other
 * two. So at most one of simple element, composite and sub-element is held at a time, and callers
 * must set levels top-down, since setting a higher level wipes what was set below it.
 */
package com.melvador.edireader.x12xsd.util;

import com.melvador.edireader.model.CompositeElementInSegment;
import com.melvador.edireader.model.ElementInSegment;
import com.melvador.edireader.model.GroupNode;
import com.melvador.edireader.model.SegmentInGroup;

/**
 * Context for tracking the state of the visitor implementation as it descends
 * through the schema graph.
 */

public class XsdVisitorContext {
  // the items currently being visited
  // -- a group, a segment, a simple element, a composite, or a sub-element
  private GroupNode group;
  private SegmentInGroup segmentInGroup;
  private ElementInSegment simpleElement;
  private CompositeElementInSegment composite;
  private ElementInSegment subElement;

  /**
   * No setter touches these counts, so they keep their last value across level changes; both start
   * at 0 in a new context.
   */
  private int minOccurs;
  private int maxOccurs;

  public XsdVisitorContext() {
  }

  /**
   * Copies field values, so the new context's slots can be changed without touching the source,
   * but both refer to the same model objects.
   */
  public XsdVisitorContext(XsdVisitorContext from) {
    group = from.getGroup();
    segmentInGroup = from.getSegmentInGroup();
    simpleElement = from.getSimpleElement();
    composite = from.getComposite();
    subElement = from.getSubElement();

    minOccurs = from.getMinOccurs();
    maxOccurs = from.getMaxOccurs();
  }

  public GroupNode getGroup() {
    return group;
  }

  public void setGroup(GroupNode group) {
    this.group = group;
    segmentInGroup = null;
    simpleElement = null;
    composite = null;
    subElement = null;
  }

  public SegmentInGroup getSegmentInGroup() {
    return segmentInGroup;
  }

  public void setSegmentInGroup(SegmentInGroup segmentInGroup) {
    this.segmentInGroup = segmentInGroup;
    simpleElement = null;
    composite = null;
    subElement = null;
  }

  public ElementInSegment getSimpleElement() {
    return simpleElement;
  }

  public void setSimpleElement(ElementInSegment simpleElement) {
    this.simpleElement = simpleElement;
    composite = null;
    subElement = null;
  }

  public CompositeElementInSegment getComposite() {
    return composite;
  }

  public void setComposite(CompositeElementInSegment composite) {
    this.composite = composite;
    simpleElement = null;
    subElement = null;
  }

  public ElementInSegment getSubElement() {
    return subElement;
  }

  public void setSubElement(ElementInSegment subElement) {
    this.subElement = subElement;
    simpleElement = null;
    composite = null;
  }

  public int getMinOccurs() {
    return minOccurs;
  }

  public void setMinOccurs(int minOccurs) {
    this.minOccurs = minOccurs;
  }

  public int getMaxOccurs() {
    return maxOccurs;
  }

  public void setMaxOccurs(int maxOccurs) {
    this.maxOccurs = maxOccurs;
  }


}
