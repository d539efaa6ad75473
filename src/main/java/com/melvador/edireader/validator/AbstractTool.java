/*
 * Shared base for runnable tools, holding their configuration. This covers the model source file,
 * the output and report writers, an XSL source, a trace flag and a prepared EDI model. Subclasses
 * implement run and use display and writeToReport for messages.
 */
package com.melvador.edireader.validator;

import com.melvador.edireader.model.EdiModel;

import java.io.File;
import java.io.Writer;

import javax.xml.transform.Source;

public abstract class AbstractTool implements Runnable {

    protected boolean success;

    /**
     * Only stored and returned here; display does not check it.
     */
    private boolean trace;

    private File modelSource;

    private Writer output;
    private Writer report;

    private Source xslSource;

    private EdiModel ediModel;

    public File getModelSource() {
        return modelSource;
    }

    public void setModelSource(File modelSource) {
        this.modelSource = modelSource;
    }

    public Writer getOutput() {
        return output;
    }

    public void setOutput(Writer output) {
        this.output = output;
    }

    public Source getXslSource() {
        return xslSource;
    }

    public void setXslSource(Source xslSource) {
        this.xslSource = xslSource;
    }

    public boolean isTrace() {
        return trace;
    }

    public void setTrace(boolean trace) {
        this.trace = trace;
    }

    public EdiModel getEdiModel() {
        return ediModel;
    }

    public void setEdiModel(EdiModel ediModel) {
        this.ediModel = ediModel;
    }

    /**
     * Always prints to standard output, whatever the trace flag is set to.
     */
    protected void display(String msg) {
        System.out.println(msg);
    }

    public EdiModel buildModel() {

        if (getModelSource() == null)
            throw new RuntimeException("XSD source for EDI model is not configured");

        throw new RuntimeException("buildModel() not yet implemented");
    }

    public void setReport(Writer report) {
        this.report = report;
    }

    public Writer getReport() {
        return report;
    }

    /**
     * Hands the text to EdiTransformer.log along with the report writer, which is still null if
     * setReport was never called.
     */
    protected void writeToReport(String text) {
        EdiTransformer.log(text, report);
    }

}
