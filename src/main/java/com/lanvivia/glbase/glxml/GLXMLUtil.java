/*
 * Builds XML text fragments: it escapes attribute and element values, renders name='value'
 * attribute pairs and <tag>value</tag> elements, and checks or trims attribute names. Every
 * formatAttribute overload funnels into one of two CharSequence forms: one returns a String, the
 * other writes to an Appendable and wraps any failure in GLXMLException. Numeric and boolean
 * overloads first turn the value into text (plain decimal, Double.toString, Long.toString, or
 * Y/N), and enum overloads use the enum's toString as the attribute name. With omitIfBlankOrZero
 * set, which is the default when the flag is absent, zero, false and empty values produce nothing.
 */
package com.lanvivia.glbase.glxml;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

import com.lanvivia.glbase.glxml.IGLXMLEnums.EGLXMLEscapeSequence;
import com.lanvivia.glbase.glxml.IGLXMLEnums.EGLXMLException;

public final class GLXMLUtil {
  /**
   * Escapes only &, ' and <; a double quote or > passes through unchanged, and formatAttribute
   * wraps the result in single quotes.
   */
  public static CharSequence escapeAttributeValue(final CharSequence source) {
    return escapeValue(source, true);
  }

  /**
   * Escapes all five of &, ', <, > and the double quote, each as its named entity, so a>b becomes
   * a&gt;b.
   */
  public static CharSequence escapeElementValue(final CharSequence source) {
    return escapeValue(source, false);
  }

  /**
   * Returns the very object passed in when nothing needs escaping, and an empty string for null. A
   * StringBuilder source is edited in place and returned, so the caller's builder changes. Any
   * other source is copied into a new builder on the first hit and returned as a String.
   */
  private static CharSequence escapeValue(final CharSequence source, final boolean attributeValue) {
    CharSequence result = source;
    if (result != null) {
      boolean changed = false;
      // result.length() is read again on each pass because every replacement makes the text
      // longer.
      for (int i = 0; i < result.length(); i++) {
        EGLXMLEscapeSequence escapeSequence = null;
        if (attributeValue) {
          switch (result.charAt(i)) {
          case '&':
            escapeSequence = EGLXMLEscapeSequence.Ampersand;
            break;

          case '\'':
            escapeSequence = EGLXMLEscapeSequence.Apostrophe;
            break;

          case '<':
            escapeSequence = EGLXMLEscapeSequence.LessThan;
            break;

          default:
          }
        }
        else {
          switch (result.charAt(i)) {
          case '"':
            escapeSequence = EGLXMLEscapeSequence.Quote;
            break;

          case '&':
            escapeSequence = EGLXMLEscapeSequence.Ampersand;
            break;

          case '\'':
            escapeSequence = EGLXMLEscapeSequence.Apostrophe;
            break;

          case '<':
            escapeSequence = EGLXMLEscapeSequence.LessThan;
            break;

          case '>':
            escapeSequence = EGLXMLEscapeSequence.GreaterThan;
            break;

          default:
          }
        }
        // The copy is made only on the first character that needs escaping, so input without
        // special characters costs no allocation. For a<b the '<' at index 1 becomes &lt;, giving
        // a&lt;b. i then jumps by 2+1 to the ';' at index 4, and the loop's i++ resumes at 'b', so
        // the inserted '&' is never escaped again.
        if (escapeSequence != null) {
          if (!changed) {
            changed = true;
            if (!(result instanceof StringBuilder)) {
              result = new StringBuilder(source);
            }
          }
          ((StringBuilder)result).replace(i, i + 1, new StringBuilder("&")
              .append(escapeSequence.getEscapeString()).append(";").toString());
          // skip past the inserted "&...;" sequence
          i += escapeSequence.getEscapeString().length() + 1;
        }
      }
      // Only a changed source that is not a StringBuilder is turned back into a String; an
      // unchanged one is returned as it is.
      if (changed && !(source instanceof StringBuilder)) {
        result = result.toString();
      }
    }
    else {
      // Null becomes an empty string, so a null value yields name='' or <tag></tag> rather than
      // failing.
      result = "";
    }
    return result;
  }

