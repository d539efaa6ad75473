package com.melvador.edireader.model.ambiguity;

import com.melvador.edireader.model.AbstractNode;
import com.melvador.edireader.model.EdiModel;
import com.melvador.edireader.model.SegmentGroup;

import java.util.Stack;

/**
 * AmbiguityDetector looks for EDI models that are ambiguous. That is, looking only at the leading segment of a segment group at any level
 * in the definition, is it clear which group needs to be instantiated for the instance data at hand.
 */
public final class AmbiguityDetector {
    private final EdiModel model;

    public AmbiguityDetector(EdiModel model) {
        this.model = model;
    }

    /**
     * Holds the groups enclosing the one being examined, outermost first.
     */
    private final Stack path = new Stack();

    private String ambiguityMessage = "No ambiguity found.";

    public final boolean isAmbiguous() {
        path.clear();
        // Depth-first search that stops at the first ambiguous group found. A model without "top"
        // is reported as not ambiguous.
        return findAmbiguity(model.getComposite("top"));
    }

    private boolean findAmbiguity(SegmentGroup G) {
        if (G == null) return false;
        if (isAmbiguousAt(G)) return true;
        // Pushed only after G itself is checked, so a group is never on the path while being
        // tested.
        path.push(G);
        for (AbstractNode N : G.getChildren()) {
            if (N.isSegment()) continue;
            if (findAmbiguity((SegmentGroup) N)) return true;
        }
        // An early true return skips this pop, leaving the path as it was at the point of
        // discovery.
        path.pop();
        return false;
    }

    private boolean isAmbiguousAt(SegmentGroup G1) {
        // Trace text is built but not logged
        String trace = "Is " + G1.getName() + " ambiguous?";
        SegmentGroup G2 = G1;
        // Stack object is zero-based. Last pushed is last in path
        for (int j = path.size() - 1; j >= 0; j--) {
            SegmentGroup G3 = (SegmentGroup) path.get(j);
            if (isAmbiguousFor(G1, G3, G2)) {
                trace = "Yes, " + G1.getName() + " is ambiguous for " + G2.getName() + " is amniguous";
                return true;
            }
            final String targetName = G2.getTargetName();
            G2 = model.getComposite(targetName);
        }
        return false;
    }

    /**
     * g3 is the child of g2 on the path down to g1
     *
     * @param g1 the group in question
     * @param g2 an ancestor
     * @param g3 a child of g2
     * @return whether g1 is ambiguous for g2
     */
    private boolean isAmbiguousFor(SegmentGroup g1, SegmentGroup g2, SegmentGroup g3) {
        String s2 = g2.getFirstSegment().getBaseName();
        String s1 = g1.getFirstSegment().getBaseName();
        String trace = g1.getName() + " starts with " + s1 + " and is nested within " + g2.getName() + " which starts with " + s2;
        // G1 cannot be told apart from its ancestor when both start with the same segment.
        if (s2.equals(s1)) {
            ambiguityMessage = String.format(
                    "%s %s is ambiguous for %s " +
                            "starting both %s and enclosing %s",
                    model.getDocType(), model.getVersion(),
                    s2, g1.getName(), g2.getName());
            trace = "Yes. " + g1.getName() + " is ambiguous";
            return true;
        }
        boolean found = false;
        // Only the first node following g3 among g2's children decides the result. If g3 is last,
        // the loop finds nothing and G1 is not ambiguous here.
        for (AbstractNode G3 : g2.getChildren()) {
            if (!found) {
                if (G3 == g3) found = true;
                continue;
            }
            if (G3.isSegment()) {
                final String s3 = G3.getBaseName();
                if (s3.equals(s1)) {
                    trace = "Yes, " + g1.getName() + " is ambiguous for " + g2.getName() + " because " + s3 + " is ambiguous";
                    return true;
                } else {
                    trace = "Nope. That is not a " + s1;
                    return false;
                }
            } else {
                final String s3 = ((SegmentGroup) G3).getFirstSegment().getBaseName();
                trace = "Next comes a " + G3.getName() + " group which starts with a " + s3 + " segment.";
                if (s3.equals(s1)) {
                    ambiguityMessage = String.format(
                            "%s %s is ambiguous for %s " +
                                    "starting both %s and enclosing %s",
                            model.getDocType(), model.getVersion(),
                            s3, g1.getName(), G3.getName());
                    return true;
                } else
                    return false;
            }
        }

        trace = g1.getName() + " is not ambiguous with respect to " + g2.getName();
        return false;
    }
}
