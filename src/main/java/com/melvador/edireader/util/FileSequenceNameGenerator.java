package com.melvador.edireader.util;

/**
 * Generates a new file name on each call from a pattern. A pattern holding a hyphen and a run of
 * zeros, such as "out-000.edi", numbers the run: out-001.edi, out-002.edi, ... Any other pattern
 * gets the number before its extension: "out.edi" gives out1.edi, out2.edi, ...
 */
public class FileSequenceNameGenerator {

    private final String prefix;
    private final String suffix;
    private final int digits;
    private int sequence;

    public FileSequenceNameGenerator(String fileNamePattern) {
        String[] split = fileNamePattern.split("-00+", 2);
        if (split.length == 2) {
            prefix = split[0] + '-';
            suffix = split[1];
            digits = fileNamePattern.length() - prefix.length() - suffix.length();
        } else {
            int dot = fileNamePattern.lastIndexOf('.');
            int slash = Math.max(fileNamePattern.lastIndexOf('/'), fileNamePattern.lastIndexOf('\\'));
            boolean hasExtension = dot > slash + 1;
            prefix = hasExtension ? fileNamePattern.substring(0, dot) : fileNamePattern;
            suffix = hasExtension ? fileNamePattern.substring(dot) : "";
            digits = 1;
        }
    }

    public String generateName() {
        return prefix + FixedLength.leadingZeros(String.valueOf(++sequence), digits) + suffix;
    }
}
