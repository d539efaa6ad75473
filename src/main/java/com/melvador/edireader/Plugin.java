package com.melvador.edireader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Describes the loops of one kind of document (for example an X12 837), so that EDIReader can
 * report the segments of each loop inside a loop element.
 * <p>
 * Each descriptor says: a segment with this tag, seen while the loop named as context is open at
 * the level just above, begins a new loop of this name at this level. Level 1 loops lie directly
 * in the transaction; their context is "/". When several descriptors apply, the deepest wins.
 * A segment that no descriptor applies to stays in the loop that is open.
 * <p>
 * Plain text form, one descriptor per line ("#" starts a comment line):
 * {@code segment|loop|level|context}, for example {@code CLM|CLM-2300|2|HL-2000}.
 */
public class Plugin {

    public static class LoopDescriptor {
        private final String firstSegment;
        private final String name;
        private final int level;
        private final String context;

        public LoopDescriptor(String firstSegment, String name, int level, String context) {
            this.firstSegment = firstSegment;
            this.name = name;
            this.level = level;
            this.context = context;
        }

        public String getName() {
            return name;
        }

        public int getLevel() {
            return level;
        }

        /**
         * @param openLoops names of the loops open now, outermost first
         */
        boolean appliesTo(String segment, List<String> openLoops) {
            if (!firstSegment.equals(segment)) return false;
            if (level == 1) return true;
            return openLoops.size() >= level - 1 && context.equals(openLoops.get(level - 2));
        }
    }

    private final String documentType;
    private final List<LoopDescriptor> loops = new ArrayList<>();

    public Plugin(String documentType) {
        this.documentType = documentType;
    }

    /**
     * Reads descriptors in the plain text form.
     */
    public Plugin(String documentType, Reader text) throws IOException {
        this(documentType);
        BufferedReader in = new BufferedReader(text);
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] fields = line.split("\\|");
            if (fields.length < 4)
                throw new IOException("Loop descriptor needs segment|loop|level|context: " + line);
            addLoop(fields[0].trim(), fields[1].trim(), Integer.parseInt(fields[2].trim()), fields[3].trim());
        }
    }

    public void addLoop(String firstSegment, String name, int level, String context) {
        loops.add(new LoopDescriptor(firstSegment, name, level, context));
    }

    public String getDocumentType() {
        return documentType;
    }

    /**
     * @param segment   tag of the segment just read
     * @param openLoops names of the loops open now, outermost first
     * @return the loop this segment begins, or null if it begins none
     */
    public LoopDescriptor query(String segment, List<String> openLoops) {
        LoopDescriptor result = null;
        for (LoopDescriptor descriptor : loops) {
            if (descriptor.appliesTo(segment, openLoops) && (result == null || descriptor.getLevel() > result.getLevel()))
                result = descriptor;
        }
        return result;
    }
}
