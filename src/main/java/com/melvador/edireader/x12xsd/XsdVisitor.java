/*
 * Walks an XSOM schema tree as a visitor and fills an EdiModel with loops, segments, elements,
 * composites, sub-elements and code lists. Each element declaration is classified by name through
 * TypeOfXsdName and handled by a create method; afterwards a new visitor descends into the
 * declaration's type. A new visitor is made for each step. It carries an XsdVisitorContext holding
 * the current group, segment in group, simple element, composite, sub-element and the occurrence
 * bounds of the enclosing particle, so deeper steps attach to what shallower ones set. The indent,
 * the debug stream and the map of element nodes are static and shared by every visitor.
 */
package com.melvador.edireader.x12xsd;

import com.melvador.edireader.dictionary.DictionaryEntry;
import com.melvador.edireader.dictionary.x12.segment.SegmentDictionary;
import com.melvador.edireader.model.AbstractElementInSegment;
import com.melvador.edireader.model.CodeList;
import com.melvador.edireader.model.CompositeElementInSegment;
import com.melvador.edireader.model.DataType;
import com.melvador.edireader.model.EdiModel;
import com.melvador.edireader.model.ElementInSegment;
import com.melvador.edireader.model.GroupNode;
import com.melvador.edireader.model.SegmentInGroup;
import com.melvador.edireader.model.SegmentNode;
import com.melvador.edireader.model.Sequenceable;
import com.melvador.edireader.util.FixedLength;
import com.melvador.edireader.util.NameConverter;
import com.melvador.edireader.validator.builder.DefaultVisitor;
import com.melvador.edireader.validator.builder.STreeNode;
import com.melvador.edireader.x12xsd.annotation.X12AnnotationExtract;
import com.melvador.edireader.x12xsd.util.TypeOfXsdName;
import com.melvador.edireader.x12xsd.util.XsdVisitorContext;
import com.sun.xml.xsom.XSAnnotation;
import com.sun.xml.xsom.XSComplexType;
import com.sun.xml.xsom.XSElementDecl;
import com.sun.xml.xsom.XSFacet;
import com.sun.xml.xsom.XSModelGroup;
import com.sun.xml.xsom.XSNotation;
import com.sun.xml.xsom.XSParticle;
import com.sun.xml.xsom.XSSimpleType;
import com.sun.xml.xsom.XSType;
import com.sun.xml.xsom.XSWildcard;
import com.sun.xml.xsom.XmlString;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Locator;

class XsdVisitor extends DefaultVisitor {

    private static final String INDENT = "    ";

    private final EdiModel ediModel;

    /**
     * Constant true, so every debug call writes to debugStream.
     */
    private final boolean debug = true;

    /**
     * Opened once for all visitors by initializeDebug and never closed here.
     */
    private static PrintStream debugStream;

    /**
     * Created once, when the first visitor is built, and looked up in elementDecl by keys from
     * createKey; it lives as long as the class is loaded.
     */
    private static Map<String, STreeNode> elementNodes;

    /**
     * Grows by INDENT on entering an element declaration and shrinks in unIndent, so debug lines
     * show nesting depth.
     */
    private static String indent = "";

    private final XsdVisitorContext context;

    /**
     * The dictionary of EDI data segment descriptions.
     */
    private static final SegmentDictionary segmentDictionary = new SegmentDictionary();

    /**
     * Used by particle so that the term's visitor sees the particle's minOccurs and maxOccurs; the
     * bounds are set on the new context, not the caller's.
     */
    XsdVisitor(EdiModel ediModel, XsdVisitorContext context, int minOccurs, int maxOccurs) {
        this(ediModel, context);
        this.context.setMinOccurs(minOccurs);
        this.context.setMaxOccurs(maxOccurs);
    }

    XsdVisitor(EdiModel ediModel, XsdVisitorContext context) {
        this.ediModel = ediModel;
        // Setters called later act on this new context object built from the caller's.
        this.context = new XsdVisitorContext(context);
        initialize();
    }

