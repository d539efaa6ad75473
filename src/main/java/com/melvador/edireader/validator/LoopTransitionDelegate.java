package com.melvador.edireader.validator;

import com.melvador.edireader.elaborator.sax.model.InvalidLoopTransition;
import com.melvador.edireader.elaborator.sax.model.LoopTransition;
import com.melvador.edireader.model.AbstractElementInSegment;
import com.melvador.edireader.model.AbstractNode;
import com.melvador.edireader.model.CodeList;
import com.melvador.edireader.model.DataType;
import com.melvador.edireader.model.EdiModel;
import com.melvador.edireader.model.ElementInSegment;
import com.melvador.edireader.model.GroupNode;
import com.melvador.edireader.model.SegmentInGroup;
import com.melvador.edireader.util.FixedLength;
import com.melvador.edireader.util.NameConverter;
import com.melvador.edireader.util.sax.QueuedItem;
import com.melvador.edireader.util.sax.QueuedStartItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Detects the loop that starts or ends and returns a LoopTransition object
 * to capture the event. Also helps to detect out-of-sequence errors.
 */

public class LoopTransitionDelegate
{
  private final EdiModel model;
  private List<StackedItem> stack;

  public LoopTransitionDelegate(EdiModel model)
  {
    this.model = model;
    init();
  }

  /**
   * Resets to the state before any segment: one entry for the model's "top" group at nesting level
   * 0, position 1. Positions are 1-based indexes into a group's nodes.
   */
  public void init()
  {
    stack = new ArrayList<>();
    stack.add(new StackedItem(model.getGroupNode("top"), 0, 1));
  }

  /**
   * Get the loop transition, if any, caused by this segment.
   * <p>
   * If an invalid loop transition is detected, then the model stack is left in its
   * original state.
   *
   * @param segmentName the name of the segment being considered
   * @param queuedItems queued SAX events for the segment's elements
   * @return the loop transition, or null if the segment stays in the current group
   */
  public LoopTransition reactTo(String segmentName, List<QueuedItem> queuedItems)
  {
    // A deep copy, because setPosition changes stacked items in place. Copying only the list would
    // not restore the positions.
    List<StackedItem> saveState = StackedItem.clone(stack);
    LoopTransition loopTransition = recursiveReactTo(segmentName, queuedItems);
    if (loopTransition instanceof InvalidLoopTransition) {
      stack = saveState;
    }
    return loopTransition;
  }

  private LoopTransition recursiveReactTo(String segmentName, List<QueuedItem> queuedItems)
  {
    GroupNode nestedGroup = null;
    // The search starts at the node the current position points to; earlier nodes of the group are
    // not revisited.
    int position = topOfStack().getPositionInGroup();

    // skip the nodes before the current position in the group
    int skipCount = position - 1;
    Collection<AbstractNode> nodesOfCurrentGroup = topOfStack().getGroup().getNodes();

    for (AbstractNode node : nodesOfCurrentGroup) {
      if (skipCount > 0) {
        skipCount--;
        continue;
      }

      if (node instanceof GroupNode) {
        GroupNode groupNode = (GroupNode) node;

        SegmentInGroup firstSegment = groupNode.getFirstSegment();
        String firstSegmentName = firstSegment.getUnqualifiedName();

        if (segmentName.equals(firstSegmentName) && position >= topOfStack().getPositionInGroup()) {
          if (!groupNode.isVariant()) {
            // a non-variant group is entered by its first segment alone
            nestedGroup = groupNode;
            break;
          } else if (matchesDiscriminant(groupNode, queuedItems)) {
            // a variant group is entered only if its discriminant value matches
            nestedGroup = groupNode;
            break;
          }
        }
      } else if (node instanceof SegmentInGroup && segmentName.equals(node.getName())) {
        // The first node of the current group found again does not keep the segment here. Outside
        // the top group the search continues, and if nothing else matches, the group is closed and
        // the containing level can enter it again as a new repetition.
        if (position == 1) {
          if (isCurrentGroupTheTop()) {
            return null;
          }

          position++;
          continue;
        } else {
          // stay in this group and move the search position accordingly
          topOfStack().setPosition(position);
          return null;
        }
      }

      position++;
    }

    if (nestedGroup != null) {
      // resume after the nested group when returning to the current one
      topOfStack().setPosition(position);
      // The position just set is still the nested group's own index, because the loop breaks
      // before incrementing it. This lets a repeat of the group's first segment enter the group
      // again from this level. The new level starts at position 1, one level deeper.
      stack.add(new StackedItem(nestedGroup, topOfStack().getNestingLevel() + 1, 1));
      // No group closed, one group entered.
      return new LoopTransition(0, nestedGroup, false);
    } else if (isCurrentGroupTheTop()) {
      // not a recognized segment from the top
      return new InvalidLoopTransition(segmentName, topOfStack().getGroup().getName());
    } else {
      // close the current group and continue the search in the one that contains it
      popStack();
      // The bottom entry is the top group and popping happens only above it, so the stack never
      // empties here.
      LoopTransition loopTransition = recursiveReactTo(segmentName, queuedItems);
      // A null result means the segment belongs to the containing group: exactly one group closed.
      if (loopTransition == null) {
        return new LoopTransition(1, null, false);
      }

      // An invalid result is passed up unchanged, and reactTo restores the stack popped on the
      // way.
      if (loopTransition instanceof InvalidLoopTransition) {
        return loopTransition;
      }

      // Adds this closed group to the count from the outer levels. For example, closing two nested
      // groups and entering a sibling gives 2 groups closed.
      return new LoopTransition(1 + loopTransition.getGroupsClosed(), loopTransition.getGroupEntered(), loopTransition.isParentGroupIncluded());
    }
  }

