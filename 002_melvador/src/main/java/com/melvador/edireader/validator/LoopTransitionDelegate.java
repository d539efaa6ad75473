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
 * An isolated collection of state used to react to segment events and to
 * report on loop nesting transitions.
 */
public class LoopTransitionDelegate {
    private final EdiModel model;

    /**
     * The innermost group is last. The bottom item holds the group named "top" and is never
     * popped, because popping happens only when the current group has another name.
     */
    private List<StackedItem> stack; // which segment are we currently processing?

    public LoopTransitionDelegate(EdiModel model) {
        this.model = model;
        init();
    }

    public void init() {
        stack = new ArrayList<StackedItem>();
        // Positions are 1-based indexes into a group's nodes, and a new level starts at its first
        // node.
        stack.add(new StackedItem(model.getGroupNode("top"), 0, 1));
    }

    public LoopTransition reactTo(String segmentName, List<QueuedItem> queuedItems) {

        // make a copy of the nesting states in case a loop transition
        // is invalid and we need to backtrack
        List<StackedItem> saveState = StackedItem.clone(stack);

        LoopTransition loopTransition = recursiveReactTo(segmentName, queuedItems);

        // reset the nesting stack to the saved copy
        // if the loop transition was invalid
        if (loopTransition instanceof InvalidLoopTransition)
            stack = saveState;

        return loopTransition;
    }

    /**
     * React to a segment name, and optionally data queued for this segment
     */
    private LoopTransition recursiveReactTo(String segmentName, List<QueuedItem> queuedItems) {
        GroupNode nestedGroup = null;
        int position = topOfStack().getPositionInGroup();
        // Nodes before the saved position are skipped, so a segment can only move forward within a
        // group. A match earlier in the group has to close this group and be found in a parent.
        int skipCount = position - 1;

        Collection<AbstractNode> nodesOfCurrentGroup = topOfStack().getGroup().getNodes();
        for (AbstractNode node : nodesOfCurrentGroup) {
            if (skipCount > 0) {
                skipCount--;
            } else {
                if (node instanceof GroupNode) {
                    GroupNode groupNode = (GroupNode) node;
                    // A subgroup is entered when the segment is its first segment. A variant
                    // subgroup also needs the queued element data to match its code list.
                    SegmentInGroup firstSegment = groupNode.getFirstSegment();
                    String firstSegmentName = firstSegment.getUnqualifiedName();

                    if (segmentName.equals(firstSegmentName)) {
                        if (position >= topOfStack().getPositionInGroup())
                            if (!groupNode.isVariant()) {
                                nestedGroup = groupNode;
                                break;
                            } else if (matchesDiscriminant(groupNode, queuedItems)) {
                                nestedGroup = groupNode;
                                break;
                            }
                    }
                } else if (node instanceof SegmentInGroup && segmentName.equals(node.getName())) {
                    // A match on the first node of a non-top group is the group's own leading
                    // segment repeating, so it is passed over. The group then closes, and the
                    // parent, whose position still points at this subgroup, opens a new instance
                    // of it.
                    if (position == 1) {
                        if (isCurrentGroupTheTop())
                            return null;  // no actual change
                        else {
                            position++;
                            continue;
                        }
                    } else {
                        // The segment stays in the same group, so the position is recorded and no
                        // transition is reported.
                        topOfStack().setPosition(position);
                        return null;  // no actual change
                    }
                }
                position++;
            }
        }

        if (nestedGroup != null) {
            // attempt resuming a nested group
            topOfStack().setPosition(position);
            stack.add(new StackedItem(nestedGroup, topOfStack().getNestingLevel() + 1, 1));
            return new LoopTransition(0, nestedGroup, false);
        } else {
            // close down this group and try again in the parent group
            if (isCurrentGroupTheTop())
                return new InvalidLoopTransition(segmentName, topOfStack().getGroup().getName());

            popStack();
            // Each level popped adds one to groupsClosed. A segment that closes two levels and
            // then enters a loop in the grandparent yields groupsClosed 2 with that loop as
            // groupEntered.
            LoopTransition loopTransition = recursiveReactTo(segmentName, queuedItems);
            if (loopTransition == null)
                return new LoopTransition(1, null, false);
            else if (loopTransition instanceof InvalidLoopTransition)
                return loopTransition;
            else
                return new LoopTransition(1 + loopTransition.getGroupsClosed(), loopTransition.getGroupEntered(), loopTransition.isParentGroupIncluded());
        }
    }