    /**
     * Entry point from the model builder: starts with an empty context whose current group is the
     * top group.
     */
    public XsdVisitor(EdiModel ediModel, GroupNode topGroup) {
        this.ediModel = ediModel;
        context = new XsdVisitorContext();
        context.setGroup(topGroup);
        initialize();
    }

    private void initialize() {
        // Only the first visitor creates the map, so later visitors share its entries.
        if (elementNodes == null)
            reset();

        initializeDebug();
    }

    private static void reset() {
        elementNodes = new HashMap<String, STreeNode>();

    }

    @Override
    public void complexType(XSComplexType complexType) {
        final Locator locator = complexType.getLocator();
        final String name = complexType.getName();
        debug("Complex type " + (FixedLength.isPresent(name) ? name : "") + summaryOf(locator));

        // A type without a locator has no position for the debug output or for createKey, so its
        // content is not walked.
        if (locator == null) {
            // a type without a locator is not visited further
            return;
        }
        complexType.getContentType().visit(new XsdVisitor(ediModel, context));
    }

    @Override
    public void particle(XSParticle particle) {
        // intValue converts XSOM's BigInteger bounds; maxOccurs keeps XSOM's own value for
        // unbounded.
        final int minOccurs = particle.getMinOccurs().intValue();
        final int maxOccurs = particle.getMaxOccurs().intValue();
        XsdVisitor visitor = new XsdVisitor(ediModel, context, minOccurs, maxOccurs);
        particle.getTerm().visit(visitor);
    }

    @Override
    public void modelGroup(XSModelGroup modelGroup) {
        // Each child particle gets its own visitor, so occurrence bounds set for one child do not
        // reach the context the next child starts from.
        for (XSParticle xsParticle : modelGroup.getChildren())
            xsParticle.visit(new XsdVisitor(ediModel, context));
    }

    @Override
    public void elementDecl(XSElementDecl declaration) {
        final String name = declaration.getName();
        final Locator locator = declaration.getLocator();
        debug("Element declaration " + name + summaryOf(locator));

        // Pairs with unIndent below, which runs only on the normal return path.
        indent += INDENT;
        // The create methods set fields of this visitor's context, such as the group or segment,
        // that the visitor for the declaration's type then inherits.
        switch (TypeOfXsdName.typeOf(name)) {
        case GROUP_NAME:
            createLoop(declaration);
            break;
        case SEGMENT_NAME:
            createSegment(declaration);
            break;
        case SIMPLE_ELEMENT_NAME:
            createSimpleElement(declaration);
            break;
        case COMPOSITE_ELEMENT_NAME:
            createCompositeElement(declaration);
            break;
        case SUB_ELEMENT_NAME:
            createEdiSubElement(declaration);
            break;
        default:
            debug("What kind of name is " + name + " ?");
        }

        final String key = createKey("elementDecl", locator);
        STreeNode previouslyCreatedNode = elementNodes.get(key);
        if (previouslyCreatedNode == null) {

            XsdVisitor visitor = new XsdVisitor(ediModel, context);
            XSType declarationType = declaration.getType();
            declarationType.visit(visitor);
            unIndent();
            return;
        }
        throw new RuntimeException("attempt to revisit a node");
    }

    @Override
    public void simpleType(XSSimpleType xsSimpleType) {
        debug("simpleType");
        // Without a minLength or maxLength facet the length defaults to 1; a facet value of 35
        // gives 35. The simple element takes precedence over the sub-element when both are set.
        int minLength = 1;
        XSFacet minLengthFacet = xsSimpleType.getFacet("minLength");
        if (minLengthFacet != null) {
            String minLengthString = minLengthFacet.getValue().toString();
            minLength = Integer.parseInt(minLengthString);
        }
        if (context.getSimpleElement() != null)
            context.getSimpleElement().setMinimumLength(minLength);
        else if (context.getSubElement() != null)
            context.getSubElement().setMinimumLength(minLength);

        int maxLength = 1;
        XSFacet maxLengthFacet = xsSimpleType.getFacet("maxLength");
        if (maxLengthFacet != null) {
            String maxLengthString = maxLengthFacet.getValue().toString();
            maxLength = Integer.parseInt(maxLengthString);
        }
        if (context.getSimpleElement() != null)
            context.getSimpleElement().setMaximumLength(maxLength);
        else if (context.getSubElement() != null)
            context.getSubElement().setMaximumLength(maxLength);

        // Runs after the lengths, so enumerations attach to the same element the lengths went to.
        buildCodeList(xsSimpleType);
    }

