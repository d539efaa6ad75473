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
import com.sun.xml.xsom.XSType;
import com.sun.xml.xsom.XSWildcard;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Locator;

/**
 * Walks an XSD schema through XSOM visits and creates groups, segments and elements in the
 * EdiModel from the names of element declarations.
 */
public class XsdIndexingVisitor extends DefaultVisitor {
    private static final String INDENT = "    ";

    private final EdiModel ediModel;

    private final boolean debug = true;
    /**
     * These fields are static, so one debug stream, one indent and one element index are shared by
     * every visitor. Nested visitors therefore write to the same output at the same indentation.
     */
    private static PrintStream debugStream;

    private static Map<String, STreeNode> elementNodes; // keyed by qualifier, line number and column number of the locator
    private static String indent = "";

    private GroupNode currentGroup;
    private SegmentNode currentSegment;

    XsdIndexingVisitor(EdiModel ediModel, GroupNode currentGroup, SegmentNode currentSegment) {
        this.ediModel = ediModel;
        this.currentGroup = currentGroup;
        this.currentSegment = currentSegment;

        if (elementNodes == null)
            reset();

        initializeDebug();
    }

    /**
     * Caution: don't call this during an active build session.
     */
    static void reset() {
        // Replaces the shared index for all instances, which is why it must not run mid-build.
        elementNodes = new HashMap<String, STreeNode>();
    }

    @Override
    public void complexType(XSComplexType complexType) {
        Locator locator = complexType.getLocator();
        String name = complexType.getName();
        debug("Complex type " + (FixedLength.isPresent(name) ? name : "") + summaryOf(locator));

        // Types without a locator are logged, but their content is not visited.
        if (locator == null)
            return;

        // Each step of the walk uses a fresh visitor carrying the current group and segment. A
        // loop opened by createLoop therefore applies only to declarations visited beneath it, not
        // to its siblings.
        complexType.getContentType().visit(new XsdIndexingVisitor(ediModel, currentGroup, currentSegment));

        debug("Finished complexType" + summaryOf(locator));
    }

    @Override
    public void particle(XSParticle particle) {
        Locator locator = particle.getLocator();

        debug("Particle" + summaryOf(locator));

        particle.getTerm().visit(new XsdIndexingVisitor(ediModel, currentGroup, currentSegment));

        debug("Finished particle" + summaryOf(locator));
    }

    @Override
    public void modelGroup(XSModelGroup modelGroup) {
        XSParticle[] children = modelGroup.getChildren();
        for (XSParticle child : children)
            child.visit(new XsdIndexingVisitor(ediModel, currentGroup, currentSegment));
    }

    @Override
    public void elementDecl(XSElementDecl declaration) {
        String name = declaration.getName();
        Locator locator = declaration.getLocator();

        debug("Element declaration " + name + summaryOf(locator));
        // The shared indent grows for each nested declaration and shrinks in unIndent, so the two
        // calls must stay paired.
        indent += INDENT;

        // Loop names are checked first, so a Loop_ name is never taken for a segment or element.
        if (isLoopName(name)) {
            createLoop(declaration);
        } else if (isSegmentName(name)) {
            createSegment(declaration);
        } else if (isEdiElementName(name)) {
            createEdiElement(declaration);
        } else {
            debug("What kind of name is " + name + " ?");
        }

        XSAnnotation annotation = declaration.getAnnotation();
        if (annotation != null) {
            String annotationText = annotation.toString();
            debug(annotationText);
            Object innerAnnotation = annotation.getAnnotation();
            debug(innerAnnotation.toString());
        }

        String key = createKey("elementDecl", locator);
        STreeNode elementNode = elementNodes.get(key);

        if (elementNode == null) {
            if (name.startsWith("BPR07")) {
                debug("BPR07 ...");
            }
            // This visitor is created after createLoop or createSegment, so the declaration's type
            // is visited with the new group or segment current.
            XsdIndexingVisitor visitor = new XsdIndexingVisitor(ediModel, currentGroup, currentSegment);
            XSType declarationType = declaration.getType();
            declarationType.visit(visitor);
        }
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
        String declarationName = declaration.getName();
        debug("Creating loop from " + declarationName);
        currentGroup = ediModel.createGroupNode(declarationName, declarationName);
    }