  /**
   * Overloads without the flag pass true, so zero is omitted by default.
   */
  public static String formatAttribute(
      final IGLXMLAttributeEnum attributeEnum, final BigDecimal value) {
    return formatAttribute(attributeEnum.toString(), value, true);
  }

  public static String formatAttribute(final String attributeName, final BigDecimal value) {
    return formatAttribute(attributeName, value, true);
  }

  public static String formatAttribute(
      final IGLXMLAttributeEnum attributeEnum,
      final BigDecimal value,
      final boolean omitIfBlankOrZero) {
    return formatAttribute(attributeEnum.toString(), value, omitIfBlankOrZero);
  }

  /**
   * compareTo ignores scale, so 0, 0.0 and 0.00 all count as zero and are dropped. toPlainString
   * avoids exponent form, so 1E+3 is written as 1000.
   */
  public static String formatAttribute(
      final String attributeName,
      final BigDecimal value,
      final boolean omitIfBlankOrZero) {
    String result;
    if (omitIfBlankOrZero && value.compareTo(BigDecimal.ZERO) == 0) {
      result = "";
    }
    else {
      result = formatAttribute(attributeName, value.toPlainString(), omitIfBlankOrZero);
    }
    return result;
  }

  public static void formatAttribute(
      final Appendable appendable,
      final IGLXMLAttributeEnum attributeEnum,
      final BigDecimal value) throws GLXMLException {
    formatAttribute(appendable, attributeEnum.toString(), value, true);
  }

  public static void formatAttribute(
      final Appendable appendable,
      final String attributeName,
      final BigDecimal value) throws GLXMLException {
    formatAttribute(appendable, attributeName, value, true);
  }

  public static void formatAttribute(
      final Appendable appendable,
      final IGLXMLAttributeEnum attributeEnum,
      final BigDecimal value,
      final boolean omitIfBlankOrZero) throws GLXMLException {
    formatAttribute(appendable, attributeEnum.toString(), value, omitIfBlankOrZero);
  }

  /**
   * Mirrors the String form above, but writes nothing at all when the value is omitted.
   */
  public static void formatAttribute(
      final Appendable appendable,
      final String attributeName,
      final BigDecimal value,
      final boolean omitIfBlankOrZero) throws GLXMLException {
    if (!omitIfBlankOrZero || value.compareTo(BigDecimal.ZERO) != 0) {
      formatAttribute(appendable, attributeName, value.toPlainString(), omitIfBlankOrZero);
    }
  }

  public static String formatAttribute(
      final IGLXMLAttributeEnum attributeEnum, final boolean value) {
    return formatAttribute(attributeEnum.toString(), value, true);
  }

  public static String formatAttribute(final String attributeName, final boolean value) {
    return formatAttribute(attributeName, value, true);
  }

  public static String formatAttribute(
      final IGLXMLAttributeEnum attributeEnum,
      final boolean value,
      final boolean omitIfBlankOrZero) {
    return formatAttribute(attributeEnum.toString(), value, omitIfBlankOrZero);
  }

  /**
   * true is written as Y and false as N; with the flag set, false yields an empty string, so only
   * Y ever appears.
   */
  public static String formatAttribute(
      final String attributeName, final boolean value, final boolean omitIfBlankOrZero) {
    String result;
    if (omitIfBlankOrZero && !value) {
      result = "";
    }
    else {
      result = formatAttribute(attributeName, value ? "Y" : "N", omitIfBlankOrZero);
    }
    return result;
  }

  public static void formatAttribute(
      final Appendable appendable, final IGLXMLAttributeEnum attributeEnum, final boolean value)
          throws GLXMLException {
    formatAttribute(appendable, attributeEnum.toString(), value, true);
  }

  public static void formatAttribute(
      final Appendable appendable, final String attributeName, final boolean value)
          throws GLXMLException {
    formatAttribute(appendable, attributeName, value, true);
  }

