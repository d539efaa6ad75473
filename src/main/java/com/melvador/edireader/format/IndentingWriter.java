/*
 * Each character passes through writeChar, which tracks whether output is inside a quoted string
 * and whether a backslash escape is pending. Outside quotes only, it breaks the line after opening
 * brackets and commas and before closing brackets, indenting two spaces per level. For example,
 * {"a":[1,2]} comes out as six lines, with 1 and 2 indented four spaces and the closing square
 * bracket two.
 */
package com.melvador.edireader.format;

import com.melvador.edireader.util.CharFilterWriter;

import java.io.IOException;
import java.io.Writer;

/**
 * Pretty-prints JSON text by adding line breaks and indentation outside of quoted strings.
 */
public final class IndentingWriter
        extends CharFilterWriter {
    /**
     * Current depth in spaces, raised by two per opening bracket and lowered by two per closing
     * bracket outside quotes.
     */
    private int indent;
    private boolean inQuotes;
    /**
     * True after an odd run of backslashes, so the next quote is written as text and does not
     * toggle inQuotes.
     */
    private boolean escaped;

    public IndentingWriter(Writer out) {
        super(out);
    }

    @Override
    protected final void writeChar(char c)
            throws IOException {
        switch (c) {
            case '"':
                if (this.escaped) {
                    this.escaped = false;
                } else {
                    this.inQuotes = (!this.inQuotes);
                }
                break;
            case '[':
            case '{':
                this.out.write(c);
                if (!this.inQuotes) {
                    this.out.write('\n');
                    this.indent += 2;
                    writeIndent();
                }
                return;
            case ',':
                this.out.write(c);
                if (!this.inQuotes) {
                    this.out.write('\n');
                    writeIndent();
                }
                return;
            case ']':
            case '}':
                if (!this.inQuotes) {
                    this.out.write('\n');
                    // Extra closing brackets can push indent below zero; writeIndent then writes
                    // no spaces.
                    this.indent -= 2;
                    writeIndent();
                }
                this.out.write(c);
                return;
            case '\\':
                this.escaped = (!this.escaped);
                break;
            // These letters clear a pending escape as the default branch does, but they are
            // written and return here directly.
            case 'b':
            case 'f':
            case 'n':
            case 'r':
            case 't':
                if (this.escaped) {
                    this.escaped = false;
                }
                this.out.write(c);
                return;
            default:
                // an escape applies to the single character that follows the backslash
                this.escaped = false;
                break;
        }
        this.out.write(c);
    }

    private void writeIndent()
            throws IOException {
        // Writes one space, character 32, per indent unit.
        for (int i = this.indent; i > 0; i--)
            this.out.write(32);
    }
}
