/*
 * Contract for generators: call setOutputWriter and setTemplate before generate.
 */
package com.melvador.edireader.validator;

import java.io.Writer;
import java.util.List;

public interface AcknowledgementGenerator {

    void setOutputWriter(Writer writer);

    void setTemplate(String template);

    void generate(List<ComplianceError> complianceErrors) throws Exception;

}