  public static void formatAttribute(
      final Appendable appendable,
      final IGLXMLAttributeEnum attributeEnum,
      final boolean value,
      final boolean omitIfBlankOrZero) throws GLXMLException {
    formatAttribute(appendable, attributeEnum.toString(), value, omitIfBlankOrZero);
  }

  public static void formatAttribute(
      final Appendable appendable,
      final String attributeName,
      final boolean value,
      final boolean omitIfBlankOrZero) throws GLXMLException {
    if (!omitIfBlankOrZero || value) {
      formatAttribute(appendable, attributeName, value ? "Y" : "N", omitIfBlankOrZero);
    }
  }

  public static String formatAttribute(
      final IGLXMLAttributeEnum attributeEnum, final CharSequence value) {
    return formatAttribute(attributeEnum.toString(), value, true);
  }

  public static String formatAttribute(final String attributeName, final CharSequence value) {
    return formatAttribute(attributeName, value, true);
  }

  public static String formatAttribute(
      final IGLXMLAttributeEnum attributeEnum,
      final CharSequence value,
      final boolean omitIfBlankOrZero) {
    return formatAttribute(attributeEnum.toString(), value, omitIfBlankOrZero);
  }

  /**
   * Only a zero-length value is omitted here, so whitespace such as a single space is still
   * written, unlike the Appendable form, which omits blank values. For example, name Id with value
   * a'b gives " Id='a&apos;b'", with a leading space so the fragment can follow a tag name
   * directly.
   */
  public static String formatAttribute(
      final String attributeName, final CharSequence value, final boolean omitIfBlankOrZero) {
    String result;
    if (omitIfBlankOrZero && value.length() == 0) {
      result = "";
    }
    else {
      result = new StringBuilder(" ").append(attributeName).append("='")
          .append(escapeAttributeValue(value)).append("'").toString();
    }
    return result;
  }

  public static void formatAttribute(
      final Appendable appendable,
      final IGLXMLAttributeEnum attributeEnum,
      final CharSequence value) throws GLXMLException {
    formatAttribute(appendable, attributeEnum.toString(), value, true);
  }

  public static void formatAttribute(
      final Appendable appendable,
      final IGLXMLAttributeEnum attributeEnum,
      final CharSequence value,
      final boolean omitIfBlankOrZero) throws GLXMLException {
    formatAttribute(appendable, attributeEnum.toString(), value, omitIfBlankOrZero);
  }

  public static void formatAttribute(
      final Appendable appendable,
      final String attributeName,
      final CharSequence value) throws GLXMLException {
    formatAttribute(appendable, attributeName, value, true);
  }

  public static void formatAttribute(
      final Appendable appendable,
      final String attributeName,
      final CharSequence value,
      final boolean omitIfBlankOrZero) throws GLXMLException {
    // Nothing is written when the appendable is null, or when the flag is set and the value is
    // null, empty or whitespace only. Any exception from the appendable, such as an IOException,
    // is rethrown as GLXMLException with ErrorFormattingAttribute.
    if ((!omitIfBlankOrZero || !StringUtils.isBlank(value)) && appendable != null) {
      try {
        appendable.append(" ").append(attributeName).append("='");
        appendable.append(escapeAttributeValue(value)).append("'");
      }
      catch (final Exception e) {
        throw new GLXMLException(EGLXMLException.ErrorFormattingAttribute, e);
      }
    }
  }

  public static String formatAttribute(
      final IGLXMLAttributeEnum attributeEnum, final double value) {
    return formatAttribute(attributeEnum.toString(), value, true);
  }

  public static String formatAttribute(final String attributeName, final double value) {
    return formatAttribute(attributeName, value, true);
  }

  public static String formatAttribute(
      final IGLXMLAttributeEnum attributeEnum,
      final double value,
      final boolean omitIfBlankOrZero) {
    return formatAttribute(attributeEnum.toString(), value, omitIfBlankOrZero);
  }

