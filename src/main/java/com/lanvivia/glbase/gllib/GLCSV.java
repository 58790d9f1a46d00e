package com.lanvivia.glbase.gllib;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This class builds and splits lines of comma separated values. A value may be
 * enclosed in single (') or double (") quotes; inside the quotes the quote
 * character is written twice to stand for itself, and commas are part of the
 * value.
 * </p>
 */
public final class GLCSV {
    /**
     * <p>
     * The errors that GLCSV.extract() reports in a GLCSVException.
     * </p>
     */
    public enum EGLCSVException {
        /** A quoted value is not closed before the end of the line. */
        MissingClosingQuote,
        /** Something other than a comma follows the closing quote of a value. */
        TextAfterClosingQuote
    }

    private GLCSV() {
        // - static methods only
    }

    /**
     * <p>
     * Append one value to a line of comma separated values. The value is
     * enclosed in the delimiter (and each delimiter inside it doubled) when it
     * holds the separator, the delimiter, a line break, or starts with a quote.
     * A null value appends nothing.
     * </p>
     * 
     * @param result
     *            The builder the value is appended to.
     * @param value
     *            The value.
     * @param separator
     *            The character that separates the values.
     * @param delimiter
     *            The character that encloses a value when needed.
     * @return The builder.
     */
    public static StringBuilder appendCSVValue(final StringBuilder result, final Object value, final char separator,
            final char delimiter) {
        if (value != null) {
            // BigDecimal uses toPlainString, so a value such as 1E+3 is written as 1000, not in
            // exponent form.
            final String valueString = value instanceof BigDecimal ? ((BigDecimal)value).toPlainString()
                    : value.toString();
            // A value starting with either quote character is enclosed even when the delimiter is
            // the other one, because extract() takes a leading ' or " as an opening quote.
            if ((valueString.indexOf(separator) >= 0) || (valueString.indexOf(delimiter) >= 0)
                    || (valueString.indexOf('\n') >= 0) || (valueString.indexOf('\r') >= 0)
                    || valueString.startsWith("'") || valueString.startsWith("\"")) {
                final String delimiterString = String.valueOf(delimiter);
                // With '"' as delimiter the value ab"c is written as "ab""c".
                result.append(delimiter).append(valueString.replace(delimiterString, delimiterString + delimiterString))
                        .append(delimiter);
            } else {
                result.append(valueString);
            }
        }
        return result;
    }

    /**
     * <p>
     * Build a line of comma separated values, with values enclosed in double
     * quotes when needed (see appendCSVValue).
     * </p>
     * 
     * @param sb
     *            The builder the line is appended to; null for a new one.
     * @param values
     *            The values.
     * @return The builder.
     */
    public static StringBuilder buildCSV(final StringBuilder sb, final Iterable<?> values) {
        return buildCSV(sb, values, ',', '"');
    }

    /**
     * <p>
     * Build a line of values split by the separator, with values enclosed in the
     * delimiter when needed (see appendCSVValue).
     * </p>
     * 
     * @param sb
     *            The builder the line is appended to; null for a new one.
     * @param values
     *            The values.
     * @param separator
     *            The character that separates the values.
     * @param delimiter
     *            The character that encloses a value when needed.
     * @return The builder.
     */
    public static StringBuilder buildCSV(final StringBuilder sb, final Iterable<?> values, final char separator,
            final char delimiter) {
        // Nothing is written before the first value, and an empty iterable leaves the builder
        // unchanged.
        final StringBuilder result = sb == null ? new StringBuilder(100) : sb;
        boolean firstTime = true;
        for (final Object value : values) {
            if (!firstTime) {
                result.append(separator);
            }
            // A null value still gets its separator, so [1, null, 3] gives "1,,3".
            appendCSVValue(result, value, separator, delimiter);
            firstTime = false;
        }
        return result;
    }

    /**
     * <p>
     * Split a line of comma separated values. Empty values are kept, so "1,,3"
     * gives "1", "" and "3". Blanks around a quoted value are dropped; an
     * unquoted value is returned as it stands.
     * </p>
     * 
     * @param csv
     *            The line to split.
     * @return The values.
     * @throws GLCSVException
     *             If a quote is not closed, or text follows a closing quote.
     */
    public static List<String> extract(final String csv) throws GLCSVException {
        // extract() always splits on a comma; an empty line gives one empty value.
        final List<String> result = new ArrayList<>();
        final int length = csv.length();
        int index = 0;
        while (true) {
            int valueStart = index;
            while ((valueStart < length) && (csv.charAt(valueStart) == ' ')) {
                valueStart++;
            }
            // The end of the line counts as a comma, so "1," gives "1" and "" as its last value.
            final char quote = valueStart < length ? csv.charAt(valueStart) : ',';
            if ((quote == '\'') || (quote == '"')) {
                final StringBuilder value = new StringBuilder();
                index = valueStart + 1;
                while (true) {
                    if (index >= length) {
                        throw new GLCSVException(EGLCSVException.MissingClosingQuote, csv);
                    }
                    final char c = csv.charAt(index++);
                    if (c != quote) {
                        value.append(c);
                    } else if ((index < length) && (csv.charAt(index) == quote)) {
                        // - a doubled quote stands for one quote
                        value.append(quote);
                        index++;
                    } else {
                        break;
                    }
                }
                while ((index < length) && (csv.charAt(index) == ' ')) {
                    index++;
                }
                // Only blanks may come between a closing quote and the next comma.
                if ((index < length) && (csv.charAt(index) != ',')) {
                    throw new GLCSVException(EGLCSVException.TextAfterClosingQuote, csv);
                }
                result.add(value.toString());
            } else {
                // An unquoted value runs from index, its leading blanks included, to the next
                // comma; quotes inside it are kept as they are.
                final int valueEnd = csv.indexOf(',', index);
                final int fieldStart = index;
                index = valueEnd < 0 ? length : valueEnd;
                result.add(csv.substring(fieldStart, index));
            }
            if (index >= length) {
                return result;
            }
            // - skip the comma
            index++;
        }
    }
}
