/*
 * Generates plausible values for EDI elements on demand. valueFor first recognizes address-like
 * element names and returns rotating city, state, street or address-line entries, then falls back
 * to a value chosen by data type within the spec's length bounds. ID elements take rotating codes
 * from the schema's code lists, or else from a code dictionary. A single counter is shared by
 * every rotating pick, and setSchema must be called before any ID element is valued.
 */
package com.melvador.edireader.sample;

import com.melvador.edireader.dictionary.CodeEntry;
import com.melvador.edireader.dictionary.element.ElementCodeDictionary;
import com.melvador.edireader.dictionary.element.ElementDictionary;
import com.melvador.edireader.model.DataType;
import com.melvador.edireader.model.CodeList;
import com.melvador.edireader.model.EdiModel;
import com.melvador.edireader.model.ElementCode;
import com.melvador.edireader.model.ElementInSegment;
import com.melvador.edireader.util.StringUtil;

import java.util.Collection;
import java.util.List;

public final class SampleValues {

    /**
     * AN values and sampleText results are prefixes of this text.
     */
    private static final String SAMPLE_TEXT = "Lorem ipsum dolor sit amet, ius id habeo congue posidonium, ea vix aeterno detracto. Et menandri consequat vis. Eos laoreet debitis an. Eos nullam vulputate ea.";
    /**
     * Indexed by the shared counter, so one N4 gets consecutive picks; with the counter at 0, the
     * city is the first entry and the state code is the second entry of STATE_CODES.
     */
    private static final String[] CITIES = {"Albany", "Brentwood", "Charleston", "Denver", "Eustis", "Franklin", "Grand Rapids", "Honolulu", "Jackson", "Kansas City", "Louisville", "Mount Dora", "Nashville", "Orlando", "Pittsburgh"};
    private static final String[] STATE_CODES = {"SC", "FL", "CO", "AZ", "CA", "MN", "MI", "GA", "HA", "OR", "TX", "OK", "NM", "NY", "NJ"};
    private static final String[] STREET_ADDRESSES = {"259 Melpar Dr", "605 Shenandoah Lane", "71 Trousedale Pike", "3041 West End", "515 Greenleaf Street", "211 Bull Run Road", "5973 Ashland City Hwy", "4471 Hammond Way"};
    private static final String[] ADDRESS_LINES = {"Suite 700", "2nd Floor", "Apt 21B", "Unit C", "Room 8", "c/o Andrew Astor", "c/o Betty Batson"};

    /**
     * Its code lists are searched for every ID-typed element.
     */
    private EdiModel schema;

    private ElementDictionary elementDictionary = new ElementDictionary();

    /**
     * Fallback source of codes when no schema code list matches an ID element.
     */
    private ElementCodeDictionary codeDictionary = new ElementCodeDictionary();

    /**
     * Advances on every rotating pick across all element names, so values depend on call order.
     */
    private int counter;

    /**
     * Returns a prefix of SAMPLE_TEXT sized by clampLength, with a trailing space replaced by 'x';
     * for example, (1, 6) gives "Lorem " and then "Loremx", and (1, 35) gives "Lorem ipsu".
     */
    protected final String sampleText(final int minimumLength, final int maximumLength) {

        final int length = clampLength(SAMPLE_TEXT, minimumLength, maximumLength);
        String result = SAMPLE_TEXT.substring(0, length);
        if (result.endsWith(" ")) {
            result = result.substring(0, length - 1) + "x";
        }
        return result;
    }

    // A quarter of the maximum (at least 10), bounded by the text length and then raised to the minimum
    private static int clampLength(final String fullText, final int minimumLength, final int maximumLength) {
        // For example, a maximum of 61 gives 15, 200 gives 50, and 8 stays 8 because maxima of 10
        // or less are used as they are.
        int length = maximumLength > 10 ? Math.max(10, (maximumLength / 4)) : maximumLength;
        if (length > fullText.length()) {
            length = fullText.length();
        }
        if (length < minimumLength) {
            length = minimumLength;
        }
        return length;
    }

    public final void setSchema(final EdiModel schemaParm) {
        schema = schemaParm;
    }

