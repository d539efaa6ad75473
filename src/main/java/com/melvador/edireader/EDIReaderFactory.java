package com.melvador.edireader;

import com.melvador.edireader.tokenizer.Tokenizer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.xml.sax.InputSource;

/**
 * Looks at the start of the input and returns the reader for the interchange found there
 * ({@link AnsiReader} or {@link EdifactReader}), with its delimiters already known and its
 * tokenizer at the first segment of the interchange. Parsing that reader with the same
 * InputSource reads that one interchange; any characters it read beyond it are then in
 * {@code getTokenizer().getBuffered()}, to be passed to the next call.
 */
public abstract class EDIReaderFactory {

    /**
     * Offsets of the delimiter in the fixed layout of an ISA segment.
     */
    private static final int[] ISA_DELIMITER_POSITIONS = {3, 6, 17, 20, 31, 34, 50, 53, 69, 76, 81, 83, 89, 99, 101, 103};
    private static final int ISA_LENGTH = 106;

    private EDIReaderFactory() {
    }

    public static EDIReader createEDIReader(InputSource source) throws EDISyntaxException, IOException {
        return createEDIReader(source, null);
    }

    /**
     * @param source   the input; if it gives only bytes or a system id, a character stream is set
     *                 into it so that later calls continue where this one left off
     * @param leftover characters read by the previous reader beyond its interchange, or null
     * @return the reader for the next interchange, or null if only white space remains
     * @throws EDISyntaxException if the input starts with no interchange of a known standard,
     *                            or with a malformed ISA segment
     */
    public static EDIReader createEDIReader(InputSource source, char[] leftover) throws EDISyntaxException, IOException {
        Reader reader = getReader(source);
        StringBuilder preview = new StringBuilder();
        if (leftover != null) preview.append(leftover);

        // Skip white space before the interchange.
        int start = 0;
        while (true) {
            if (start >= preview.length() && !readMore(reader, preview)) return null;
            char c = preview.charAt(start);
            if (!Character.isWhitespace(c) && c != '\uFEFF') break;
            start++;
        }
        preview.delete(0, start);
        while (preview.length() < 3 && readMore(reader, preview)) ;
        String tag = preview.substring(0, Math.min(3, preview.length()));

        EDIReader result;
        if ("ISA".equals(tag)) {
            result = prepareAnsi(reader, preview);
        } else if ("UNA".equals(tag) || "UNB".equals(tag)) {
            result = prepareEdifact(reader, preview);
        } else {
            throw new EDISyntaxException("No EDI interchange of a supported standard found at: "
                    + preview.substring(0, Math.min(20, preview.length())));
        }
        result.tokenizer = new Tokenizer(reader, preview.toString().toCharArray());
        result.configureTokenizer();
        result.interchangePrepared = true;
        return result;
    }

    private static AnsiReader prepareAnsi(Reader reader, StringBuilder preview) throws EDISyntaxException, IOException {
        while (preview.length() < ISA_LENGTH + 2 && readMore(reader, preview)) ;
        if (preview.length() < ISA_LENGTH)
            throw new EDISyntaxException("ISA segment is too short: " + preview);
        char delimiter = preview.charAt(3);
        for (int position : ISA_DELIMITER_POSITIONS) {
            if (preview.charAt(position) != delimiter)
                throw new EDISyntaxException("ISA segment does not have its fixed layout: element delimiter '" + delimiter
                        + "' expected at position " + position + " of " + preview.substring(0, ISA_LENGTH));
        }
        AnsiReader result = new AnsiReader();
        result.delimiter = delimiter;
        result.subDelimiter = preview.charAt(104);
        result.terminator = preview.charAt(105);
        if (Character.isLetterOrDigit(result.terminator) || result.terminator == delimiter)
            throw new EDISyntaxException("ISA segment has no valid segment terminator after ISA16: " + preview.substring(0, ISA_LENGTH));
        char isa11 = preview.charAt(82);
        result.repetitionSeparator = Character.isLetterOrDigit(isa11) ? -1 : isa11;
        result.release = -1;
        result.decimalMark = '.';
        result.terminatorSuffix = suffix(preview, ISA_LENGTH);
        return result;
    }

    private static EdifactReader prepareEdifact(Reader reader, StringBuilder preview) throws EDISyntaxException, IOException {
        EdifactReader result = new EdifactReader();
        int end;
        if (preview.charAt(2) == 'A') {
            while (preview.length() < 11 && readMore(reader, preview)) ;
            if (preview.length() < 9)
                throw new EDISyntaxException("UNA segment is too short: " + preview);
            result.unaPresent = true;
            result.subDelimiter = preview.charAt(3);
            result.delimiter = preview.charAt(4);
            result.decimalMark = preview.charAt(5);
            result.release = preview.charAt(6) == ' ' ? -1 : preview.charAt(6);
            result.repetitionSeparator = preview.charAt(7) == ' ' ? -1 : preview.charAt(7);
            result.terminator = preview.charAt(8);
            end = 9;
        } else {
            result.subDelimiter = ':';
            result.delimiter = '+';
            result.decimalMark = '.';
            result.release = '?';
            result.repetitionSeparator = -1;
            result.terminator = '\'';
            // Find the end of the UNB segment to see what follows it.
            end = -1;
            int i = 0;
            while (end < 0) {
                while (i + 2 >= preview.length() && readMore(reader, preview)) ;
                if (i >= preview.length()) break;
                char c = preview.charAt(i);
                if (c == result.release) i += 2;
                else if (c == result.terminator) end = i + 1;
                else i++;
            }
            if (end < 0) end = preview.length();
        }
        result.terminatorSuffix = suffix(preview, end);
        return result;
    }

    /**
     * @return the line break characters at this offset of the preview (what follows a segment terminator)
     */
    private static String suffix(StringBuilder preview, int offset) {
        int i = offset;
        while (i < preview.length() && (preview.charAt(i) == '\r' || preview.charAt(i) == '\n')) i++;
        return preview.substring(offset, i);
    }

    private static boolean readMore(Reader reader, StringBuilder preview) throws IOException {
        char[] chunk = new char[1024];
        int n;
        do {
            n = reader.read(chunk);
        } while (n == 0);
        if (n < 0) return false;
        preview.append(chunk, 0, n);
        return true;
    }

    private static Reader getReader(InputSource source) throws IOException {
        Reader reader = source.getCharacterStream();
        if (reader == null) {
            InputStream stream = source.getByteStream();
            if (stream == null && source.getSystemId() != null) stream = new URL(source.getSystemId()).openStream();
            if (stream == null) throw new IOException("InputSource gives no EDI input");
            reader = source.getEncoding() == null ? new InputStreamReader(stream, StandardCharsets.ISO_8859_1)
                    : new InputStreamReader(stream, source.getEncoding());
            source.setCharacterStream(reader);
        }
        return reader;
    }
}