  /**
   * Double.toString decides the text, so 2.5 stays 2.5 but ten million appears as 1.0E7. -0.0
   * compares equal to 0 and is omitted like zero, while NaN is not equal to zero and is written as
   * NaN.
   */
  public static String formatAttribute(
      final String attributeName, final double value, final boolean omitIfBlankOrZero) {
    String result;
    if (omitIfBlankOrZero && value == 0) {
      result = "";
    }
    else {
      result = formatAttribute(attributeName, Double.toString(value), omitIfBlankOrZero);
    }
    return result;
  }

  public static void formatAttribute(
      final Appendable appendable,
      final IGLXMLAttributeEnum attributeEnum,
      final double value) throws GLXMLException {
    formatAttribute(appendable, attributeEnum.toString(), value, true);
  }

  public static void formatAttribute(
      final Appendable appendable,
      final String attributeName,
      final double value) throws GLXMLException {
    formatAttribute(appendable, attributeName, value, true);
  }

  public static void formatAttribute(
      final Appendable appendable,
      final IGLXMLAttributeEnum attributeEnum,
      final double value,
      final boolean omitIfBlankOrZero) throws GLXMLException {
    formatAttribute(appendable, attributeEnum.toString(), value, omitIfBlankOrZero);
  }

  public static void formatAttribute(
      final Appendable appendable,
      final String attributeName,
      final double value,
      final boolean omitIfBlankOrZero) throws GLXMLException {
    if (!omitIfBlankOrZero || value != 0) {
      formatAttribute(appendable, attributeName, Double.toString(value), omitIfBlankOrZero);
    }
  }

  public static String formatAttribute(final IGLXMLAttributeEnum attributeEnum, final long value) {
    return formatAttribute(attributeEnum.toString(), value, true);
  }

  public static String formatAttribute(final String attributeName, final long value) {
    return formatAttribute(attributeName, value, true);
  }

  public static String formatAttribute(
      final IGLXMLAttributeEnum attributeEnum,
      final long value,
      final boolean omitIfBlankOrZero) {
    return formatAttribute(attributeEnum.toString(), value, omitIfBlankOrZero);
  }

  /**
   * Long.toString gives plain digits with a leading minus for negatives, such as -42.
   */
  public static String formatAttribute(
      final String attributeName, final long value, final boolean omitIfBlankOrZero) {
    String result;
    if (omitIfBlankOrZero && value == 0) {
      result = "";
    }
    else {
      result = formatAttribute(attributeName, Long.toString(value), omitIfBlankOrZero);
    }
    return result;
  }

  public static void formatAttribute(
      final Appendable appendable,
      final IGLXMLAttributeEnum attributeEnum,
      final long value) throws GLXMLException {
    formatAttribute(appendable, attributeEnum.toString(), value, true);
  }

  public static void formatAttribute(
      final Appendable appendable,
      final String attributeName,
      final long value) throws GLXMLException {
    formatAttribute(appendable, attributeName, value, true);
  }

  public static void formatAttribute(
      final Appendable appendable,
      final IGLXMLAttributeEnum attributeEnum,
      final long value,
      final boolean omitIfBlankOrZero) throws GLXMLException {
    formatAttribute(appendable, attributeEnum.toString(), value, omitIfBlankOrZero);
  }

  public static void formatAttribute(
      final Appendable appendable,
      final String attributeName,
      final long value,
      final boolean omitIfBlankOrZero) throws GLXMLException {
    if (!omitIfBlankOrZero || value != 0) {
      formatAttribute(appendable, attributeName, Long.toString(value), omitIfBlankOrZero);
    }
  }

  /**
   * The tag is inserted as given, without escaping or checking; only CharSequence values are
   * escaped. true gives <Flag>Y</Flag>.
   */
  public static String formatElement(final String elementTag, final boolean value) {
    return new StringBuilder("<").append(elementTag).append(">").append(value ? "Y" : "N")
        .append("</").append(elementTag).append(">").toString();
  }

  /**
   * Writes the same text as the String form, piece by piece. A null appendable writes nothing, and
   * any append failure becomes GLXMLException with ErrorFormattingElement.
   */
  public static void formatElement(
      final Appendable appendable, final String elementTag, final boolean value)
          throws GLXMLException {
    if (appendable != null) {
      try {
        appendable.append("<").append(elementTag).append(">");
        appendable.append(value ? "Y" : "N");
        appendable.append("</").append(elementTag).append(">");
      }
      catch (final Exception e) {
        throw new GLXMLException(EGLXMLException.ErrorFormattingElement, e);
      }
    }
  }