  /**
   * Only the first non-composite ID element of the group's first segment that has a code list
   * decides. The group-specific list name is tried first, then the element id. If no element
   * qualifies, the group is not entered.
   */
  private boolean matchesDiscriminant(GroupNode groupNode, List<QueuedItem> queuedItems)
  {
    SegmentInGroup firstSegment = groupNode.getFirstSegment();

    List<AbstractElementInSegment> elements = firstSegment.getSegment().getElements();
    for (AbstractElementInSegment e : elements) {
      if (e.isComposite()) {
        continue;
      }

      ElementInSegment elementInSegment = (ElementInSegment) e;
      DataType dataType = elementInSegment.getDataType();

      if (dataType.equals(DataType.ID)) {
        // this element might qualify to be the discriminator
        String codeListName = EdiModel.createCodeListName(groupNode.getName(), elementInSegment.getName(), elementInSegment.getElementId());
        CodeList codeList = model.getCodeList(codeListName);

        if (codeList == null) {
          codeList = model.getCodeList(e.getElementId());
          if (codeList == null) {
            continue;
          }
        }

        // Builds the element Id expected in the queued events: the segment's unqualified name
        // followed by the element's position after the hyphen, padded with leading zeros to two
        // characters.
        String paddedPosition = FixedLength.leadingZeros(NameConverter.afterFirstHyphen(e.getName()), 2);
        String expectedElementId = firstSegment.getUnqualifiedName() + paddedPosition;

        // find data in the queued SAX events for this element
        String data = null;
        for (QueuedItem qi : queuedItems) {
          if (qi instanceof QueuedStartItem) {
            QueuedStartItem qsi = (QueuedStartItem) qi;
            if (qsi.getLocalName().equals("element")) {
              String id = qsi.getAttributes().getValue("Id");
              if (id.startsWith(firstSegment.getUnqualifiedName()) && id.equals(expectedElementId)) {
                data = qsi.getData();
                break;
              }
            }
          }
        }

        // the group matches if the element's value is in the code list
        return codeList.contains(data);

      }

    }
    return false;
  }

  private GroupNode subgroupAllowing(String segmentName)
  {
    Collection<AbstractNode> nodes = topOfStack().getGroup().getNodes();
    for (AbstractNode node : nodes) {
      if (node instanceof GroupNode) {
        GroupNode subgroup = (GroupNode) node;
        if (subgroup.allowsSegment(segmentName)) {
          return subgroup;
        }
      }
    }
    return null;
  }

  private boolean isCurrentGroupTheTop()
  {
    return "top".equals(topOfStack().getGroup().getName());
  }

  /**
   * Create the fully-qualified name of a nested loop starting with a particular segment.
   *
   * @param group               the containing group
   * @param startingSegmentName the name of the segment that instantiates the group
   * @return the fully-qualified name
   */
  private String nestedGroupName(GroupNode group, String startingSegmentName)
  {
    return group.getName() + '.' + startingSegmentName;
  }

  public int getCurrentNestingLevel()
  {
    return topOfStack().getNestingLevel();
  }

  public GroupNode getCurrentGroup()
  {
    return topOfStack().getGroup();
  }

  /**
   * Returns null on an empty stack. Callers dereference the result, so the stack must keep its
   * bottom entry.
   */
  private StackedItem topOfStack()
  {
    if (stack.size() == 0)
      return null;

    return stack.get(stack.size() - 1);
  }

  private StackedItem popStack()
  {
    int n = stack.size();
    if (n == 0)
      throw new RuntimeException("attempt to pop an empty stack");

    return stack.remove(n - 1);
  }

  /**
   * Holds the state associated with one nesting level.
   */
  static class StackedItem
  {
    private final GroupNode group;
    private final int nestingLevel;
    private int positionInGroup;

    StackedItem(GroupNode group, int nestingLevel, int positionInGroup)
    {
      this.group = group;
      this.nestingLevel = nestingLevel;
      this.positionInGroup = positionInGroup;
    }

    public GroupNode getGroup()
    {
      return group;
    }

    public int getNestingLevel()
    {
      return nestingLevel;
    }

    public int getPositionInGroup()
    {
      return positionInGroup;
    }

    public void setPosition(int position)
    {
      positionInGroup = position;
    }

    /**
     * Each item is copied so its position can change independently; the GroupNode references are
     * shared.
     */
    public static List<StackedItem> clone(List<StackedItem> stack)
    {
      List<StackedItem> result = new ArrayList<>();
      for (StackedItem item : stack) {
        result.add(item.copy());
      }
      return result;

    }

    private StackedItem copy()
    {
      return new StackedItem(group, nestingLevel, positionInGroup);
    }
  }


}
