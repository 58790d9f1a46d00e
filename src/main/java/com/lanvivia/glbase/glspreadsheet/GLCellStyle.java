/*
 * Wraps an Apache POI XSSF cell style, obtained from the owning GLWorkbook, and exposes it both as
 * a POI CellStyle and as a set of named attributes given as text, such as the attributes of an XML
 * element. setAttribute is the hub: it parses each ECellStyleAttribute value and resolves colors,
 * fonts and other styles by name through the workbook. getAttribute turns each attribute back into
 * text that setAttribute accepts, so cloneFrom can copy one style onto another. Colors and the
 * font are kept as GL objects next to the XSSF style, so the interface's short-index color and
 * font accessors throw and callers use the GL getters and setters instead. Setting the Name
 * attribute removes the style from the workbook and adds it back.
 */
package com.lanvivia.glbase.glspreadsheet;

import com.lanvivia.glbase.glspreadsheet.IGLSpreadsheetEnums.ECellStyleAttribute;
import com.lanvivia.glbase.glspreadsheet.IGLSpreadsheetEnums.EFontAttribute;
import com.lanvivia.glbase.glspreadsheet.IGLSpreadsheetEnums.ESpreadsheetExceptionType;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Color;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class GLCellStyle implements CellStyle {
    /**
     * These five color fields and _font hold the objects last passed to the wrapped style, so
     * getAttribute can report their names; each stays null until its setter runs.
     */
    private GLColor _bottomBorderColor;
    private GLColor _fillBackgroundColor;
    private GLColor _fillForegroundColor;
    private GLFont _font;
    private GLColor _leftBorderColor;
    /**
     * Null until a Name attribute is applied, and changed only through setAttribute, which also
     * updates the workbook's registration.
     */
    private String _name;
    private GLColor _rightBorderColor;
    private GLColor _topBorderColor;
    private final GLWorkbook _workbook;
    /**
     * Every POI getter and setter that does not throw delegates to this object, and
     * getXSSFCellStyle hands it out for direct use.
     */
    private final XSSFCellStyle _xssfCellStyle;

    /**
     * Both package constructors chain through here, so the XSSF style exists before any attribute
     * is applied to it.
     */
    private GLCellStyle(GLWorkbook workbook) {
        _workbook = workbook;
        _xssfCellStyle = _workbook.createXSSFCellStyle();
    }

    /**
     * Builds a style from a DOM attribute map, for example CloneFrom="Base" Locked="N"
     * Font="Bold". CloneFrom is applied first, so every other attribute in the map overrides the
     * copied values whatever order the map lists them in.
     */
    GLCellStyle(GLWorkbook workbook, NamedNodeMap attributeNodeMap) throws GLSpreadsheetException {
        this(workbook);
        // The clone source is found by the name of EFontAttribute.CloneFrom, then applied as the
        // cell-style CloneFrom attribute.
        Node node = attributeNodeMap.getNamedItem(EFontAttribute.CloneFrom.name());
        if (node != null) {
            setAttribute(ECellStyleAttribute.CloneFrom, node.getNodeValue());
        }
        for (int attributeIndex = 0; attributeIndex < attributeNodeMap.getLength(); attributeIndex++) {
            Attr attr = (Attr) attributeNodeMap.item(attributeIndex);
            ECellStyleAttribute cellStyleAttribute = ECellStyleAttribute.lookup(attr.getName());
            // An unrecognized attribute name stops construction with InvalidCellStyleAttribute;
            // attributes read earlier in the loop have already been applied.
            if (cellStyleAttribute == ECellStyleAttribute.Unknown) {
                throw new GLSpreadsheetException(ESpreadsheetExceptionType.InvalidCellStyleAttribute,
                        attr.getName(), "GLCellStyle.GLCellStyle");
            }
            // CloneFrom is skipped here because it was applied above; applying it again would
            // overwrite attributes already set from the map.
            if (cellStyleAttribute != ECellStyleAttribute.CloneFrom) {
                setAttribute(cellStyleAttribute, attr.getValue());
            }
        }
    }

    /**
     * Applying Name through setAttribute registers the new style with the workbook under that
     * name.
     */
    GLCellStyle(GLWorkbook workbook, String name) throws GLSpreadsheetException {
        this(workbook);
        setAttribute(ECellStyleAttribute.Name, name);
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // The Object clone is blocked because a copy needs its own workbook registration and name,
        // which clone(String) supplies.
        throw new CloneNotSupportedException("Use 'clone(name)' to clone cell styles");
    }

    /**
     * The workbook creates and names the new style first; this style's attributes are then copied
     * onto it.
     */
    public GLCellStyle clone(String name) throws GLSpreadsheetException {
        GLCellStyle result = _workbook.createCellStyle(name);
        result.cloneFrom(this);
        return result;
    }

    /**
     * Copies every attribute flagged getUseWhenCloning that has a non-null text value on the
     * source, replaying it through setAttribute so the same parsing and workbook lookups apply.
     * For example, a source BorderTop of THIN comes back as "THIN" and is parsed again by
     * BorderStyle.valueOf. Attributes that are null on the source leave this style's value
     * unchanged, and any lookup or parse failure propagates.
     */
    public void cloneFrom(GLCellStyle cloneFromCellStyle) throws GLSpreadsheetException {
        for (ECellStyleAttribute attribute : ECellStyleAttribute.values()) {
            if (attribute.getUseWhenCloning()) {
                String cloneValue = cloneFromCellStyle.getAttribute(attribute);
                if (cloneValue != null) {
                    setAttribute(attribute, cloneValue);
                }
            }
        }
    }

    public HorizontalAlignment getAlignmentEnum() {
        return _xssfCellStyle.getAlignmentEnum();
    }

    /**
     * Returns the text form of one attribute in the format setAttribute parses: enum constant
     * names, "Y"/"N" for flags, decimal numbers, and names for colors and the font. Attributes
     * without a case here, such as Borders, BorderColor and CloneFrom, return null, so cloning
     * copies the four sides separately.
     */
    private String getAttribute(ECellStyleAttribute attribute) {
        String result = null;
        switch (attribute) {
        case Alignment:
            result = _xssfCellStyle.getAlignmentEnum().name();
            break;
        case BorderBottom:
            // These border, fill pattern and vertical alignment branches check for null before
            // calling name(), so an unset value yields null and cloning skips it.
            if (_xssfCellStyle.getBorderBottomEnum() != null) {
                result = _xssfCellStyle.getBorderBottomEnum().name();
            }
            break;
        case BorderLeft:
            if (_xssfCellStyle.getBorderLeftEnum() != null) {
                result = _xssfCellStyle.getBorderLeftEnum().name();
            }
            break;
        case BorderRight:
            if (_xssfCellStyle.getBorderRightEnum() != null) {
                result = _xssfCellStyle.getBorderRightEnum().name();
            }
            break;
        case BorderTop:
            if (_xssfCellStyle.getBorderTopEnum() != null) {
                result = _xssfCellStyle.getBorderTopEnum().name();
            }
            break;
        case BottomBorderColor:
            result = _bottomBorderColor == null ? null : _bottomBorderColor.getName();
            break;
        case DataFormat:
            // The format string is returned rather than the numeric index, so setAttribute can
            // resolve it again through createDataFormat().
            result = _xssfCellStyle.getDataFormatString();
            break;
        case FillBackgroundColor:
            result = _fillBackgroundColor == null ? null : _fillBackgroundColor.getName();
            break;
        case FillForegroundColor:
            result = _fillForegroundColor == null ? null : _fillForegroundColor.getName();
            break;
        case FillPattern:
            if (_xssfCellStyle.getFillPatternEnum() != null) {
                result = _xssfCellStyle.getFillPatternEnum().name();
            }
            break;
        case Font:
            result = _font == null ? null : _font.getName();
            break;
        case Hidden:
            // "Y" and "N" read back as true and false in BooleanUtils.toBoolean, so cloning a
            // hidden style gives the copy Hidden = true.
            result = _xssfCellStyle.getHidden() ? "Y" : "N";
            break;
        case Indention:
            // An indention of 2 becomes "2", which setAttribute converts back to a short.
            result = Short.toString(_xssfCellStyle.getIndention());
            break;
        case LeftBorderColor:
            result = _leftBorderColor == null ? null : _leftBorderColor.getName();
            break;
        case Locked:
            result = _xssfCellStyle.getLocked() ? "Y" : "N";
            break;
        case Name:
            result = _name;
            break;
        case RightBorderColor:
            result = _rightBorderColor == null ? null : _rightBorderColor.getName();
            break;
        case Rotation:
            result = Short.toString(_xssfCellStyle.getRotation());
            break;
        case TopBorderColor:
            result = _topBorderColor == null ? null : _topBorderColor.getName();
            break;
        case VerticalAlignment:
            if (_xssfCellStyle.getVerticalAlignmentEnum() != null) {
                result = _xssfCellStyle.getVerticalAlignmentEnum().name();
            }
            break;
        default:
            break;
        }
        return result;
    }

    public BorderStyle getBorderBottomEnum() {
        return _xssfCellStyle.getBorderBottomEnum();
    }

    public BorderStyle getBorderLeftEnum() {
        return _xssfCellStyle.getBorderLeftEnum();
    }

    public BorderStyle getBorderRightEnum() {
        return _xssfCellStyle.getBorderRightEnum();
    }

    public BorderStyle getBorderTopEnum() {
        return _xssfCellStyle.getBorderTopEnum();
    }

    public GLColor getBottomBorderGLColor() {
        return _bottomBorderColor;
    }

    /**
     * Shared by the color branches of setAttribute; the UnknownColor exception it throws passes
     * through setAttribute's catch unchanged.
     */
    private GLColor getColorFromWorkbook(String colorName) throws GLSpreadsheetException {
        GLColor result = _workbook.getColor(colorName);
        if (result == null) {
            throw new GLSpreadsheetException(ESpreadsheetExceptionType.UnknownColor, colorName,
                    "GLCellStyle.getColorFromWorkbook");
        }
        return result;
    }

    public GLColor getFillBackgroundGLColor() {
        return _fillBackgroundColor;
    }

    public GLColor getFillForegroundGLColor() {
        return _fillForegroundColor;
    }

    public FillPatternType getFillPatternEnum() {
        return _xssfCellStyle.getFillPatternEnum();
    }

    public GLFont getFont() {
        return _font;
    }

    public GLColor getLeftBorderGLColor() {
        return _leftBorderColor;
    }

    public String getName() {
        return _name;
    }

    public GLColor getRightBorderGLColor() {
        return _rightBorderColor;
    }

    public GLColor getTopBorderGLColor() {
        return _topBorderColor;
    }

    public VerticalAlignment getVerticalAlignmentEnum() {
        return _xssfCellStyle.getVerticalAlignmentEnum();
    }

    public XSSFCellStyle getXSSFCellStyle() {
        return _xssfCellStyle;
    }

    /**
     * Parses one text value into the wrapped style and returns this for chaining. A failure is
     * rethrown as a GLSpreadsheetException. For example, BorderBottom "dotted_x" makes
     * BorderStyle.valueOf throw, and the caller receives CellStyleAttributeValueError with the
     * text "BorderBottom value:dotted_x (" plus the original message and ")". A null value in an
     * enum branch fails the same way through toUpperCase.
     */
    public GLCellStyle setAttribute(ECellStyleAttribute cellStyleAttribute, String value) throws GLSpreadsheetException {
        try {
            switch (cellStyleAttribute) {
            case Alignment:
                // Values are upper-cased before valueOf, so "center" and "Center" both select
                // CENTER.
                setHorizontalAlignment(HorizontalAlignment.valueOf(value.toUpperCase()));
                break;
            case BorderBottom:
                setBorderBottom(BorderStyle.valueOf(value.toUpperCase()));
                break;
            case BorderColor:
                // The color is resolved once and applied to all four sides; getAttribute has no
                // BorderColor case, so a clone receives the four side colors individually.
                GLColor color = getColorFromWorkbook(value);
                setBottomBorderColor(color);
                setLeftBorderColor(color);
                setRightBorderColor(color);
                setTopBorderColor(color);
                break;
            case BorderLeft:
                setBorderLeft(BorderStyle.valueOf(value.toUpperCase()));
                break;
            case BorderRight:
                setBorderRight(BorderStyle.valueOf(value.toUpperCase()));
                break;
            case Borders:
                // One parsed style goes to all four sides, so "thin" sets THIN on the bottom,
                // left, right and top borders.
                BorderStyle borderStyle = BorderStyle.valueOf(value.toUpperCase());
                setBorderBottom(borderStyle);
                setBorderLeft(borderStyle);
                setBorderRight(borderStyle);
                setBorderTop(borderStyle);
                break;
            case BorderTop:
                setBorderTop(BorderStyle.valueOf(value.toUpperCase()));
                break;
            case BottomBorderColor:
                GLColor bottomColor = getColorFromWorkbook(value);
                setBottomBorderColor(bottomColor);
                break;
            case CloneFrom:
                // Copies every cloneable attribute of an existing style onto this one, overwriting
                // any values already set. The source must already be known to the workbook under
                // that name.
                GLCellStyle cloneFromCellStyle = _workbook.getCellStyle(value);
                if (cloneFromCellStyle == null) {
                    throw new GLSpreadsheetException(ESpreadsheetExceptionType.UnknownCellStyle, value, "GLCellStyle.setAttribute");
                }
                cloneFrom(cloneFromCellStyle);
                break;
            case DataFormat:
                // getFormat turns the format string into the workbook's numeric format index, and
                // the wrapped style stores that index.
                setDataFormat(_workbook.createDataFormat().getFormat(value));
                break;
            case FillBackgroundColor:
                GLColor fillBackgroundColor = getColorFromWorkbook(value);
                setFillBackgroundColor(fillBackgroundColor);
                break;
            case FillForegroundColor:
                GLColor fillForegroundColor = getColorFromWorkbook(value);
                setFillForegroundColor(fillForegroundColor);
                break;
            case FillPattern:
                // A FillForegroundColor applied after this replaces the pattern with
                // SOLID_FOREGROUND, so a pattern only survives if it is applied after the
                // foreground color.
                _xssfCellStyle.setFillPattern(FillPatternType.valueOf(value.toUpperCase()));
                break;
            case Font:
                GLFont font = _workbook.getFont(value);
                if (font == null) {
                    throw new GLSpreadsheetException(ESpreadsheetExceptionType.UnknownFont, value, "GLCellStyle.setAttribute");
                }
                setFont(font);
                break;
            case Hidden:
                // BooleanUtils.toBoolean treats "Y", "yes", "true" and "on" in any case as true;
                // any other text, including "N", becomes false.
                _xssfCellStyle.setHidden(BooleanUtils.toBoolean(value));
                break;
            case Indention:
                _xssfCellStyle.setIndention(GLSpreadsheetUtil.stringToShort(value, 0));
                break;
            case LeftBorderColor:
                GLColor leftBorderColor = getColorFromWorkbook(value);
                setLeftBorderColor(leftBorderColor);
                break;
            case Locked:
                _xssfCellStyle.setLocked(BooleanUtils.toBoolean(value));
                break;
            case Name:
                // The removal runs while the old name is still set, and the add runs after the new
                // one is stored; when called from a constructor, _name is still null at removal.
                _workbook.removeCellStyle(this);
                _name = value;
                _workbook.addCellStyle(this);
                break;
            case RightBorderColor:
                GLColor rightBorderColor = getColorFromWorkbook(value);
                setRightBorderColor(rightBorderColor);
                break;
            case Rotation:
                _xssfCellStyle.setRotation(GLSpreadsheetUtil.stringToShort(value, 0));
                break;
            case TopBorderColor:
                GLColor topBorderColor = getColorFromWorkbook(value);
                setTopBorderColor(topBorderColor);
                break;
            case VerticalAlignment:
                _xssfCellStyle.setVerticalAlignment(VerticalAlignment.valueOf(value.toUpperCase()));
                break;
            case WrapText:
                _xssfCellStyle.setWrapText(BooleanUtils.toBoolean(value));
                break;
            default:
                break;
            }
        } catch (Exception e) {
            GLSpreadsheetException se;
            if (e instanceof GLSpreadsheetException) {
                se = (GLSpreadsheetException) e;
            } else {
                se = new GLSpreadsheetException(ESpreadsheetExceptionType.CellStyleAttributeValueError, cellStyleAttribute
                        .name() + " value:" + value + " (" + e.getMessage() + ")", "GLCellStyle.setAttribute");
            }
            throw se;
        }
        return this;
    }

    public GLCellStyle setBorderBottom(BorderStyle borderStyle) {
        _xssfCellStyle.setBorderBottom(borderStyle);
        return this;
    }

    public GLCellStyle setBorderLeft(BorderStyle borderStyle) {
        _xssfCellStyle.setBorderLeft(borderStyle);
        return this;
    }

    public GLCellStyle setBorderRight(BorderStyle borderStyle) {
        _xssfCellStyle.setBorderRight(borderStyle);
        return this;
    }

    public GLCellStyle setBorderTop(BorderStyle borderStyle) {
        _xssfCellStyle.setBorderTop(borderStyle);
        return this;
    }

    /**
     * The GL color is stored for getBottomBorderGLColor and getAttribute and also passed to the
     * wrapped style; the left, right and top setters below follow the same pattern.
     */
    public GLCellStyle setBottomBorderColor(GLColor color) {
        _bottomBorderColor = color;
        _xssfCellStyle.setBottomBorderColor(_bottomBorderColor);
        return this;
    }

    /**
     * The overloads that take a color name resolve it through the workbook and throw UnknownColor,
     * naming their own method, before any state changes.
     */
    public GLCellStyle setBottomBorderColor(String colorName) throws GLSpreadsheetException {
        GLColor color = _workbook.getColor(colorName);
        if (color == null) {
            throw new GLSpreadsheetException(ESpreadsheetExceptionType.UnknownColor, colorName,
                    "GLCellStyle.setBottomBorderColor");
        }
        setBottomBorderColor(color);
        return this;
    }

    public GLCellStyle setFillBackgroundColor(GLColor color) {
        _fillBackgroundColor = color;
        _xssfCellStyle.setFillBackgroundColor(_fillBackgroundColor);
        return this;
    }

    public GLCellStyle setFillBackgroundColor(String colorName) throws GLSpreadsheetException {
        GLColor color = _workbook.getColor(colorName);
        if (color == null) {
            throw new GLSpreadsheetException(ESpreadsheetExceptionType.UnknownColor, colorName,
                    "GLCellStyle.setFillBackgroundColor");
        }
        setFillBackgroundColor(color);
        return this;
    }

    /**
     * Also forces the fill pattern to SOLID_FOREGROUND, replacing any pattern set earlier, so the
     * foreground color is drawn as a solid fill.
     */
    public GLCellStyle setFillForegroundColor(GLColor color) {
        _fillForegroundColor = color;
        _xssfCellStyle.setFillForegroundColor(_fillForegroundColor);
        setFillPattern(FillPatternType.SOLID_FOREGROUND);
        return this;
    }

    public GLCellStyle setFillForegroundColor(String colorName) throws GLSpreadsheetException {
        GLColor color = _workbook.getColor(colorName);
        if (color == null) {
            throw new GLSpreadsheetException(ESpreadsheetExceptionType.UnknownColor, colorName,
                    "GLCellStyle.setFillForegroundColor");
        }
        setFillForegroundColor(color);
        return this;
    }

    public GLCellStyle setFillPattern(FillPatternType fillPatternType) {
        _xssfCellStyle.setFillPattern(fillPatternType);
        return this;
    }

    /**
     * Resolves the font by name and throws UnknownFont before changing anything if the workbook
     * has no such font.
     */
    public GLCellStyle setFont(String fontName) throws GLSpreadsheetException {
        GLFont font = _workbook.getFont(fontName);
        if (font == null) {
            throw new GLSpreadsheetException(ESpreadsheetExceptionType.UnknownFont, fontName, "GLCellStyle.setFont");
        }
        setFont(font);
        return this;
    }

    /**
     * A null font is rejected with UnknownFont, so _font and the wrapped style's font always
     * change together.
     */
    public GLCellStyle setFont(GLFont font) throws GLSpreadsheetException {
        if (font == null) {
            throw new GLSpreadsheetException(ESpreadsheetExceptionType.UnknownFont, "font is null", "GLCellStyle.setFont");
        }
        _font = font;
        _xssfCellStyle.setFont(_font.getXSSFFont());
        return this;
    }

    public GLCellStyle setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        _xssfCellStyle.setAlignment(horizontalAlignment);
        return this;
    }

    public GLCellStyle setLeftBorderColor(GLColor color) {
        _leftBorderColor = color;
        _xssfCellStyle.setLeftBorderColor(_leftBorderColor);
        return this;
    }

    public GLCellStyle setLeftBorderColor(String colorName) throws GLSpreadsheetException {
        GLColor color = _workbook.getColor(colorName);
        if (color == null) {
            throw new GLSpreadsheetException(ESpreadsheetExceptionType.UnknownColor, colorName,
                    "GLCellStyle.setLeftBorderColor");
        }
        setLeftBorderColor(color);
        return this;
    }

    public GLCellStyle setRightBorderColor(GLColor color) {
        _rightBorderColor = color;
        _xssfCellStyle.setRightBorderColor(_rightBorderColor);
        return this;
    }

    public GLCellStyle setRightBorderColor(String colorName) throws GLSpreadsheetException {
        GLColor color = _workbook.getColor(colorName);
        if (color == null) {
            throw new GLSpreadsheetException(ESpreadsheetExceptionType.UnknownColor, colorName,
                    "GLCellStyle.setRightBorderColor");
        }
        setRightBorderColor(color);
        return this;
    }

    public GLCellStyle setTopBorderColor(GLColor color) {
        _topBorderColor = color;
        _xssfCellStyle.setTopBorderColor(_topBorderColor);
        return this;
    }

    public GLCellStyle setTopBorderColor(String colorName) throws GLSpreadsheetException {
        GLColor color = _workbook.getColor(colorName);
        if (color == null) {
            throw new GLSpreadsheetException(ESpreadsheetExceptionType.UnknownColor, colorName,
                    "GLCellStyle.setTopBorderColor");
        }
        setTopBorderColor(color);
        return this;
    }

    public GLCellStyle setHorizontalAlignment(VerticalAlignment verticalAlignment) {
        _xssfCellStyle.setVerticalAlignment(verticalAlignment);
        return this;
    }

    @Override
    public String toString() {
        // Returns the style name, which is null until a Name attribute has been applied.
        return _name;
    }

    @Override
    public void cloneStyleFrom(CellStyle cellStyle) {
        // Copying from an arbitrary POI style is blocked; copies go through cloneFrom(GLCellStyle)
        // or clone(String), which also copy the GL colors and font.
        throw new UnsupportedOperationException("Use 'cloneStyleFrom(GLCellStyle)'");
    }

    /**
     * The short-valued getters here and below pass straight through to the wrapped style and are
     * not tracked in any GL field.
     */
    @Override
    public short getAlignment() {
        return _xssfCellStyle.getAlignment();
    }

    @Override
    public short getBorderBottom() {
        return _xssfCellStyle.getBorderBottom();
    }

    @Override
    public short getBorderLeft() {
        return _xssfCellStyle.getBorderLeft();
    }

    @Override
    public short getBorderRight() {
        return _xssfCellStyle.getBorderRight();
    }

    @Override
    public short getBorderTop() {
        return _xssfCellStyle.getBorderTop();
    }

    @Override
    public short getBottomBorderColor() {
        // Color indexes are not exposed because colors are held as GLColor objects; this getter
        // and the other short and Color color getters below all throw and name the GL getter to
        // use instead.
        throw new UnsupportedOperationException("Use 'getBottomBorderGLColor()'");
    }

    @Override
    public short getDataFormat() {
        return _xssfCellStyle.getDataFormat();
    }

    @Override
    public String getDataFormatString() {
        return _xssfCellStyle.getDataFormatString();
    }

    @Override
    public short getFillBackgroundColor() {
        throw new UnsupportedOperationException("Use 'getFillBackgroundGLColor()'");
    }

    @Override
    public Color getFillBackgroundColorColor() {
        throw new UnsupportedOperationException("Use 'getFillBackgroundGLColor()'");
    }

    @Override
    public short getFillForegroundColor() {
        throw new UnsupportedOperationException("Use 'getFillForegroundGLColor()'");
    }

    @Override
    public Color getFillForegroundColorColor() {
        throw new UnsupportedOperationException("Use 'getFillForegroundGLColor()'");
    }

    @Override
    public short getFillPattern() {
        return _xssfCellStyle.getFillPattern();
    }

    @Override
    public short getFontIndex() {
        // The font is tracked as a GLFont, so no font index is returned; getFont gives the GLFont
        // object.
        throw new UnsupportedOperationException("Use 'getFont()'");
    }

    @Override
    public boolean getHidden() {
        return _xssfCellStyle.getHidden();
    }

    @Override
    public short getIndention() {
        return _xssfCellStyle.getIndention();
    }

    @Override
    public short getIndex() {
        return _xssfCellStyle.getIndex();
    }

    @Override
    public short getLeftBorderColor() {
        throw new UnsupportedOperationException("Use 'getLeftBorderGLColor()'");
    }

    @Override
    public boolean getLocked() {
        return _xssfCellStyle.getLocked();
    }

    @Override
    public short getRightBorderColor() {
        throw new UnsupportedOperationException("Use 'getRightBorderGLColor()'");
    }

    @Override
    public short getRotation() {
        return _xssfCellStyle.getRotation();
    }

    @Override
    public short getTopBorderColor() {
        throw new UnsupportedOperationException("Use 'getTopBorderGLColor()'");
    }

    @Override
    public short getVerticalAlignment() {
        return _xssfCellStyle.getVerticalAlignment();
    }

    @Override
    public boolean getWrapText() {
        return _xssfCellStyle.getWrapText();
    }

    @Override
    public void setAlignment(short alignment) {
        // The short-coded setters pass their values straight to the wrapped style, so GL-level
        // fields and getAttribute reflect them only where getAttribute reads from the wrapped
        // style.
        _xssfCellStyle.setAlignment(alignment);
    }

    @Override
    public void setBorderBottom(short borderStyle) {
        _xssfCellStyle.setBorderBottom(borderStyle);
    }

    @Override
    public void setBorderLeft(short borderStyle) {
        _xssfCellStyle.setBorderLeft(borderStyle);
    }

    @Override
    public void setBorderRight(short borderStyle) {
        _xssfCellStyle.setBorderRight(borderStyle);
    }

    @Override
    public void setBorderTop(short borderStyle) {
        _xssfCellStyle.setBorderTop(borderStyle);
    }

    @Override
    public void setBottomBorderColor(short color) {
        // Setting a color by short index would bypass the tracked GLColor fields, so this setter
        // and the other short color setters throw and point to the GLColor overload.
        throw new UnsupportedOperationException("Use 'setBottomBorderColor(GLColor)'");
    }

    @Override
    public void setDataFormat(short format) {
        _xssfCellStyle.setDataFormat(format);
    }

    @Override
    public void setFillBackgroundColor(short color) {
        throw new UnsupportedOperationException("Use 'setFillBackgroundColor(GLColor)'");
    }

    @Override
    public void setFillForegroundColor(short color) {
        throw new UnsupportedOperationException("Use 'setFillForegroundColor(GLColor)'");
    }

    @Override
    public void setFillPattern(short fillPattern) {
        _xssfCellStyle.setFillPattern(fillPattern);
    }

    @Override
    public void setFont(Font font) {
        // A plain POI Font carries no GLFont, so setting one directly is refused; setFont(GLFont)
        // or setFont(String) keeps _font and the wrapped style in step.
        throw new UnsupportedOperationException("Use 'setFont(GLFont)'");
    }

    @Override
    public void setHidden(boolean hidden) {
        _xssfCellStyle.setHidden(hidden);
    }

    @Override
    public void setIndention(short indention) {
        _xssfCellStyle.setIndention(indention);
    }

    @Override
    public void setLeftBorderColor(short color) {
        throw new UnsupportedOperationException("Use 'setLeftBorderColor(GLColor)'");
    }

    @Override
    public void setLocked(boolean locked) {
        _xssfCellStyle.setLocked(locked);
    }

    @Override
    public void setRightBorderColor(short color) {
        throw new UnsupportedOperationException("Use 'setRightBorderColor(GLColor)'");
    }

    @Override
    public void setRotation(short rotation) {
        _xssfCellStyle.setRotation(rotation);
    }

    @Override
    public void setTopBorderColor(short color) {
        throw new UnsupportedOperationException("Use 'setTopBorderColor(GLColor)'");
    }

    @Override
    public void setVerticalAlignment(short verticalAlignment) {
        _xssfCellStyle.setVerticalAlignment(verticalAlignment);
    }

    @Override
    public void setWrapText(boolean wrapText) {
        // Wrap text is stored only on the wrapped style; setAttribute's WrapText branch sets it
        // the same way from a boolean string.
        _xssfCellStyle.setWrapText(wrapText);
    }
}
