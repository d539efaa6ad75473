/*
 * Walks an XSOM schema through visitor callbacks and adds to an EDI model one group per name
 * starting with Loop_, one segment per name without trailing element digits, and one element per
 * name ending in them. Each nested component is visited by a fresh visitor that copies the current
 * group and segment. A group or segment made in elementDecl therefore reaches that declaration's
 * type, but not later sibling particles, which keep the group and segment their model group was
 * visited with. The declaration map, debug stream and indent prefix are static and shared by every
 * instance. The indent is grown and shrunk in pairs inside elementDecl.
 */
package com.melvador.edireader.validator.builder;

import com.melvador.edireader.model.EdiModel;
import com.melvador.edireader.model.ElementInSegment;
import com.melvador.edireader.model.GroupNode;
import com.melvador.edireader.model.SegmentInGroup;
import com.melvador.edireader.model.SegmentNode;
import com.melvador.edireader.util.FixedLength;
import com.melvador.edireader.util.NameConverter;
import com.sun.xml.xsom.XSAnnotation;
import com.sun.xml.xsom.XSComplexType;
import com.sun.xml.xsom.XSElementDecl;
import com.sun.xml.xsom.XSModelGroup;
import com.sun.xml.xsom.XSNotation;
import com.sun.xml.xsom.XSParticle;
import com.sun.xml.xsom.XSSimpleType;
import com.sun.xml.xsom.XSWildcard;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Locator;

/**
 * Walks an XML schema definition and populates an EDI model with the loops,
 * segments and elements declared in it, writing a trace of the walk to a
 * debug stream.
 */
public class XsdIndexingVisitor extends DefaultVisitor {

    /**
     * Added to the shared indent per nested element declaration, so the debug trace shows the
     * declaration depth.
     */
    private static final String INDENT = "    ";

    private final boolean debug = true;
    /**
     * Opened once by the first constructed visitor and then reused by all later instances.
     */
    private static PrintStream debugStream;
    /**
     * Keyed by declaration kind plus schema line and column. A declaration already present is not
     * walked again, which stops repeated or recursive type descents. The stored nodes act only as
     * markers.
     */
    private static Map<String, STreeNode> elementNodes;
    private static String indent = "";
    private final EdiModel ediModel;

    private GroupNode currentGroup;
    private SegmentNode currentSegment;

    /**
     * Receives the group and segment in effect at the parent component, so model additions land
     * under the enclosing loop and segment.
     */
    XsdIndexingVisitor(EdiModel ediModel, GroupNode currentGroup, SegmentNode currentSegment) {
        this.ediModel = ediModel;
        this.currentGroup = currentGroup;
        this.currentSegment = currentSegment;
        // Only the first visitor creates the map. Later visitors share it until reset() replaces
        // it.
        if (elementNodes == null) {
            reset();
        }
        initializeDebug();
    }

    /**
     * Call before indexing another schema. Otherwise declarations seen earlier at the same line
     * and column are skipped.
     */
    static void reset() {
        elementNodes = new HashMap<>();
    }

    /**
     * Populate the EDI model from the XML schema definition.
     *
     */
    @Override
    public void complexType(XSComplexType complexType) {
        final Locator locator = complexType.getLocator();
        final String name = complexType.getName();
        debug("Complex type " + (FixedLength.isPresent(name) ? name : "") + summaryOf(locator));
        // A type without a locator is only logged, and its content is not walked.
        if (locator == null)
            return;

        complexType.getContentType().visit(new XsdIndexingVisitor(ediModel, currentGroup, currentSegment));
        debug("Finished complexType" + summaryOf(locator));
    }

    /**
     * Populate the EDI model from the XML schema definition.
     *
     */
    @Override
    public void particle(XSParticle particle) {
        final Locator locator = particle.getLocator();
        debug("Particle" + summaryOf(locator));
        particle.getTerm().visit(new XsdIndexingVisitor(ediModel, currentGroup, currentSegment));
        debug("Finished particle" + summaryOf(locator));
    }

    @Override
    public void modelGroup(XSModelGroup modelGroup) {
        // Every child gets its own visitor carrying this visitor's group and segment, so a segment
        // created by one child does not leak to the next sibling.
        for (XSParticle child : modelGroup.getChildren())
            child.visit(new XsdIndexingVisitor(ediModel, currentGroup, currentSegment));
    }

    /**
     *
     * Edi elements are represented by XSElementDecl with names like SSSnn
     * (where SSS is the trimmed segment ID and nn is the element number within
     * the segment), optionally followed by descriptive parts, as in
     * SSSnn_dddd or SSSnn_dddd_LOOP.
     */
    @Override
    public void elementDecl(XSElementDecl declaration) {
        String name = declaration.getName();
        final Locator locator = declaration.getLocator();
        debug("Element declaration " + name + summaryOf(locator));
        indent += INDENT;

        // Tests run in this order because isSegmentName and isEdiElementName both reject a first
        // part starting with Loop_, and they split on the trailing-digit test, so at most one
        // branch applies.
        if (isLoopName(name))
            createLoop(declaration);
        else if (isSegmentName(name))
            createSegment(declaration);
        else if (isEdiElementName(name))
            createEdiElement(declaration);
        else
            debug("What kind of name is " + name + " ?");

        XSAnnotation annotation = declaration.getAnnotation();
        if (annotation != null) {
            debug(annotation.toString());
            debug(annotation.getAnnotation().toString());
        }

        // Schema position, not name, identifies the declaration, so two declarations with the same
        // name at different places are each walked.
        String key = createKey("elementDecl", locator);
        STreeNode previouslyCreatedNode = elementNodes.get(key);
        if (previouslyCreatedNode == null) {
            if (name.startsWith("BPR07"))
                debug("BPR07 ...");
            elementNodes.put(key, new STreeNode(name, null));
            // Passes the group or segment just created, so the elements inside the type attach to
            // it.
            declaration.getType().visit(new XsdIndexingVisitor(ediModel, currentGroup, currentSegment));
        }
        // Must match the indent added above, even when the type walk was skipped.
        unIndent();
    }