    @Override
    public void annotation(XSAnnotation xsAnnotation) {
    }

    @Override
    public void notation(XSNotation xsNotation) {
        debug("notation");
    }

    @Override
    public void wildcard(XSWildcard xsWildcard) {
        debug("wildcard");
    }

    private void createLoop(XSElementDecl declaration) {

        final String declarationName = declaration.getName();
        debug("Creating loop from " + declarationName);
        // The declaration name is used as both arguments of createGroupNode.
        GroupNode groupNode = ediModel.createGroupNode(declarationName, declarationName);
        groupNode.setParentName(context.getGroup().getName());
        X12AnnotationExtract annotationExtract = getAnnotationExtract(declaration);
        String description = annotationExtract.getDocumentation();
        if (FixedLength.isPresent(description))
            groupNode.setDescription(description);

        // The new loop is added to the enclosing group first, then becomes the current group, so
        // nested declarations are added inside it.
        context.getGroup().add(groupNode);

        context.setGroup(groupNode);
    }

    private void createSegment(XSElementDecl declaration) {
        final String declarationName = declaration.getName();
        debug("Creating segment from " + declarationName);
        // Example: N1_Name_2100 gives the model name N1-2100, looks up N1 in the segment
        // dictionary, and uses Name as the fallback description.
        String[] split = declarationName.split("_");
        String segmentName = split[0];
        String baseSegmentName = segmentName;
        // SE declarations add nothing to the model, and the context's segment is left as it was.
        if ("SE".equals(segmentName))
            return;
        if (split.length > 2) {
            String loopContext = split[2];
            segmentName = segmentName + "-" + loopContext;
        }
        SegmentNode newSegment = ediModel.createSegmentNode(segmentName);
        DictionaryEntry segmentInDictionary = segmentDictionary.getEntry(baseSegmentName);
        if (segmentInDictionary != null) {
            String description = segmentInDictionary.getDescription();
            if (FixedLength.isPresent(description))
                newSegment.setDescription(description);
        }
        SegmentInGroup segmentInGroup = context.getGroup().getSegmentInGroup(segmentName);
        // The first occurrence of a segment in a group creates its entry. It is required only when
        // minOccurs is at least 1.
        if (segmentInGroup == null) {
            String description = getAnnotationExtract(declaration).getDocumentation();
            if (!FixedLength.isPresent(description))
                description = split[1];
            context.setSegmentInGroup(new SegmentInGroup(newSegment, "1"));
            context.getSegmentInGroup().setDescription(description);
            context.getSegmentInGroup().setRequired(context.getMinOccurs() >= 1);
            context.getSegmentInGroup().setMaxOccurrences(context.getMaxOccurs());
            context.getGroup().add(context.getSegmentInGroup());
        } else {
            // A segment name seen again in the same group reuses the existing entry and makes its
            // maximum occurrences unbounded, whatever the particle says.
            context.setSegmentInGroup(segmentInGroup);
            context.getSegmentInGroup().setMaxOccurrences(Sequenceable.UNBOUNDED);
        }
    }

