/*
 * Declares string getter and setter pairs for eight ISA header defaults: authorization and
 * security values with their qualifiers, standards and version ids, acknowledgement request and
 * test indicator.
 */
package com.melvador.edireader.envelope;

/**
 * Default values for the ANSI X12 interchange header (ISA).
 */
public interface EnvelopeAnsi {

    String getAuthorizationQualifier();

    void setAuthorizationQualifier(String authorizationQualifier);

    String getAuthorization();

    void setAuthorization(String authorization);

    String getSecurityQualifier();

    void setSecurityQualifier(String securityQualifier);

    String getSecurity();

    void setSecurity(String security);

    String getStandardsId();

    void setStandardsId(String standardsId);

    String getVersionId();

    void setVersionId(String versionId);

    /**
     * The interface puts no length or format rule on any of these values.
     */
    String getAcknowledgementRequest();

    void setAcknowledgementRequest(String acknowledgementRequest);

    String getTestIndicator();

    void setTestIndicator(String testIndicator);
}
