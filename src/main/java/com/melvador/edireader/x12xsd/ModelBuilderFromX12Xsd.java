/*
 * Parses an X12 XSD with XSOM and turns it into an EdiModel. Both build methods check their input
 * and parse it with a parser that uses the X12 annotation parser factory. Each then creates a
 * fresh EdiModel, picks the schema document of interest and calls buildModel. buildModel finds the
 * root element whose name starts with X12_, writes the standard, version and document type from
 * that name into the model, and hands the root's type to an XsdVisitor that fills the model below
 * a group named top. The schema and ediModel fields are replaced on every build call and read by
 * the private steps that follow.
 */
package com.melvador.edireader.x12xsd;

import com.melvador.edireader.EDIStandard;
import com.melvador.edireader.model.EdiModel;
import com.melvador.edireader.model.GroupNode;
import com.melvador.edireader.util.FixedLength;
import com.melvador.edireader.validator.builder.STree;
import com.melvador.edireader.x12xsd.annotation.X12AnnotationParserFactory;
import com.sun.xml.xsom.XSElementDecl;
import com.sun.xml.xsom.XSSchema;
import com.sun.xml.xsom.XSType;
import com.sun.xml.xsom.parser.SchemaDocument;
import com.sun.xml.xsom.parser.XSOMParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class ModelBuilderFromX12Xsd {
    private XSSchema schema;

    /**
     * Receives the root element name in establishRoot; it is created once per builder and is not
     * reset between build calls.
     */
    private final STree stree = new STree();

    private EdiModel ediModel;

    /**
     * Rejects a null, missing, unreadable or directory file with IllegalArgumentException before
     * any parsing; the file name is later used to pick the matching schema document by system id.
     */
    public EdiModel build(File xsd) throws IllegalArgumentException, IOException, SAXException {
        if (xsd == null)
            throw new IllegalArgumentException("Requires a non-null file argument");
        if (!xsd.exists() || !xsd.canRead() || xsd.isDirectory())
            throw new IllegalArgumentException("Requires a readable file argument.");

        XSOMParser parser = getXsomParser();
        parser.parse(xsd);

        // The model must exist before identifySchema and buildModel run, because building writes
        // the standard, version and document type into it.
        ediModel = new EdiModel();
        schema = identifySchema(parser, xsd.getName());

        buildModel();

        return ediModel;
    }

    /**
     * A stream has no name, so identifySchema gets null and picks a document that has no system
     * id.
     */
    public EdiModel build(InputStream xsdStream) throws SAXException {
        if (xsdStream == null)
            throw new IllegalArgumentException("Requires a non-null stream argument");

        XSOMParser parser = getXsomParser();
        parser.parse(xsdStream);

        ediModel = new EdiModel();
        schema = identifySchema(parser, null);

        buildModel();
        return ediModel;
    }

    private XSOMParser getXsomParser() {
        XSOMParser parser = new XSOMParser(SAXParserFactory.newInstance());
        // Annotations are parsed into X12AnnotationExtract objects, which XsdVisitor reads for
        // documentation, data types and element numbers.
        parser.setAnnotationParser(new X12AnnotationParserFactory());
        return parser;
    }

    private void buildModel() {
        XSType rootType = establishRoot();
        // Every loop the visitor finds is added below this group, which the visitor starts with as
        // its current group.
        GroupNode topGroup = ediModel.createGroupNode("top", "top");
        rootType.visit(new XsdVisitor(ediModel, topGroup));
    }

    private XSType establishRoot() {
        XSElementDecl rootDeclaration = null;
        Iterator<XSElementDecl> iterator = schema.iterateElementDecls();
        while (iterator.hasNext()) {
            XSElementDecl xsElementDecl = iterator.next();
            String elementName = xsElementDecl.getName();
            // The first declaration whose name starts with X12_ is taken; iteration order decides
            // when several match, and a schema with none is an error.
            if (elementName.startsWith("X12_")) {
                rootDeclaration = xsElementDecl;
                break;
            }
        }

        if (rootDeclaration == null)
            throw new RuntimeException("Cannot identify the root element");
            
        String rootElement = rootDeclaration.getName();
        setDocumentTypeUsingRoot(rootElement);

        XSType type = rootDeclaration.getType();
        stree.createRoot(rootElement);

        return type;
    }

    private void setDocumentTypeUsingRoot(String rootElementName) {
        // Example: a root named X12_004010_850 splits into X12, 004010 and 850, giving ANSI,
        // version 004010 and document type 850. Exactly three parts are required, and the third
        // must have at least three characters.
        String[] split = rootElementName.split("_");
        if (split.length != 3)
            throw new RuntimeException("Cannot identify document type from root element " + rootElementName);

        String partContainingType = split[2];
        if (partContainingType.length() < 3)
            throw new RuntimeException("Cannot identify document type from root element " + rootElementName);

        // establishRoot only passes names that start with X12_, so the first part is X12 whenever
        // this method is reached from there.
        if ("X12".equals(split[0]))
            ediModel.setStandard(EDIStandard.ANSI);

        // for now, assume first six digits are version
        ediModel.setVersion(split[1].substring(0, 6));

        // for now assume first three digits are document type
        ediModel.setDocumentType(partContainingType.substring(0, 3));
    }

    private XSSchema identifySchema(XSOMParser parser, final String xsdFileName) throws SAXException {
        XSSchema result = null;
        // getResult is called so that parsing is completed; its returned schema set is discarded
        // and the parsed documents are scanned instead.
        parser.getResult();
        Set<SchemaDocument> documents = parser.getDocuments();
        for (SchemaDocument sd : documents) {
            String systemId = sd.getSystemId();
            // A document without a system id matches only when no file name was given, as with a
            // stream.
            if (systemId == null) {
                if (xsdFileName != null)
                    continue;
                result = sd.getSchema();
                break;
            }
            // With a file name, the document whose system id ends with that name is chosen from
            // all the documents the parser read.
            if (FixedLength.isPresent(xsdFileName) && systemId.endsWith(xsdFileName)) {
                result = sd.getSchema();
                break;
            }
        }
        if (result == null) {
            throw new RuntimeException("Unable to identify schema of interest within the XSD");
        }
        return result;
    }
}
