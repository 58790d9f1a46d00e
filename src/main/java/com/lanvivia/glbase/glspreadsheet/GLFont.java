/*
 * Adapts an Apache POI XSSFFont into a named font that a GLWorkbook keeps, built from XML
 * attributes, from a name, or by copying another font. Attribute changes from the XML constructor
 * and from cloning go through setAttribute, which parses a string into the typed setter.
 * getAttribute turns the state back into strings, and cloneFrom joins the two to copy one font
 * onto another. Typeface, size, weight, italic, strikeout and offset live only in the XSSFFont,
 * while charset, family, scheme, underline and color are also cached in fields so they can be read
 * back. The POI Font methods that take or return raw numeric codes for the cached values throw
 * UnsupportedOperationException.
 */
package com.lanvivia.glbase.glspreadsheet;

import com.lanvivia.glbase.glspreadsheet.IGLSpreadsheetEnums.EFontAttribute;
import com.lanvivia.glbase.glspreadsheet.IGLSpreadsheetEnums.ESpreadsheetExceptionType;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FontCharset;
import org.apache.poi.ss.usermodel.FontFamily;
import org.apache.poi.ss.usermodel.FontScheme;
import org.apache.poi.ss.usermodel.FontUnderline;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class GLFont implements Font {

    /**
     * Cached copies of family, charset and underline, also pushed into the XSSFFont; getAttribute
     * reads these rather than the XSSFFont, and each stays null until its setter runs, so
     * cloneFrom skips it.
     */
    private FontFamily              _family;
    private FontCharset             _fontCharSet;
    private FontUnderline           _fontUnderline;
    /**
     * The GLColor last set, kept so getAttribute can report it by name; null until a color is set.
     */
    private GLColor                 _glColor;
    /**
     * Name under which the workbook registers this font, separate from the typeface in FontName;
     * it is only assigned in setAttribute(Name), which also updates the workbook.
     */
    private String                  _name;
    private FontScheme              _scheme;
    private final GLWorkbook        _workbook;
    private final XSSFFont          _xssfFont;

    /**
     * Every other constructor chains here, so each GLFont owns one XSSFFont obtained from the
     * workbook before any attribute is applied.
     */
    private GLFont(final GLWorkbook workbook) {
        _workbook = workbook;
        _xssfFont = _workbook.createXSSFFont();
    }

    GLFont(final GLWorkbook workbook, final NamedNodeMap attributeNodeMap) throws GLSpreadsheetException {
        this(workbook);
        // CloneFrom is applied before the loop so every other attribute in the map overrides what
        // was copied, wherever CloneFrom sits in the attribute order.
        final Node cloneFromFontNameNode = attributeNodeMap.getNamedItem(EFontAttribute.CloneFrom.name());
        if (cloneFromFontNameNode != null) {
            setAttribute(EFontAttribute.CloneFrom, cloneFromFontNameNode.getNodeValue());
        }
        for (int attributeIndex = 0; attributeIndex < attributeNodeMap.getLength(); attributeIndex++) {
            final Attr attr = (Attr)attributeNodeMap.item(attributeIndex);
            final EFontAttribute fontAttribute = EFontAttribute.lookup(attr.getName());
            // An attribute name that lookup maps to Unknown aborts construction with
            // InvalidFontAttribute naming the attribute.
            if (fontAttribute == EFontAttribute.Unknown) {
                throw new GLSpreadsheetException(ESpreadsheetExceptionType.InvalidFontAttribute, attr.getName(),
                                                 "GLFont.GLFont");
            }
            // CloneFrom is skipped here because it was already applied above.
            if (fontAttribute != EFontAttribute.CloneFrom) {
                setAttribute(fontAttribute, attr.getValue());
            }
        }
    }

    GLFont(final GLWorkbook workbook, final String name) throws GLSpreadsheetException {
        this(workbook);
        // Setting the name through setAttribute rather than the field registers the new font with
        // the workbook via addFont.
        setAttribute(EFontAttribute.Name, name);
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // The plain clone is refused; clone(String) instead asks the workbook for a new font with
        // its own name and XSSFFont and copies attributes onto it.
        throw new CloneNotSupportedException("Use 'clone(name)' to clone fonts");
    }

    public GLFont clone(final String name) throws GLSpreadsheetException {
        final GLFont result = _workbook.createFont(name);
        result.cloneFrom(this);
        return result;
    }

    /**
     * Copies attributes as strings: each attribute flagged getUseWhenCloning is read from the
     * source with getAttribute and written with setAttribute, and null values such as an unset
     * family or color are skipped so this font keeps its own. For example a bold source yields
     * "Y", which BooleanUtils.toBoolean reads back as true.
     */
    public void cloneFrom(final GLFont cloneFromFont) throws GLSpreadsheetException {
        for (final EFontAttribute attribute : EFontAttribute.values()) {
            if (attribute.getUseWhenCloning()) {
                final String cloneValue = cloneFromFont.getAttribute(attribute);
                if (cloneValue != null) {
                    setAttribute(attribute, cloneValue);
                }
            }
        }
    }

    /**
     * Renders one attribute as the string setAttribute accepts: booleans as "Y" or "N", shorts in
     * decimal, enum settings by constant name and the color by its GLColor name. Returns null for
     * an unset enum or color and for any attribute without a case here, such as CloneFrom.
     */
    private String getAttribute(final EFontAttribute fontAttribute) {
        String result = null;
        switch (fontAttribute) {
        case Bold:
            result = getBold() ? "Y" : "N";
            break;
        case Boldweight:
            result = Short.toString(getBoldweight());
            break;
        case CharSet:
            result = getFontCharSet() == null ? null : getFontCharSet().name();
            break;
        case Color:
            result = getGLColor() == null ? null : getGLColor().getName();
            break;
        case Family:
            result = getFamily() == null ? null : getFamily().name();
            break;
        case FontName:
            result = getFontName();
            break;
        case Height:
            result = Short.toString(getFontHeight());
            break;
        case HeightInPoints:
            result = Short.toString(getFontHeightInPoints());
            break;
        case Italic:
            result = getItalic() ? "Y" : "N";
            break;
        case Name:
            result = _name;
            break;
        case Scheme:
            result = getScheme() == null ? null : getScheme().name();
            break;
        case Strikeout:
            result = getStrikeout() ? "Y" : "N";
            break;
        case TypeOffset:
            result = Short.toString(getTypeOffset());
            break;
        case Underline:
            result = getFontUnderline() == null ? null : getFontUnderline().name();
            break;
        default:
            break;
        }
        return result;
    }

    public boolean getBold() {
        return _xssfFont.getBold();
    }

    public FontFamily getFamily() {
        return _family;
    }

    public FontCharset getFontCharSet() {
        return _fontCharSet;
    }

    public FontUnderline getFontUnderline() {
        return _fontUnderline;
    }

    public GLColor getGLColor() {
        return _glColor;
    }

    public String getName() {
        return _name;
    }

    public FontScheme getScheme() {
        return _scheme;
    }

    public XSSFFont getXSSFFont() {
        return _xssfFont;
    }

    /**
     * Parses a string and applies it through the matching setter, returning this for chaining.
     * Booleans go through BooleanUtils.toBoolean and numbers through
     * GLSpreadsheetUtil.stringToShort. Any failure that is not already a GLSpreadsheetException is
     * rethrown as FontAttributeValueError.
     */
    public GLFont setAttribute(final EFontAttribute fontAttribute, final String value) throws GLSpreadsheetException {
        try {
            switch (fontAttribute) {
            case Bold:
                setBold(BooleanUtils.toBoolean(value));
                break;
            case Boldweight:
                setBoldweight(GLSpreadsheetUtil.stringToShort(value, 0));
                break;
            case CharSet:
                // Upper-casing makes the match case-insensitive, so "ansi" finds ANSI; an
                // unmatched name throws IllegalArgumentException and a null value a
                // NullPointerException, both wrapped in the catch below.
                setFontCharSet(FontCharset.valueOf(value.toUpperCase()));
                break;
            case CloneFrom: {
                // Copies the named font's cloneable attributes the same way cloneFrom does,
                // skipping null values.
                final GLFont cloneFromFont = _workbook.getFont(value);
                for (final EFontAttribute attribute : EFontAttribute.values()) {
                    if (attribute.getUseWhenCloning()) {
                        final String cloneValue = cloneFromFont.getAttribute(attribute);
                        if (cloneValue != null) {
                            setAttribute(attribute, cloneValue);
                        }
                    }
                }
            }
            break;
            case Color: {
                final GLColor color = _workbook.getColor(value);
                // An unknown color name throws UnknownColor, which the catch rethrows unchanged.
                if (color == null) {
                    throw new GLSpreadsheetException(ESpreadsheetExceptionType.UnknownColor, value,
                                                     "GLFont.setAttribute");
                }
                setColor(color);
            }
            break;
            case Family:
                setFamily(FontFamily.valueOf(value.toUpperCase()));
                break;
            case FontName:
                setFontName(value);
                break;
            case Height:
                setFontHeight(GLSpreadsheetUtil.stringToShort(value, 0));
                break;
            case HeightInPoints:
                setFontHeightInPoints(GLSpreadsheetUtil.stringToShort(value, 0));
                break;
            case Italic:
                setItalic(BooleanUtils.toBoolean(value));
                break;
            case Name:
                // The font is removed from the workbook before the name changes and added back
                // after, so each workbook call sees the name the font has at that moment.
                _workbook.removeFont(this);
                _name = value;
                _workbook.addFont(this);
                break;
            case Scheme:
                setScheme(FontScheme.valueOf(value.toUpperCase()));
                break;
            case Strikeout:
                setStrikeout(BooleanUtils.toBoolean(value));
                break;
            case TypeOffset:
                setTypeOffset(GLSpreadsheetUtil.stringToShort(value, 0));
                break;
            case Underline:
                setFontUnderline(FontUnderline.valueOf(value.toUpperCase()));
                break;
            default:
                break;
            }
            return this;
        } catch (final Exception e) {
            final GLSpreadsheetException se;
            // GLSpreadsheetExceptions such as UnknownColor pass through as they are; anything else
            // is wrapped.
            if (e instanceof GLSpreadsheetException) {
                se = (GLSpreadsheetException)e;
            } else {
                // Builds the detail text, e.g. Family with value "foo" gives "Family value:foo ("
                // plus the exception message and ")", or just "Family value:foo" when the
                // exception has no message.
                final String additionalInfo =
                        new StringBuilder(fontAttribute.name()).append(" value:").append(value)
                                                               .append(e.getMessage() == null ? "" :
                                                                               new StringBuilder(" (").append(e.getMessage())
                                                                                                      .append(")")
                                                                                                      .toString())
                                                               .toString();
                se = new GLSpreadsheetException(ESpreadsheetExceptionType.FontAttributeValueError, additionalInfo,
                                                "GLFont.setAttribute");
            }
            throw se;
        }
    }

    public GLFont setBold(final boolean bold) {
        _xssfFont.setBold(bold);
        return this;
    }

    /**
     * Like setFontCharSet, setFontUnderline and setScheme, stores the value in its cached field
     * for getAttribute and also forwards it to the XSSFFont.
     */
    public GLFont setFamily(final FontFamily family) {
        _family = family;
        _xssfFont.setFamily(family);
        return this;
    }

    public GLFont setFontCharSet(final FontCharset fontCharSet) {
        _fontCharSet = fontCharSet;
        _xssfFont.setCharSet(_fontCharSet);
        return this;
    }

    public GLFont setFontUnderline(final FontUnderline fontUnderline) {
        _fontUnderline = fontUnderline;
        _xssfFont.setUnderline(_fontUnderline);
        return this;
    }

    /**
     * The GLColor itself is handed to the XSSFFont, and the field keeps it so getGLColor and
     * getAttribute can return it.
     */
    public GLFont setColor(final GLColor color) {
        _glColor = color;
        _xssfFont.setColor(color);
        return this;
    }

    /**
     * Resolves a color by its workbook name; an unknown name throws UnknownColor and leaves the
     * current color as it was.
     */
    public GLFont setColor(final String colorName) throws GLSpreadsheetException {
        final GLColor color = _workbook.getColor(colorName);
        if (color == null) {
            throw new GLSpreadsheetException(ESpreadsheetExceptionType.UnknownColor, colorName, "GLFont.setColor");
        }
        setColor(color);
        return this;
    }

    public GLFont setScheme(final FontScheme scheme) {
        _scheme = scheme;
        _xssfFont.setScheme(scheme);
        return this;
    }

    @Override
    public String toString() {
        // Produces text like "Header (Font:Calibri Size:11 Bold:Y Italic:N)", starting with "null"
        // when the font has no name.
        return new StringBuilder(String.valueOf(_name)).append(" (Font:").append(getAttribute(EFontAttribute.FontName)).append(" Size:")
                                       .append(getAttribute(EFontAttribute.HeightInPoints)).append(" Bold:")
                                       .append(getAttribute(EFontAttribute.Bold)).append(" Italic:")
                                       .append(getAttribute(EFontAttribute.Italic)).append(")").toString();
    }

    // @formatter:off
    @Override public short   getBoldweight()        { return _xssfFont.getBoldweight(); }
    /**
     * Numeric charset, color and underline reads are refused because these values are held as
     * FontCharset, GLColor and FontUnderline; callers use the typed getters.
     */
    @Override public int     getCharSet()           { throw new UnsupportedOperationException("Use 'getFontCharSet()'"); }
    @Override public short   getColor()             { throw new UnsupportedOperationException("Use 'getGLColor()'"); }
    @Override public short   getFontHeight()        { return _xssfFont.getFontHeight(); }
    @Override public short   getFontHeightInPoints(){ return _xssfFont.getFontHeightInPoints(); }
    @Override public String  getFontName()          { return _xssfFont.getFontName(); }
    @Override public short   getIndex()             { return _xssfFont.getIndex(); }
    @Override public boolean getItalic()            { return _xssfFont.getItalic(); }
    @Override public boolean getStrikeout()         { return _xssfFont.getStrikeout(); }
    @Override public short   getTypeOffset()        { return _xssfFont.getTypeOffset(); }
    @Override public byte    getUnderline()         { throw new UnsupportedOperationException("Use 'getFontUnderline()'"); }

    @Override public void    setBoldweight(final short arg)         { _xssfFont.setBoldweight(arg); }
    /**
     * Refusing raw numeric setters keeps the cached typed fields in step with the XSSFFont, which
     * such a setter would bypass.
     */
    @Override public void    setCharSet(final byte arg)             { throw new UnsupportedOperationException("Use 'setFontCharSet(FontCharset)'"); }
    @Override public void    setCharSet(final int arg)              { throw new UnsupportedOperationException("Use 'setFontCharSet(FontCharset)'"); }
    @Override public void    setColor(final short arg)              { throw new UnsupportedOperationException("Use 'setGLColor(GLColor)'"); }
    /**
     * setFontHeight takes twentieths of a point and setFontHeightInPoints whole points, so 220 and
     * 11 give the same size.
     */
    @Override public void    setFontHeight(final short arg)         { _xssfFont.setFontHeight(arg); }
    @Override public void    setFontHeightInPoints(final short arg) { _xssfFont.setFontHeightInPoints(arg); }
    @Override public void    setFontName(final String arg)          { _xssfFont.setFontName(arg); }
    @Override public void    setItalic(final boolean arg)           { _xssfFont.setItalic(arg); }
    @Override public void    setStrikeout(final boolean arg)        { _xssfFont.setStrikeout(arg); }
    @Override public void    setTypeOffset(final short arg)         { _xssfFont.setTypeOffset(arg); }
    @Override public void    setUnderline(final byte arg)           { throw new UnsupportedOperationException("Use 'setFontUnderline(FontUnderline)'"); }
    // @formatter:on

}
