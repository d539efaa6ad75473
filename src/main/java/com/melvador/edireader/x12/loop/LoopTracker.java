package com.melvador.edireader.x12.loop;

import com.melvador.edireader.DefaultXMLTags;
import com.melvador.edireader.util.Strings;
import com.melvador.edireader.util.sax.EDIReaderSAXAdapter;

import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * To use this class, create a subclass and override the appropriate template methods.
 * <p>
 * This class tracks looping within EDI documents.  The template methods directly available
 * for override are:
 * <ul>
 *  <li>{@link #onSegment(Attributes)}</li>
 *  <li>{@link #onLoop(Attributes)}</li>
 *  <li>{@link #onLoopEnd()}</li>
 * </ul>
 */
public class LoopTracker extends EDIReaderSAXAdapter {

    /**
     * The root frame pushed in the constructor stays at the bottom, and finish never pops it.
     */
    private final Stack<LoopFrame> frames;

    private String lastId;
    private int repeatCount;

    public LoopTracker() {
        super(new DefaultXMLTags());
        frames = new Stack<>();
        frames.push(new LoopFrame("root"));
    }

    /**
     * Counts consecutive repeats of the same segment id.
     */
    @Override
    protected final void beginAnotherSegment(Attributes atts) {
        final String id = atts.getValue("Id");
        // Repeats are counted per run. For example, N1, N1, N1 gives counts 1, 2, 3; a different
        // id restarts the count at 1.
        if (id.equals(lastId))
            repeatCount++;
        else {
            repeatCount = 1;
            lastId = id;
        }
        onSegment(atts);
    }

    /**
     * Called for each segment; subclasses may override it
     * to respond to and process the provided data.
     *
     * @param atts the segment's attributes
     */
    protected void onSegment(Attributes atts) { //NOSONAR
    }

    @Override
    protected final void beginSegmentGroup(String id, Attributes atts) {
        // A loop start breaks a run, so the same segment id on either side of a loop boundary
        // counts from 1 again.
        lastId = null;
        repeatCount = 0;

        LoopFrame frame = frames.peek();
        if (frame == null)
            return;

        final String qualifier = atts.getValue("Qual");
        String groupId;
        // For example, Id "2010AA" with Qual "AA" gives group "2010". If the Id does not end with
        // the qualifier, the whole Id is the group.
        if (Strings.isPresent(qualifier) && id.endsWith(qualifier))
            groupId = id.substring(0, id.length() - qualifier.length());
        else
            groupId = id;

        // An open top frame means this loop nests inside it.
        if (frame.isOpen())
            frame = frames.push(new LoopFrame(groupId, id));
        else if (groupId.equals(frame.getName())) {
            frame.setOpen(true);
            frame.increment();
            frame.setAlias(id);

        } else {
            // Otherwise the closed frame is replaced by one for this sibling loop.
            frames.pop();
            frame = frames.push(new LoopFrame(groupId, id));
        }
        // Runs after the stack is updated, so subclasses see the new frame on top.
        onLoop(atts);
    }

    /**
     * Called at the start of each loop; subclasses may override it
     * to respond to and process the provided data.
     *
     * @param atts the loop's attributes
     */
    protected void onLoop(Attributes atts) { //NOSONAR
    }

    @Override
    protected final void endSegmentGroup() {
        LoopFrame frame = frames.peek();
        if (frame == null)
            return;

        // The first end only marks the frame closed and leaves it on the stack, so a following
        // loop of the same group can be recognized as a repeat.
        if (frame.isOpen()) {
            frame.setOpen(false);
            onLoopEnd();
        } else {
            // A second end in a row pops the closed frame and closes its parent.
            frames.pop();
            frame = frames.peek();
            frame.setOpen(false);
            onLoopEnd();
        }
    }

    /**
     * Called at the end of each loop; subclasses may override it
     * to respond to and process the provided data.
     *
     */
    protected void onLoopEnd() { //NOSONAR
    }

    /**
     * If we are at the end of the stream, terminate what remains.
     */
    @Override
    public void endDocument() {
        while (frames.size() > 1) {
            final LoopFrame frame = frames.pop();
            // Closed frames already had onLoopEnd called, so only open ones get it here. The root
            // frame never does.
            if (frame.isOpen())
                onLoopEnd();
        }
    }
}
