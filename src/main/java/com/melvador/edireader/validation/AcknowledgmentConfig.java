/*
 * Settings for an acknowledgment generator: the output writer, the template text and the accepted
 * codes, then generation from an error list.
 */
package com.melvador.edireader.validation;

import java.io.Writer;
import java.util.List;
import java.util.Set;

public interface AcknowledgmentConfig
{
    void setWriter(Writer writer);

    void setTemplate(String template);

    void generate(List errors);

    void setAcceptedCodes(Set codes);
}
