/*
 * Checks one element value against its data type and returns the first compliance error found, or
 * null if there is none. Null or empty data passes without any check. Length limits come first:
 * each limit is read from the element's expanded data type and, when that gives zero, from the
 * model's element with the same id. The value's form is then checked by its simple type: whole
 * numbers by int parsing, R by float parsing, TM through isValidTime, and DT by parsing the value
 * as a date and formatting it back.
 */
package com.melvador.edireader.validator;

import com.melvador.edireader.model.AbstractElementInSegment;
import com.melvador.edireader.model.DataType;
import com.melvador.edireader.model.EdiModel;
import com.melvador.edireader.model.Element;
import com.melvador.edireader.model.ExpandedDataType;
import com.melvador.edireader.util.FixedLength;
import com.melvador.edireader.util.NameConverter;
import com.melvador.edireader.validator.element.ElementLevelComplianceError;
import com.melvador.edireader.validator.element.ElementValueFormat;
import com.melvador.edireader.validator.element.ElementValueInvalid;
import com.melvador.edireader.validator.element.ElementValueLength;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Provides methods to check contents of a data element based on its data type.
 * An optional EdiModel supplies length limits for elements whose own data type
 * does not specify them.
 */

public class ElementDataValidator
{
  /**
   * May be null, in which case only the limits on the element's own data type apply.
   */
  private final EdiModel ediModel;

  public ElementDataValidator(EdiModel ediModel)
  {
    this.ediModel = ediModel;
  }

  public ElementLevelComplianceError validateDataForDataType(AbstractElementInSegment elementInSegment, String data)
  {
    // Null data counts as length zero, so both null and empty values skip every check and fall
    // through to return null.
    int length = data == null ? 0 : data.length();

    if (length > 0) {
      String elementName = elementInSegment.getName();
      String segmentName = NameConverter.beforeFirstHyphen(elementName);

      int minimumLength = establishMinimumLength(elementInSegment);
      int maximumLength = establishMaximumLength(elementInSegment);

      if (length < minimumLength) {
        // Dummy line and positions; the real ones aren't known here.
        ElementValueLength ce = new ElementValueLength(elementName, segmentName, 456, 456, 456, null, data, minimumLength, maximumLength, false);
        ce.setDictionaryId(elementInSegment.getElementId());
        return ce;
      } else if (maximumLength > 0 && length > maximumLength) {
        ElementValueLength ce = new ElementValueLength(elementName, segmentName, 5671, 5671, 5671, null, data, minimumLength, maximumLength, true);
        ce.setDictionaryId(elementInSegment.getElementId());
        return ce;
      }

      ExpandedDataType expandedDataType = elementInSegment.getExpandedDataType();
      // Without a data type there is no format to check.
      if (expandedDataType == null || expandedDataType.getDataType() == null) return null;
      DataType simpleDataType = expandedDataType.getDataType();

      // ID and AN values get only the length checks above.
      switch (simpleDataType) {
        case ID:
        case AN:
          return null;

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
          try {
            // The parsed number is discarded; only whether parsing succeeds matters, and a leading
            // '+' or '-' is accepted.
            Integer.parseInt(data);
          } catch (NumberFormatException e) {
            ElementValueInvalid ce = new ElementValueInvalid(elementName, segmentName, 5673, 5673, 5673, null, data, simpleDataType.toString());
            ce.setDictionaryId(elementInSegment.getElementId());
            return ce;
          }
          break;

        case R:
          try {
            // Float.parseFloat accepts forms such as "1.5", "-2" and "1e3".
            Float.parseFloat(data);
          } catch (NumberFormatException e) {
            ElementValueInvalid ce = new ElementValueInvalid(elementName, segmentName, 5673, 5673, 5673, null, data, simpleDataType.toString());
            ce.setDictionaryId(elementInSegment.getElementId());
            return ce;
          }
          break;

        case TM:
          try {
            if (!isValidTime(data)) {
              ElementValueInvalid ce = new ElementValueInvalid(elementName, segmentName, 5675, 5675, 5675, null, data, simpleDataType.toString());
              ce.setDictionaryId(elementInSegment.getElementId());
              return ce;
            }
          } catch (NumberFormatException e) {
            ElementValueInvalid ce = new ElementValueInvalid(elementName, segmentName, 5675, 5675, 5675, null, data, simpleDataType.toString());
            ce.setDictionaryId(elementInSegment.getElementId());
            return ce;
          }
          break;

        case DT:
          // The format may be null, in which case one is chosen below from the value's length.
          String format = elementInSegment.getExpandedDataType().getFormat();
          try {
            // Non-digit values fail here and are reported as ElementValueInvalid before any date
            // pattern is tried.
            Integer.parseInt(data);
            if (format == null) {
              // An 8-character value gets yyyyMMdd and a 6-character one yyMMdd; other lengths
              // with no declared format skip the date check.
              if (data.length() == 8)
                format = "yyyyMMdd";
              else if (data.length() == 6)
                format = "yyMMdd";
            }
            if (format == null)
              break;

            DateFormat df = new SimpleDateFormat(format, Locale.ENGLISH);
            Date date = df.parse(data);
            // SimpleDateFormat is lenient by default, so a month of 13 parses by rolling into the
            // next year; formatting it back gives a different string, and the mismatch is
            // reported.
            String backAgain = df.format(date);

            if (!data.equals(backAgain)) {
              ElementValueFormat ce = new ElementValueFormat(elementName, segmentName,
                  5674, 5674, 5674, null, // in stand-alone operation, line and positions are bogus
                  data, simpleDataType.toString(), format);
              ce.setDictionaryId(elementInSegment.getElementId());
              return ce;
            }

          } catch (NumberFormatException e) {
            ElementValueInvalid ce = new ElementValueInvalid(elementName, segmentName, 5675, 5675, 5675, null, data, simpleDataType.toString());
            ce.setDictionaryId(elementInSegment.getElementId());
            return ce;
          } catch (ParseException e) {
            // Raised when the value cannot be matched to the pattern at all.
            ElementValueInvalid ce = new ElementValueFormat(elementName, segmentName, 5676, 5676, 5676, null, data, simpleDataType.toString(), format);
            ce.setDictionaryId(elementInSegment.getElementId());
            return ce;
          }
          break;

        default:
          // Any data type not listed above causes an unchecked exception for the caller rather
          // than an error object.
          throw new RuntimeException("Validation not supported for data type " + simpleDataType);
      }
    }
    return null;
  }