    private void createSimpleElement(XSElementDecl declaration) {

        final String declarationName = declaration.getName();
        debug("Creating edi element from " + declarationName);

        String[] split = declarationName.split("_");
        String firstPart = split[0];
        // A value below 1 means the first part did not give a usable element position, which is
        // treated as an internal error.
        int trailingDigits = NameConverter.valueOf2TrailingDigits(firstPart);
        if (trailingDigits < 1)
            throw new RuntimeException("Internal error: Unexpected EDI element declaration " + declarationName);
        String segmentName = NameConverter.trim2TrailingDigits(firstPart);
        if ("SE".equals(segmentName))
            return;
        // The element name is the segment name, a hyphen, and the position in the two-wide form
        // from FixedLength.valueOf.
        String elementNameInModel = segmentName + "-" + FixedLength.valueOf(trailingDigits, 2);

        debug("Creating EDI element " + elementNameInModel);

        X12AnnotationExtract annotationExtract = getAnnotationExtract(declaration);
        String used = annotationExtract.getUsed();
        // Lower-casing lets any letter case of no mark the element as not used; a missing value
        // becomes empty and marks nothing.
        used = used == null ? "" : used.toLowerCase();

        SegmentNode segment = context.getSegmentInGroup().getSegment();
        AbstractElementInSegment elementInSegment = segment.getElementInSegment(segmentName + "-" + trailingDigits);
        if (elementInSegment == null) {
            // The element is required only when the particle's minOccurs is exactly 1.
            context.setSimpleElement(segment.createElement(elementNameInModel, annotationExtract.getElementNumber(), context.getMinOccurs() == 1));
            context.getSimpleElement().setDataType(selectDataType(annotationExtract));
            if ("no".equals(used)) {
                context.getSimpleElement().setNotUsed(true);
            }
            // The description comes from the annotation's standard name, else from the second part
            // of the declaration name, else from the third.
            String description = annotationExtract.getStdInfoName();
            if (FixedLength.isPresent(description))
                context.getSimpleElement().setDescription(description);
            else if (split.length > 1) {
                description = split[1];
                if (FixedLength.isPresent(description))
                    context.getSimpleElement().setDescription(description);
                else if (split.length > 2) {
                    description = split[2];
                    if (FixedLength.isPresent(description))
                        context.getSimpleElement().setDescription(description);
                }
            }
        } else {
            // An element seen again stays required only while every occurrence requires it; one
            // optional occurrence makes it optional.
            if (context.getMinOccurs() == 0) // loosen requirement if it's permitted in this iteration
                if (elementInSegment != null && elementInSegment.isRequired())
                    elementInSegment.setRequired(false);

            // The existing element becomes the context's composite or simple element, so
            // sub-elements and facets that follow attach to it.
            if (elementInSegment.isComposite())
                context.setComposite((CompositeElementInSegment) elementInSegment);
            else
                context.setSimpleElement((ElementInSegment) elementInSegment);
        }
    }

    private void createCompositeElement(XSElementDecl declaration) {
        final String declarationName = declaration.getName();
        debug("Creating edi element from " + declarationName);

        String[] split = declarationName.split("_");
        String firstPart = split[0];
        int elementNumber = NameConverter.valueOf2TrailingDigits(firstPart);
        if (elementNumber < 1)
            throw new RuntimeException("Internal error: Unexpected EDI element declaration " + declarationName);

        String segmentName = NameConverter.trim2TrailingDigits(firstPart);
        String elementNameInModel = segmentName + "-" + FixedLength.valueOf(elementNumber, 2);

        SegmentNode segment = context.getSegmentInGroup().getSegment();
        // Elements are created in position order, so a number within the segment's element count
        // means the composite is already present and nothing is replaced.
        if (elementExists(segment, elementNumber) )
            return;

        debug("Creating EDI element " + elementNameInModel);

        final CompositeElementInSegment ediElement = segment.createComposite(segmentName, elementNumber, "C000");
        context.setComposite(ediElement);
        if (split.length > 1) {
            String description = split[1];
            // Removes the nine letters of Composite, so CompositeMedicalProcedure becomes
            // MedicalProcedure.
            if (description.startsWith("Composite"))
                description = description.substring(9);
            if (FixedLength.isPresent(description))
                ediElement.setDescription(description);
        }
    }