    @Override
    public void annotation(XSAnnotation xsAnnotation) {
        debug("annotation");
    }

    @Override
    public void notation(XSNotation xsNotation) {
        debug("notation");
    }

    @Override
    public void wildcard(XSWildcard xsWildcard) {
        debug("wildcard");
    }

    @Override
    public void simpleType(XSSimpleType xsSimpleType) {
        debug("simpleType");
    }

    private void createLoop(XSElementDecl declaration) {
        final String declarationName = declaration.getName();
        debug("Creating loop from " + declarationName);
        // Uses the full declaration name as both arguments. Later sibling declarations still see
        // the enclosing group.
        currentGroup = ediModel.createGroupNode(declarationName, declarationName);
    }

    private void createSegment(XSElementDecl declaration) {
        final String declarationName = declaration.getName();
        debug("Creating segment from " + declarationName);
        // For BHT_Header_2000A the parts are BHT, Header and 2000A. The segment becomes BHT_2000A
        // with description Header, and a name with no underscore keeps only its first part.
        String[] split = declarationName.split("_");
        String segmentName = split[0];
        if (split.length > 2) {
            String loopContext = split[2];
            segmentName += "_" + loopContext;
        }
        currentSegment = ediModel.createSegmentNode(segmentName);
        if (split.length > 1)
            currentSegment.setDescription(split[1]);
        // Requires a current group from an enclosing Loop_ declaration or from the constructor.
        // Each segment is added with the string 1 as its second argument.
        currentGroup.add(new SegmentInGroup(currentSegment, "1"));
    }

    private void createEdiElement(XSElementDecl declaration) {
        final String declarationName = declaration.getName();
        debug("Creating edi element from " + declarationName);
        String[] split = declarationName.split("_");
        final String firstPart = split[0];
        // isEdiElementName only requires a non-negative value, so a value of 0 passes
        // classification but is rejected here.
        final int trailingDigits = NameConverter.valueOf2TrailingDigits(firstPart);
        if (trailingDigits < 1)
            throw new RuntimeException("Internal error: Unexpected EDI element declaration " + declarationName);

        final String segmentName = NameConverter.trim2TrailingDigits(firstPart);
        // For BPR07_Routing, if the trailing value is 7 and the trimmed part is BPR, the model
        // name is BPR- followed by 7 formatted to a fixed length of two.
        final String elementNameInModel = segmentName + "-" + FixedLength.valueOf(trailingDigits, 2);
        debug("Creating EDI element " + elementNameInModel);
        // Attaches to the segment created by the nearest enclosing segment declaration, so element
        // declarations must be nested in one.
        ElementInSegment ediElement = currentSegment.createElement(elementNameInModel, "000", false);

        // The second part is the description when FixedLength.isPresent accepts it. Otherwise the
        // third part is tried, as in an SSSnn__dddd name with an empty middle part.
        if (split.length > 1) {
            String description = split[1];
            if (FixedLength.isPresent(description))
                ediElement.setDescription(description);
            else {
                if (split.length > 2) {
                    description = split[2];
                    if (FixedLength.isPresent(description))
                        ediElement.setDescription(description);
                }
            }
        }
    }

    private boolean isLoopName(String name) {
        return name.startsWith("Loop_");
    }

    private boolean isSegmentName(String name) {
        final String[] split = name.split("_");
        final String firstPart = split[0];
        if (isLoopName(firstPart))
            return false;
        // A negative value means no element number was found, which is what marks a segment name.
        int trailingDigits = NameConverter.valueOf2TrailingDigits(firstPart);
        if (trailingDigits >= 0)
            return false;
        return true;
    }

    private boolean isEdiElementName(String name) {
        final String[] split = name.split("_");
        final String firstPart = split[0];
        if (isLoopName(firstPart))
            return false;
        int trailingDigits = NameConverter.valueOf2TrailingDigits(firstPart);
        if (trailingDigits < 0)
            return false;
        // TODO make this more rigorous
        final char firstChar = firstPart.charAt(0);
        // Besides the trailing digits, the first part must start with an uppercase letter and have
        // at least four characters, as in BPR07.
        return (Character.isLetter(firstChar) && Character.isUpperCase(firstChar) && firstPart.length() >= 4);
    }

    private String createKey(String qualifier, Locator locator) {
        return qualifier + ":" + locator.getLineNumber() + ":" + locator.getColumnNumber();
    }

    private void initializeDebug() {
        if (!debug)
            return;
        // The first instance opens the file, and later ones reuse the same stream.
        if (debugStream != null)
            return;
        try {
            // Written to the working directory, and replaced when the stream is first opened in
            // each run.
            debugStream = new PrintStream(new FileOutputStream(new File("XsdIndexingVisitor.debug")));
        } catch (FileNotFoundException e) {
            // Just use System.out. It's not worth aborting
            // over a problem with debugging.
            debugStream = System.out;
        }
    }

    private String summaryOf(Locator locator) {
        if (locator == null)
            return "";
        return " at line " + locator.getLineNumber() + ", column " + locator.getColumnNumber();
    }

    private void debug(String message) {
        if (debug)
            debugStream.println(indent + message);
    }

    private void unIndent() {
        // Strips one INDENT from the shared prefix, so every call must follow an earlier indent +=
        // INDENT.
        indent = indent.substring(0, indent.length() - INDENT.length());
    }

}