    /**
     * A utility to determine whether data in queued EDI elements provides a discriminant to
     * select the correct subgroup.
     */
    private boolean matchesDiscriminant(GroupNode groupNode, List<QueuedItem> queuedItems) {
        SegmentInGroup firstSegment = groupNode.getFirstSegment();
        List<AbstractElementInSegment> elements = firstSegment.getSegment().getElements();
        // Only the first simple element of type ID that has a code list decides. Composites, other
        // types and ID elements without a list are passed over, and when none remain the variant
        // is not entered.
        for (AbstractElementInSegment e : elements) {
            if (e.isComposite())
                continue;

            ElementInSegment elementInSegment = (ElementInSegment) e;
            DataType dataType = elementInSegment.getDataType();
            if (dataType.equals(DataType.ID)) {
                // A list specific to this group and element is preferred over the general list for
                // the element id.
                String codeListName = EdiModel.createCodeListName(groupNode.getName(), elementInSegment.getName(), elementInSegment.getElementId());
                CodeList codeList = model.getCodeList(codeListName);
                if (codeList == null) {
                    codeList = model.getCodeList(e.getElementId());
                    if (codeList == null)
                        continue;
                }
                // Queued elements are identified by an Id made of the segment name and the
                // element's number after the hyphen, padded with leading zeros to two places.
                String leadingZeros = FixedLength.leadingZeros(NameConverter.afterFirstHyphen(e.getName()), 2);
                String eElementName = firstSegment.getUnqualifiedName() + leadingZeros;
                String data = null;
                // Only queued start items named "element" are searched, and the first one with
                // that Id supplies the data. With no such item, contains is asked about null.
                for (QueuedItem qi : queuedItems) {
                    if (!(qi instanceof QueuedStartItem))
                        continue;

                    QueuedStartItem qsi = (QueuedStartItem) qi;
                    if (!qsi.getLocalName().equals("element"))
                        continue;
                    String id = qsi.getAttributes().getValue("Id");
                    if (id.startsWith(firstSegment.getUnqualifiedName()))
                        if (id.equals(eElementName)) {
                            data = qsi.getData();
                            break;
                        }
                }
                return codeList.contains(data);
            }
        }
        return false;
    }

    private GroupNode subgroupAllowing(String segmentName) {
        Collection<AbstractNode> nodes = topOfStack().getGroup().getNodes();
        for (AbstractNode node : nodes) {
            if (node instanceof GroupNode) {
                GroupNode subgroup = (GroupNode) node;
                if (subgroup.allowsSegment(segmentName))
                    return subgroup;
            }
        }
        return null;
    }

    private boolean isCurrentGroupTheTop() {
        return "top".equals(topOfStack().getGroup().getName());
    }

    /**
     * Find the top of the stack, without removing it
     *
     * @return top of the stack, or null if stack is empty
     */
    private StackedItem topOfStack() {
        if (stack.size() == 0)
            return null;
        return stack.get(stack.size() - 1);
    }

    private StackedItem popStack() {
        int n = stack.size();
        if (n == 0)
            throw new RuntimeException("attempt to pop an empty stack");

        return stack.remove(n - 1);
    }

    public int getCurrentNestingLevel() {
        return topOfStack().getNestingLevel();
    }

    public GroupNode getCurrentGroup() {
        return topOfStack().getGroup();
    }

    private String nestedGroupName(GroupNode group, String startingSegmentName) {
        return group.getName() + '.' + startingSegmentName;
    }

    /**
     * An item of the nesting stack, recording a group, its nesting level,
     * and the position within that group of the segment or subgroup being processed.
     */
    static class StackedItem {
        private final GroupNode group;
        private final int nestingLevel;
        private int positionInGroup;

        StackedItem(GroupNode group, int nestingLevel, int positionIngGroup) {
            this.group = group;
            this.nestingLevel = nestingLevel;
            this.positionInGroup = positionIngGroup;
        }

        public GroupNode getGroup() {
            return group;
        }

        public int getNestingLevel() {
            return nestingLevel;
        }

        public int getPositionInGroup() {
            return positionInGroup;
        }

        public void setPosition(int position) {
            positionInGroup = position;
        }

        /**
         * Create a clone of this stack, making copies of each item
         *
         * @param stack the List of StackedItems to clone
         * @return a new List of cloned StackedItems
         */
        public static List<StackedItem> clone(List<StackedItem> stack) {
            // Each item is copied so that later position changes to the live stack leave the copy
            // untouched. The GroupNode references are shared.
            List<StackedItem> result = new ArrayList<StackedItem>();
            for (StackedItem item : stack) {
                result.add(item.copy());
            }
            return result;
        }

        private StackedItem copy() {
            return new StackedItem(this.group, this.nestingLevel, this.positionInGroup);
        }
    }
}