    /**
     * Name cases cover both the dashed and the compact spellings. Otherwise an unset type becomes
     * AN, and a minimum or maximum of zero or less becomes 1 or 5.
     */
    public final String valueFor(final ElementInSegment field) {
        switch (field.getName()) {
            case "N4-1":
            case "N401":
            case "N4-01":
            case "NAD-06":
            case "NAD06":
            case "NAD-6":
                return CITIES[counter++ % CITIES.length];
            case "N4-2":
            case "N402":
            case "N4-02":
                return STATE_CODES[counter++ % STATE_CODES.length];
            case "N3-1":
            case "N301":
            case "N3-01":
                return STREET_ADDRESSES[counter++ % STREET_ADDRESSES.length];
            case "N3-2":
            case "N302":
            case "N3-02":
                return ADDRESS_LINES[counter++ % ADDRESS_LINES.length];
        }

        final DataType dataType = field.getSpec().getDataType() == null ? DataType.AN : field.getSpec().getDataType();
        final int minimumLength = field.getSpec().getMinLength() > 0 ? field.getSpec().getMinLength() : 1;
        final int maximumLength = field.getSpec().getMaxLength() > 0 ? field.getSpec().getMaxLength() : 5;
        switch (dataType) {

            // Finds a code list whose name contains the element id without leading zeros. A name
            // without a dot must equal the id once both lose their zeros, so "98" matches "0098"
            // but "1098" does not. A dotted name matches if it ends with the stripped id, or if it
            // starts with it after zero stripping.
            case ID:
                final String elementTag = field.getElementId();
                CodeList codeList = null;
                for (final CodeList existingCodeList : schema.getCodeLists()) {
                    final String candidate = existingCodeList.getName();
                    if (candidate.contains(stripLeadingZeros(elementTag))) {
                        if (!candidate.contains(".")) {
                            if (stripLeadingZeros(elementTag).equals(stripLeadingZeros(candidate))) {
                                codeList = existingCodeList;
                                break;
                            }
                        } else if (candidate.endsWith(stripLeadingZeros(elementTag))) {
                            codeList = existingCodeList;
                            break;
                        } else if (stripLeadingZeros(candidate).startsWith(stripLeadingZeros(elementTag))) {
                            codeList = existingCodeList;
                            break;
                        }
                    }
                }
                // When no schema list matches, a dictionary code is picked by the counter. A value
                // holding exactly one '|' yields the text after it; anything else, or no codes at
                // all, yields "ID".
                if (codeList == null) {
                    final List<CodeEntry> codes = codeDictionary.findCodes(elementTag);
                    if (codes != null && !codes.isEmpty()) {
                        final CodeEntry code = codes.get(counter++ % codes.size());
                        final String[] parts = code.getValue().split("\\|");
                        return parts.length == 2 ? parts[1] : "ID";
                    }
                    return "ID";
                }
                if (codeList != null && !codeList.getCodes().isEmpty()) {
                    final Collection<ElementCode> codes = codeList.getCodes();
                    int codeOrdinal = counter++ % codes.size();
                    for (final ElementCode codeEntry : codes) {
                        if (codeOrdinal-- == 0) {
                            return codeEntry.getCode();
                        }
                    }

                } else {
                    return sampleText(minimumLength, maximumLength);
                }

                break;
            case AN:
                return sampleText(minimumLength, maximumLength);
            case N:
            case N1:
            case N2:
            case N3:
            case N4:
            case N0:
            case N5:
            case N6:
            case N8:
            case N9:
                // A prefix of the digits, with the length taken from clampLength. A maximum of 6
                // gives "123456", and a maximum of 15 gives 10, which is bounded to all 9 digits.
                // A minimum above 9 is met with leading zeros: a minimum of 10 gives "0123456789".
                if (minimumLength > 9) return StringUtil.padLeft("123456789", minimumLength);
                return ("123456789").substring(0, clampLength("123456789", minimumLength, maximumLength));
            case R:
                // Same scheme as the digits with a 10-character source; for example, a maximum of
                // 6 gives "1.2345".
                if (minimumLength > 10) return StringUtil.padLeft("1.23456789", minimumLength);
                return ("1.23456789").substring(0, clampLength("1.23456789", minimumLength, maximumLength));
            case TM:
                // Gives the first four characters unless the minimum is at least 4 and the maximum
                // at most 8, in which case it uses the minimum; for example, (6, 6) gives six
                // characters.
                return "06150000".substring(0, minimumLength >= 4 && maximumLength <= 8 ? minimumLength : 4);
            case DT:
                // Eight characters when the maximum is exactly 8, and six otherwise.
                return maximumLength == 8 ? "20191002" : "191002";
            default:
                return "Z";
        }
        // Reached only when an ID code list is found but its loop returns nothing; the ID case
        // then falls back to free text.
        return sampleText(minimumLength, maximumLength);
    }

    /**
     * Removes leading '0' characters, so "0098" becomes "98"; input that StringUtil.isPresent
     * rejects is returned unchanged.
     */
    private static String stripLeadingZeros(final String original) {
        if (!StringUtil.isPresent(original)) {
            return original;
        }
        String result = original;
        while (result.charAt(0) == '0') {
            result = result.substring(1);
        }
        return result;
    }

}