    private void createSegment(XSElementDecl declaration) {
        String declarationName = declaration.getName();
        debug("Creating segment from " + declarationName);

        String[] split = declarationName.split("_");
        // For a name A_B_C the segment is A_C with description B; any parts after the third are
        // dropped.
        String segmentName = split[0];
        if (split.length > 2) {
            // append the loop context derived from an element declaration like this
            // <xsd:element name="CTT_START_LOOP_2700" type="CTT_START_LOOP_type.CTT_START_LOOP_2700"/>
            String loopContext = split[2];
            segmentName += "_" + loopContext;
        }
        currentSegment = ediModel.createSegmentNode(segmentName);
        if (split.length > 1) {
            String description = split[1];
            currentSegment.setDescription(description);
        }
        // Needs a current group, either the one passed in or the last loop opened above this
        // declaration.
        currentGroup.add(new SegmentInGroup(currentSegment, "1"));
    }

    private void createEdiElement(XSElementDecl declaration) {
        String declarationName = declaration.getName();
        debug("Creating edi element from " + declarationName);

        String[] split = declarationName.split("_");
        String firstPart = split[0];

        // For example, CTT03_203_LOOP_2700 gives segment CTT and model element CTT-03. Element
        // numbers below 1 are rejected here, although isEdiElementName accepts 00.
        int trailingDigits = NameConverter.valueOf2TrailingDigits(firstPart);
        if (trailingDigits < 1)
            throw new RuntimeException("Internal error: Unexpected EDI element declaration " + declarationName);
        String segmentName = NameConverter.trim2TrailingDigits(firstPart);
        String elementNameInModel = segmentName + "-" + FixedLength.valueOf(trailingDigits, 2);
        debug("Creating EDI element " + elementNameInModel);
        // The element is added to the most recent segment, so its segment's declaration must be
        // visited first.
        ElementInSegment ediElement = currentSegment.createElement(elementNameInModel, "000", false);
        if (split.length > 1) {
            String description = split[1];
            // Falls back to the third part when the second is not present.
            if (FixedLength.isPresent(description)) {
                ediElement.setDescription(description);
            } else if (split.length > 2) {
                description = split[2];
                if (FixedLength.isPresent(description))
                    ediElement.setDescription(description);
            }
        }
    }

    private boolean isLoopName(String name) {
        return name.startsWith("Loop_");
    }

    private boolean isSegmentName(String name) {
        // CTT_START_LOOP_type.CTT_START_LOOP_2700
        String[] split = name.split("_");
        String firstPart = split[0];
        if (isLoopName(firstPart))
            return false;

        int trailingDigits = NameConverter.valueOf2TrailingDigits(firstPart);
        // The first part of a segment name does not end in two digits, as in CTT; a first part
        // that does end in two digits belongs to an element name.
        if (trailingDigits >= 0)
            return false;

        return true;
    }

    private boolean isEdiElementName(String name) {
        // CTT03_203_LOOP_2700
        String[] split = name.split("_");
        String firstPart = split[0];
        if (isLoopName(firstPart))
            return false;

        int trailingDigits = NameConverter.valueOf2TrailingDigits(firstPart);
        if (trailingDigits < 0)
            return false;

        char firstChar = firstPart.charAt(0);
        // The first part of an element name ends in two digits, starts with an uppercase letter
        // and has at least four characters, as in CTT03.
        if (Character.isLetter(firstChar) && Character.isUpperCase(firstChar) && firstPart.length() >= 4)
            return true;

        return false;
    }

    private String createKey(String qualifier, Locator locator) {
        // For example, elementDecl:12:7 for a declaration at line 12, column 7.
        return qualifier + ":" + locator.getLineNumber() + ":" + locator.getColumnNumber();
    }

    private void initializeDebug() {
        if (debugStream != null)
            return;

        try {
            // Opened once per run in the working directory; when the file cannot be created,
            // output goes to standard output.
            debugStream = new PrintStream(new FileOutputStream(new File("XsdIndexingVisitor.debug")));
        } catch (FileNotFoundException e) {
            debugStream = System.out;
        }
    }

    private String summaryOf(Locator locator) {
        if (locator == null)
            return "";

        return " at line " + locator.getLineNumber() + ", column " + locator.getColumnNumber();
    }

    private void debug(String text) {
        debugStream.println(indent + text);
    }

    private void unIndent() {
        indent = indent.substring(0, indent.length() - INDENT.length());
    }
}