  public static String formatElement(final String elementTag, final long value) {
    return new StringBuilder("<").append(elementTag).append(">").append(value).append("</")
        .append(elementTag).append(">").toString();
  }

  public static void formatElement(
      final Appendable appendable, final String elementTag, final long value)
          throws GLXMLException {
    if (appendable != null) {
      try {
        appendable.append("<").append(elementTag).append(">");
        appendable.append(Long.toString(value));
        appendable.append("</").append(elementTag).append(">");
      }
      catch (final Exception e) {
        throw new GLXMLException(EGLXMLException.ErrorFormattingElement, e);
      }
    }
  }

  /**
   * Uses element escaping, so all five special characters are replaced: tag Note with value x<y
   * gives <Note>x&lt;y</Note>.
   */
  public static String formatElement(final String elementTag, final CharSequence value) {
    return new StringBuilder("<").append(elementTag).append(">")
        .append(escapeElementValue(value)).append("</").append(elementTag).append(">").toString();
  }

  public static void formatElement(
      final Appendable appendable, final String elementTag, final CharSequence value)
          throws GLXMLException {
    if (appendable != null) {
      try {
        appendable.append("<").append(elementTag).append(">");
        appendable.append(escapeElementValue(value));
        appendable.append("</").append(elementTag).append(">");
      }
      catch (final Exception e) {
        throw new GLXMLException(EGLXMLException.ErrorFormattingElement, e);
      }
    }
  }

  /**
   * Underscore trimming is turned on only for enums that implement
   * IGLXMLAttributeEnumWithDefaultAndUnderscores.
   */
  public static String getAdjustedAttributeName(final IGLXMLAttributeEnum attributeEnum) {
    return getAdjustedAttributeName(
        attributeEnum, attributeEnum instanceof IGLXMLAttributeEnumWithDefaultAndUnderscores);
  }

  public static String getAdjustedAttributeName(
      final IGLXMLAttributeEnum attributeEnum, final boolean alwaysRemoveUnderscores) {
    return getAdjustedAttributeName(attributeEnum.toString(), alwaysRemoveUnderscores);
  }

  /**
   * Keeps the text after the last underscore, so a_b_c gives c. A name with no underscore, or one
   * ending in an underscore such as Name_ or _, is returned unchanged, so a non-empty name never
   * yields an empty result.
   */
  public static String getAdjustedAttributeName(
      final CharSequence attributeName, final boolean alwaysRemoveUnderscores) {
    String result = attributeName.toString();
    if (alwaysRemoveUnderscores) {
      final int underscoreIndex = result.lastIndexOf('_');
      if (underscoreIndex >= 0 && underscoreIndex < (result.length() - 1)) {
        result = result.substring(underscoreIndex + 1);
      }
    }
    return result;
  }

  /**
   * Requires an ASCII letter first, then only ASCII letters, digits, underscore, hyphen or colon.
   * Null, empty and whitespace-only names fail, and so does a leading space. For example, xml:lang
   * and item-2 pass, while 2item and na me fail.
   */
  public static boolean isAValidAttributeName(final CharSequence attributeName) {
    boolean result = !StringUtils.isBlank(attributeName);
    if (result) {
      char ch = attributeName.charAt(0);
      result = (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z');
      // The loop stops at the first bad character because result is part of its condition.
      for (int chIndex = 1; result && chIndex < attributeName.length(); chIndex++) {
        ch = attributeName.charAt(chIndex);
        result = (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z');
        result = result || (ch >= '0' && ch <= '9') || ch == '_' || ch == '-' || ch == ':';
      }
    }
    return result;
  }

  /**
   * Being private, the constructor keeps the class to static helpers only, so it cannot be
   * instantiated.
   */
  private GLXMLUtil() {
    // Turns off the default, public, constructor
  }
}
