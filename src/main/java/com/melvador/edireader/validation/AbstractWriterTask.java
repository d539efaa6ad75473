/*
 * Base for runnable tasks that share an EdiModel, an input Writer and an output Writer, each set
 * through a final setter. Subclasses supply run and emit report lines through write.
 */
package com.melvador.edireader.validation;

import com.melvador.edireader.model.EdiModel;

import java.io.Writer;

public abstract class AbstractWriterTask implements Runnable
{
    private Writer input;
    private Writer output;
    private EdiModel model;

    public final Writer getInput()
    {
        return input;
    }

    public final EdiModel getModel()
    {
        return model;
    }

    /**
     * @param input receives the acknowledgment
     */
    public final void setInput(Writer input)
    {
        this.input = input;
    }

    public final void setEdiModel(EdiModel model)
    {
        this.model = model;
    }

    public final void setOutput(Writer output)
    {
        this.output = output;
    }

    public final Writer getOutput()
    {
        return output;
    }

    /**
     * Lines go to the output writer, not the input one, through ReportWriter.writeLine.
     */
    protected final void write(String line)
    {
        ReportWriter.writeLine(line, output);
    }
}