    private void createEdiSubElement(XSElementDecl declaration) {
        final String declarationName = declaration.getName();
        debug("Creating sub-element from " + declarationName);

        CompositeElementInSegment composite = context.getComposite();
        // When no composite was recorded, the simple element at that position is turned into a
        // composite.
        if (composite == null) {
            composite = retroactivelyCreateComposite(declarationName);
            context.setComposite(composite);
        }
        ediModel.addComposite(composite);

        String[] split = declarationName.split("_");
        // Prepending X makes the second part of the name end in the digits valueOf2TrailingDigits
        // reads as the sub-element position.
        int position = NameConverter.valueOf2TrailingDigits("X"+split[1]);
        // A position within the composite's current sub-element count is taken as already created,
        // so a repeat adds nothing.
        if (subElementExists(composite, position) )
            return;
        final String subElementName = split[0];
        // The segment part before the first hyphen drops any loop suffix, so CLM-2300 gives CLM.
        String segmentName = NameConverter.beforeFirstHyphen(context.getSegmentInGroup().getName());
        String fullElementName = NameConverter.joinWithHyphen(segmentName, NameConverter.valueOf2TrailingDigits(subElementName) );
        
        ElementInSegment subElement = composite.createCompositeElement(fullElementName, position);
        context.setSubElement(subElement);
        // Any minOccurs other than 0 makes the sub-element required.
        subElement.setRequired(context.getMinOccurs() != 0);

        X12AnnotationExtract annotationExtract = getAnnotationExtract(declaration);
        subElement.setDataType(selectDataType(annotationExtract));

        String elementNumber = annotationExtract.getElementNumber();
        subElement.setElementId(elementNumber);

         final String description;
         // A third name part wins over the annotation, after its camel case is split into words.
         if (split.length > 2)
             description = NameConverter.expandCamelCase(split[2]);
         else
             description = annotationExtract.getStdInfoName();
         subElement.setDescription(description);
    }

    private boolean elementExists(SegmentNode segment, int elementNumber ) {
        // Relies on elements being added in position order: position 3 in a segment with four
        // elements counts as present.
        return elementNumber <= segment.getElementCount();
    }

    private boolean subElementExists(CompositeElementInSegment currentComposite, int position ) {
        return position<= currentComposite.getSubElementCount();
    }

    private void buildCodeList(XSSimpleType xsSimpleType) {
        // Only enumeration facets produce codes; a type without them leaves the model unchanged.
        List<XSFacet> enumeration = xsSimpleType.getFacets("enumeration");
        if (enumeration.size() == 0) {
            return;
        }
        // we have enumerated allowed values
        CodeList codeList = null;
        if (context.getSimpleElement() != null) {
            // Code lists for simple elements are shared by group name, element name and element
            // id, so a second enumeration with the same three values adds to the same list.
            final String codeListName = EdiModel.createCodeListName(context.getGroup().getName(), 
                    context.getSimpleElement().getName(), context.getSimpleElement().getElementId());
            
            codeList = ediModel.getCodeList(codeListName);
            if (codeList == null) {
                codeList = ediModel.createCodeList(codeListName);
            }
        } else if (context.getComposite() != null) {
            // For a composite, a list is created from the composite's element id without first
            // looking up an existing one.
            codeList = ediModel.createCodeList(context.getComposite().getElementId());
        }
        if (codeList == null)
            return;

        for (XSFacet f : enumeration) {
            XmlString value = f.getValue();
            // This placeholder stays when a facet has no annotation.
            String description = "(description not available)";
            XSAnnotation annotation = f.getAnnotation();
            if (annotation != null) {
                @SuppressWarnings("unchecked")
                X12AnnotationExtract x12Annotation = (X12AnnotationExtract) annotation.getAnnotation();
                description = x12Annotation.getDocumentation();
            }
            String code = value.toString();
            codeList.addCode(code, description);
        }
    }

