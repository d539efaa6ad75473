package com.melvador.edireader.validator.builder;

import com.sun.xml.xsom.XSAnnotation;
import com.sun.xml.xsom.XSAttGroupDecl;
import com.sun.xml.xsom.XSAttributeDecl;
import com.sun.xml.xsom.XSAttributeUse;
import com.sun.xml.xsom.XSComplexType;
import com.sun.xml.xsom.XSContentType;
import com.sun.xml.xsom.XSElementDecl;
import com.sun.xml.xsom.XSFacet;
import com.sun.xml.xsom.XSIdentityConstraint;
import com.sun.xml.xsom.XSModelGroup;
import com.sun.xml.xsom.XSModelGroupDecl;
import com.sun.xml.xsom.XSNotation;
import com.sun.xml.xsom.XSParticle;
import com.sun.xml.xsom.XSSchema;
import com.sun.xml.xsom.XSSimpleType;
import com.sun.xml.xsom.XSWildcard;
import com.sun.xml.xsom.XSXPath;
import com.sun.xml.xsom.visitor.XSVisitor;

/**
 * DefaultVisitor is a convenience implementation of the XSVisitor interface.
 * Use it as a base class when you want to visit the content of XSOM trees
 * ignoring all but some special part. The DefaultVisitor base class has empty
 * methods for visiting each member of the XSVisitor interface. Derived classes
 * can then selectively override the interesting ones.
 */
public class DefaultVisitor implements XSVisitor {

    /**
     * Every callback in this class is empty, so visiting does not descend into nested components
     * by itself. An override must visit children itself to walk deeper.
     */
    public void annotation(XSAnnotation xsAnnotation) {

    }

    /**
     * Left empty; attribute group declarations are ignored unless a subclass overrides this.
     */
    public void attGroupDecl(XSAttGroupDecl xsAttGroupDecl) {

    }

    /**
     * Left empty; attribute declarations are ignored unless overridden.
     */
    public void attributeDecl(XSAttributeDecl xsAttributeDecl) {

    }

    /**
     * Left empty; attribute uses are ignored unless overridden.
     */
    public void attributeUse(XSAttributeUse xsAttributeUse) {

    }

    /**
     * Left empty, so the content and attributes of a complex type are never reached unless this is
     * overridden.
     */
    public void complexType(XSComplexType xsComplexType) {

    }

    /**
     * Callbacked if the visitor sees a schema.
     */
    public void schema(XSSchema xsSchema) {
    }

    /**
     * Callbacked if the visitor sees a facet.
     */
    public void facet(XSFacet xsFacet) {

    }

    /**
     * Callbacked if the visitor sees a notation.
     */
    public void notation(XSNotation xsNotation) {

    }

    /**
     * Callbacked if the visitor sees an identity constraint.
     */
    public void identityConstraint(XSIdentityConstraint xsIdentityConstraint) {

    }

    /**
     * Callbacked if the visitor sees an XPath.
     */
    public void xpath(XSXPath xsxPath) {
    }

    /**
     * Callbacked if the visitor sees a simpletype.
     */
    public void simpleType(XSSimpleType xsSimpleType) {
    }

    /**
     * Callbacked if a particle is seen.
     */
    public void particle(XSParticle xsParticle) {
    }

    /**
     * Callbacked if an empty content is seen.
     */
    public void empty(XSContentType xsContentType) {
    }

    /**
     * Callbacked if a wildcard is seen.
     */
    public void wildcard(XSWildcard xsWildcard) {
    }

    /**
     * Callbacked if a ModelGroupDecl is seen.
     */
    public void modelGroupDecl(XSModelGroupDecl xsModelGroupDecl) {
    }

    /**
     * Callbacked if a ModelGroup is seen.
     */
    public void modelGroup(XSModelGroup xsModelGroup) {
    }

    /**
     * Callbacked if an ElementDecl is seen.
     */
    public void elementDecl(XSElementDecl xsElementDecl) {
    }
}
