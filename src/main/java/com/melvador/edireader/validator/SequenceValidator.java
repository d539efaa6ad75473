package com.melvador.edireader.validator;

import com.melvador.edireader.model.GroupNode;
import com.melvador.edireader.model.Sequenceable;
import com.melvador.edireader.util.NameConverter;
import com.melvador.edireader.validator.loop.RequiredLoop;
import com.melvador.edireader.validator.loop.TooManyLoopRepetitions;
import com.melvador.edireader.validator.segment.RequiredSegment;
import com.melvador.edireader.validator.segment.SegmentPath;
import com.melvador.edireader.validator.segment.TooManyRepetitions;
import com.melvador.edireader.validator.segment.UnexpectedSegment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Matches a sequence of segments or groups against the items of a model,
 * reporting items that are unexpected, repeated too often, or required but missing.
 */

public class SequenceValidator
{
  private final String name;
  private final Collection<? extends Sequenceable> model;

  private Sequenceable currentItemInModel;
  private int currentItemCount;

  private Iterator<? extends Sequenceable> iterator;

  public SequenceValidator(String name, Collection<? extends Sequenceable> model)
  {
    this.name = name;
    this.model = model;
  }

  /**
   * Check the next item. Optional items in the model that are skipped over
   * while looking for a match are not revisited.
   *
   * @param itemInSequence extracted from the EDI data
   * @return an error object if the segment/group presented is unacceptable or null if it appeared as expected
   */
  public ComplianceError match(String itemInSequence)
  {
    // The first call starts the iterator at the model's first item. Once the model runs out, this
    // stays null and every later item is reported as unexpected.
    if (currentItemInModel == null)
      advance();

    if (matches(itemInSequence)) {
      currentItemCount++;
      int maxOccurrences = currentItemInModel.getMaxOccurrences();
      // A maximum of 0 means unlimited. The count keeps growing past the maximum, so each further
      // repetition is reported again with its count.
      if (maxOccurrences > 0 && currentItemCount > maxOccurrences) {
        if (currentItemInModel.isSegment()) {
          return new TooManyRepetitions(currentItemInModel.getName(), 0, 0, 0, null, currentItemCount);
        } else {
          String groupName = currentItemInModel.getName();
          String segmentName = "?";
          if (currentItemInModel instanceof GroupNode) {
            GroupNode g = (GroupNode) currentItemInModel;
            // For a group, the error names the group's first segment; "?" remains for any other
            // Sequenceable.
            segmentName = g.getFirstSegment().getSegment().getName();
          }
          return new TooManyLoopRepetitions(segmentName, 0, 0, 0, groupName, currentItemCount);
        }
      }

      return null;
    }

    // Optional items passed over here are consumed from the iterator and cannot match later items.
    do {
      // current item has no match - keep checking next ones to be sure...
      advance();

      if (currentItemInModel == null) {
        // ran out of entries in the model
        SegmentPath sp = new SegmentPath(itemInSequence);
        return new UnexpectedSegment(sp.withoutQualifier(), 0, 0, 0, null);
      }

      if (matches(itemInSequence)) {
        // a match further down in the model
        currentItemCount++;
        return null;
      }
    } while (!currentItemInModel.isRequired());

    // we have encountered a mandatory segment or group and cannot allow it to be omitted

    if (iterator.hasNext()) {
      // When more items remain, the required item is reported missing and stays current, so the
      // next call tries it first. If it was the last item, the segment is reported as unexpected
      // instead.
      return new RequiredSegment(currentItemInModel.getName(), 0, 0, 0, null);
    } else {
      return new UnexpectedSegment(itemInSequence, 0, 0, 0, null);
    }
  }

  /**
   * Matches the model name exactly or its part before the first hyphen, so a model name such as
   * "XX-2" also matches "XX".
   */
  private boolean matches(String itemInSequence)
  {
    if (currentItemInModel == null)
      return false;

    String currentItemInModelName = currentItemInModel.getName();

    if (itemInSequence.equals(currentItemInModelName)) {
      return true;
    } else if (itemInSequence.equals(NameConverter.beforeFirstHyphen(currentItemInModelName))) {
      return true;
    }

    return false;
  }

  private void advance()
  {
    if (iterator == null)
      iterator = model.iterator();

    currentItemInModel = iterator.hasNext() ? iterator.next() : null;
    currentItemCount = 0;
  }

  /**
   * Reports every required item after the current one. The current item is skipped because match
   * already handled it; before any match, the first advance starts at the model's first item.
   * Returns null, not an empty list, when nothing is missing.
   */
  public List<ComplianceError> checkForMissingRequiredSegments()
  {
    List<ComplianceError> result = null;

    while (true) {
      advance();
      if (currentItemInModel == null)
        return result;

      if (currentItemInModel.isRequired()) {
        if (result == null)
          result = new ArrayList<>();

        ComplianceError requiredSegmentOrGroup;
        if (currentItemInModel.isSegment()) {
          requiredSegmentOrGroup = new RequiredSegment(currentItemInModel.getName(), 0, 0, 0, null);
        } else {
          GroupNode gn = (GroupNode) currentItemInModel;
          String groupName = gn.getName();
          String firstSegmentName = gn.getFirstSegment().getName();
          requiredSegmentOrGroup = new RequiredLoop(firstSegmentName, 0, 0, 0, groupName);
        }
        result.add(requiredSegmentOrGroup);
      }
    }
  }

  public String getName()
  {
    return name;
  }

  public Collection<? extends Sequenceable> getModel()
  {
    return model;
  }

  public Sequenceable getCurrentItemInModel()
  {
    return currentItemInModel;
  }

  public int getCurrentItemCount()
  {
    return currentItemCount;
  }
}