    private CompositeElementInSegment retroactivelyCreateComposite(String declarationName) {
        String[] split = declarationName.split("_");
        NameConverter.valueOf2TrailingDigits("X"+split[1]);
        int elementPosition = NameConverter.valueOf2TrailingDigits(split[0]);
        // If the element at that position is already a composite, it is returned unchanged.
        AbstractElementInSegment elementToBeReplaced = context.getSegmentInGroup().getSegment().getElement(elementPosition);
        if (elementToBeReplaced instanceof CompositeElementInSegment)
            return (CompositeElementInSegment) elementToBeReplaced;

        List<AbstractElementInSegment> elements = context.getSegmentInGroup().getSegment().getElements();
        // The segment must hold at least elementPosition elements before one can be replaced.
        if (elements.size() < elementPosition)
            throw new RuntimeException("Unable to retroactively create composite for "+declarationName);
        int indexOfItemToBeRemoved = elementPosition - 1;
        // The element is removed first so that createComposite can add the replacement; the
        // removed element's description and required flag are copied onto the replacement.
        elements.remove(indexOfItemToBeRemoved);
        SegmentNode segment = context.getSegmentInGroup().getSegment();
        String segmentName = NameConverter.beforeFirstHyphen(context.getSegmentInGroup().getName());
        CompositeElementInSegment replacement = segment.createComposite(segmentName, elementPosition, "C000");
        replacement.setDescription(elementToBeReplaced.getDescription());
        replacement.setRequired(elementToBeReplaced.isRequired());
        return replacement;
    }

    /**
     * Returns an empty extract when the declaration has no annotation, or its annotation is not an
     * X12AnnotationExtract.
     */
    private X12AnnotationExtract getAnnotationExtract(XSElementDecl declaration) {
        @SuppressWarnings("unchecked")
        X12AnnotationExtract annotationExtract = new X12AnnotationExtract();
        final XSAnnotation xsAnnotation = declaration.getAnnotation();
        if (xsAnnotation != null) {
            Object annotation = xsAnnotation.getAnnotation();
            if (annotation instanceof X12AnnotationExtract) {
                annotationExtract = (X12AnnotationExtract) annotation;
            }
        }
        return annotationExtract;
    }

    private DataType selectDataType(X12AnnotationExtract annotationExtract) {
        final String dataTypeAsString = annotationExtract.getDataType();
        // Codes other than the eight listed, or a missing code, give null, and the element is left
        // with a null data type.
        if (dataTypeAsString == null)
            return null;
        switch (dataTypeAsString) {
        case "ID":
            return DataType.ID;
        case "AN":
            return DataType.AN;
        case "R":
            return DataType.R;
        case "DT":
            return DataType.DT;
        case "TM":
            return DataType.TM;
        case "N0":
            return DataType.N0;
        case "N1":
            return DataType.N1;
        case "N2":
            return DataType.N2;
        default:
            return null;
        }
    }

    private String createKey(String qualifier, Locator locator) {
        return qualifier + ":" + locator.getLineNumber() + ":" + locator.getColumnNumber();
    }

    private void initializeDebug() {
        if (debugStream != null)
            return;
        try {
            // Written to XsdVisitor.debug in the working directory; if that file cannot be opened,
            // output goes to standard output instead.
            debugStream = new PrintStream(new FileOutputStream(new File("XsdVisitor.debug")));
        } catch (FileNotFoundException e) {
            debugStream = System.out;
        }
    }

    private String summaryOf(Locator locator) {
        return locator == null ? ""
                : " at line " + locator.getLineNumber() + ", column " + locator.getColumnNumber();
    }

    private void debug(String message) {
        if (debug)
            debugStream.println(indent + message);
    }

    private void unIndent() {
        // Removes one INDENT from the end and expects an earlier increment to match it.
        indent = indent.substring(0, indent.length() - INDENT.length());
    }
}
