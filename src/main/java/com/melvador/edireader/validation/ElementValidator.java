package com.melvador.edireader.validation;

import com.melvador.edireader.EDIStandard;
import com.melvador.edireader.error.element.DataTypeError;
import com.melvador.edireader.error.element.ElementError;
import com.melvador.edireader.error.element.FormattedDataError;
import com.melvador.edireader.error.element.LengthError;
import com.melvador.edireader.model.DataType;
import com.melvador.edireader.model.EdiModel;
import com.melvador.edireader.model.ElementDefinition;
import com.melvador.edireader.model.ElementInSegment;
import com.melvador.edireader.model.ElementSpec;
import com.melvador.edireader.util.ElementIds;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Checks the value of one data element against the length and data type of the element. The
 * positions in the errors it makes are placeholders, which the caller replaces.
 */
final class ElementValidator {
    private final EdiModel model;
    private EDIStandard standard;

    ElementValidator(EdiModel model) {
        this.model = model;
    }

    /**
     * The standard decides the decimal mark of real numbers: EDIFACT also accepts a comma.
     */
    void setStandard(EDIStandard standard) {
        this.standard = standard;
    }

    /**
     * @return the first problem found with the value, with the element's id as its reference, or
     * null when there is none. An absent or empty value is not checked.
     */
    ElementError validate(ElementInSegment element, String value) {
        final ElementError error = check(element, value);
        if (error != null) error.setReference(element.getElementId());
        return error;
    }

    private ElementError check(ElementInSegment element, String value) {
        final int length = value == null ? 0 : value.length();
        if (length == 0) return null;

        final String name = element.getName();
        final String segmentName = ElementIds.prefix(name, '-');
        final ElementSpec spec = element.getSpec();
        int minLength = spec.getMinLength();
        int maxLength = spec.getMaxLength();
        // Lengths the element does not give come from the model's element definition.
        final ElementDefinition definition = model == null ? null : model.getElementDefinition(element.getElementId());
        if (definition != null) {
            if (minLength == 0) minLength = definition.getMinLength();
            if (maxLength == 0) maxLength = definition.getMaxLength();
        }

        if (length < minLength)
            return new LengthError(name, segmentName, 456, 456, 456, null, value, minLength, maxLength, false);
        if (maxLength > 0 && length > maxLength)
            return new LengthError(name, segmentName, 456, 456, 456, null, value, minLength, maxLength, true);

        final DataType dataType = spec.getDataType();
        if (dataType == null) return null;
        switch (dataType) {
            case N:
            case N0:
            case N1:
            case N2:
            case N3:
            case N4:
            case N5:
            case N6:
            case N8:
            case N9:
                if (!value.matches("-?[0-9]+"))
                    return new DataTypeError(name, segmentName, 456, 456, 456, null, value, dataType.toString());
                break;

            case R:
                final String number = standard == EDIStandard.EDIFACT ? value.replace(',', '.') : value;
                if (!number.matches("-?([0-9]+\\.?[0-9]*|\\.[0-9]+)"))
                    return new DataTypeError(name, segmentName, 456, 456, 456, null, value, dataType.toString());
                break;

            case TM:
                if (!DataType.isValidTime(value))
                    return new DataTypeError(name, segmentName, 456, 456, 456, null, value, dataType.toString());
                break;

            case DT:
                if (!value.matches("[0-9]+"))
                    return new DataTypeError(name, segmentName, 456, 456, 456, null, value, dataType.toString());
                final String format = length == 8 ? "yyyyMMdd" : length == 6 ? "yyMMdd" : null;
                if (format != null && !isDate(value, format))
                    return new FormattedDataError(name, segmentName, 456, 456, 456, null, value, dataType.toString(), format);
                break;

            default:
                // ID, AN, A and B values are accepted once their length is right.
                break;
        }
        return null;
    }

    private static boolean isDate(String value, String format) {
        final SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
        dateFormat.setLenient(false);
        try {
            return value.equals(dateFormat.format(dateFormat.parse(value)));
        } catch (ParseException e) {
            return false;
        }
    }
}