  /**
   * Accepts digit strings of even length from 2 to 8, read in pairs from the left as hours,
   * minutes, seconds, and a fourth pair that is not range-checked. For example, "1230" gives
   * minutes 30 (≤59) and hours 12 (≤23), so it is valid. "123060" fails because its seconds are
   * 60.
   */
  static boolean isValidTime(String data)
  {
    if (FixedLength.isPresent(data)) {
      if (data.length() <= 8 && data.length() >= 2 && data.length() % 2 == 0) {

        int asInt;
        try {
          asInt = Integer.parseInt(data);
        } catch (NumberFormatException e) {
          return false;
        }

        // With 8 digits, the last pair is dropped without being checked, leaving HHMMSS.
        if (data.length() == 8) {
          data = data.substring(0, 6);
          asInt /= 100;
        }

        // With 6 digits, the lowest pair is the seconds.
        if (data.length() == 6) {
          if (asInt % 100 > 59)
            return false;
          else
            asInt /= 100;
        }

        if (asInt % 100 > 59)
          return false;
        else
          asInt /= 100;

        // After the pairs below it are divided away, only the hour pair remains.
        if (asInt > 23)
          return false;

      } else {
        return false;
      }
    } else {
      return false;
    }
    return true;
  }

  /**
   * A nonzero minimum on the element's own expanded data type wins. Otherwise the model's element
   * with the same id supplies the minimum. The result is 0 when neither source gives one.
   */
  private int establishMinimumLength(AbstractElementInSegment elementInSegment)
  {
    int result = 0;

    ExpandedDataType instanceSpecificDataType = elementInSegment.getExpandedDataType();
    // the instance-specific data type takes precedence over the model's element
    if (instanceSpecificDataType != null) {
      result = instanceSpecificDataType.getMinimumLength();
    }

    if (result == 0 && ediModel != null) {
      String elementId = elementInSegment.getElementId();
      Element element = ediModel.getElement(elementId);

      if (element != null)
        result = element.getMinimumLength();
    }

    return result;
  }

  /**
   * Uses the same precedence as establishMinimumLength; a result of 0 leaves the caller with no
   * upper bound.
   */
  private int establishMaximumLength(AbstractElementInSegment elementInSegment)
  {
    int result = 0;

    ExpandedDataType instanceSpecificDataType = elementInSegment.getExpandedDataType();
    // the instance-specific data type takes precedence over the model's element
    if (instanceSpecificDataType != null) {
      result = instanceSpecificDataType.getMaximumLength();
    }

    if (result == 0 && ediModel != null) {
      String elementId = elementInSegment.getElementId();
      Element element = ediModel.getElement(elementId);

      if (element != null)
        result = element.getMaximumLength();
    }

    return result;
  }

}
