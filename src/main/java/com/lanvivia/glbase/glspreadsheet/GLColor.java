/*
 * Extends POI's XSSFColor with a name and a link to the GLWorkbook that owns the color. Only the
 * package-private constructors that take a workbook produce usable instances; the three
 * constructors that mirror XSSFColor's throw instead. Every attribute change goes through
 * setAttribute, which keeps the name, the RGB bytes and the tint in step with the string forms
 * used by the attribute-map constructor, cloneFrom and getAttribute. A rename takes the color out
 * of its workbook and puts it back, so the workbook must be set before any name is assigned.
 */
package com.lanvivia.glbase.glspreadsheet;

import java.awt.Color;
import java.util.Arrays;

import javax.xml.bind.DatatypeConverter;

import org.apache.poi.xssf.usermodel.XSSFColor;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTColor;
import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;

import com.lanvivia.glbase.glspreadsheet.IGLSpreadsheetEnums.EColorAttribute;
import com.lanvivia.glbase.glspreadsheet.IGLSpreadsheetEnums.ESpreadsheetExceptionType;

public class GLColor extends XSSFColor
{
    //
    // Fields
    //
    private String _name;
    /**
     * Set once by the private constructor and used by both clone and setAttribute(Name), so it
     * must be non-null before either runs.
     */
    private GLWorkbook _workbook;

    //
    // Constructors
    //
    /**
     * Not supported; colors are created through GLWorkbook.createColor()
     * 
     * @param rgb
     */
    GLColor(final byte[] rgb)
    {
        throw new UnsupportedOperationException("Create colors using GLWorkbook.createColor()");
    }

    /**
     * Not supported; colors are created through GLWorkbook.createColor()
     * 
     * @param clr
     */
    GLColor(final Color clr)
    {
        throw new UnsupportedOperationException("Create colors using GLWorkbook.createColor()");
    }

    /**
     * Not supported; colors are created through GLWorkbook.createColor()
     * 
     * @param color
     */
    GLColor(final CTColor color)
    {
        throw new UnsupportedOperationException("Create colors using GLWorkbook.createColor()");
    }

    /**
     * Leaves _name null. The constructors that call this one set the name afterwards through
     * setAttribute.
     */
    private GLColor(final GLWorkbook workbook)
    {
        _workbook = workbook;
    }

    /**
     * Create a color using known values for its attributes
     * 
     * @param workbook
     * @param name
     * @param rgb
     * @throws GLSpreadsheetException
     */
    GLColor(final GLWorkbook workbook,
            final String name,
            final byte[] rgb) throws GLSpreadsheetException
    {
        this(workbook);

        // The name is set before the RGB bytes. Because _name is still null here, removeColor is
        // called on a color that has no name yet, and addColor then registers it under the new
        // name.
        setAttribute(EColorAttribute.Name, name);
        setRgb(rgb);
    }

    /**
     * Create a color based on an attributes node.
     * 
     * @param workbook
     * @param attributeNodeMap
     * @throws GLSpreadsheetException
     */
    GLColor(final GLWorkbook workbook,
            final NamedNodeMap attributeNodeMap) throws GLSpreadsheetException
    {
        this(workbook);
        // Attributes are applied one by one in the order the map returns them, and DOM gives no
        // guaranteed order, so no attribute may depend on another one being set first.
        for (int attributeIndex = 0; attributeIndex < attributeNodeMap.getLength(); ++attributeIndex)
        {
            final Attr attr = (Attr) attributeNodeMap.item(attributeIndex);
            final EColorAttribute colorAttribute = EColorAttribute.lookup(attr.getName());
            // Any attribute name that lookup cannot map rejects the whole element, even if the
            // attributes before it were already applied.
            if (colorAttribute == EColorAttribute.Unknown)
            {
                throw new GLSpreadsheetException(ESpreadsheetExceptionType.InvalidColorAttribute,
                                                 attr.getName(),
                                                 "GLColor.createColorUsingAttributes");
            }
            setAttribute(colorAttribute, attr.getValue());
        }
    }

    //
    // Public instance methods
    //

    public GLColor clone(final String cloneColorName) throws GLSpreadsheetException
    {
        // The workbook creates the new color with the new name and this color's packed RGB, and
        // cloneFrom then copies the remaining attributes from this color onto it.
        final GLColor clonedColor = _workbook.createColor(cloneColorName, getRGBAsInt());
        clonedColor.cloneFrom(this);
        return clonedColor;
    }

    /**
     * Initialize this color by copying attributes from <code>cloneFromColor</code>.
     * 
     * @param cloneFromColor
     * @throws GLSpreadsheetException
     */
    public void cloneFrom(final GLColor cloneFromColor) throws GLSpreadsheetException
    {
        for (final EColorAttribute attribute : EColorAttribute.values())
        {
            // Only constants flagged by getUseWhenCloning are copied, so adding an EColorAttribute
            // constant without that flag leaves it out of clones.
            if (!attribute.getUseWhenCloning())
            {
                continue;
            }
            final String cloneValue = cloneFromColor.getAttribute(attribute);
            // A null value, such as an unset name or an attribute that getAttribute does not
            // handle, is skipped, so the target keeps its own value.
            if (cloneValue != null)
            {
                setAttribute(attribute, cloneValue);
            }
        }
    }

    private String getAttribute(final EColorAttribute colorAttribute)
    {
        String result = null;
        switch (colorAttribute)
        {
            case Name:
            {
                result = _name;
                break;
            }
            case RGB:
            {
                // The ARGB hex starts with two alpha digits that are dropped, so "FFFF7F50"
                // becomes "FF7F50", the form setAttribute(RGB) parses back.
                result = getARGBHex().substring(2);
                break;
            }
            case Tint:
            {
                result = Double.toString(getTint());
                break;
            }
            default:
            {
                // Do nothing
            }
        }

        return result;
    }

    /**
     * Get the Blue component of the color as an integer (0 - 255)
     */
    public int getBlue()
    {
        // Masking with 0xFF turns the signed byte into 0 to 255; for example, byte -1 becomes 255.
        return getRgb()[2] & 0xFF;
    }

    /**
     * Get the brightness of this color
     */
    public double getBrightness()
    {
        final byte[] rgb = getRgb();
        final int red = rgb[0] & 0xFF;
        final int green = rgb[1] & 0xFF;
        final int blue = rgb[2] & 0xFF;

        // The weights add up to 1.0, so the result runs from 0 for black to 255 for 255,255,255;
        // pure red gives sqrt(65025 × 0.241), about 125.2.
        return Math.sqrt(red * red * 0.241 + green * green * 0.691 + blue * blue * 0.068);
    }

    /**
     * Get the Green component of the color as an integer (0 - 255)
     */
    public int getGreen()
    {
        return getRgb()[1] & 0xFF;
    }

    public String getName()
    {
        return _name;
    }

    /**
     * Get the Red component of the color as an integer (0 - 255)
     */
    public int getRed()
    {
        return getRgb()[0] & 0xFF;
    }

    public int getRGBAsInt()
    {
        final byte[] rgb = getRgb();
        // Packs the bytes as 0xRRGGBB; for Coral, FF, 7F and 50 give 16711680 + 32512 + 80 =
        // 16744272. The shifted parts never overlap, so plus works the same as OR here.
        return ((rgb[0] & 0xFF) << 16) + ((rgb[1] & 0xFF) << 8) + (rgb[2] & 0xFF);
    }

    /**
     * Returns this so calls can be chained. Any failure is reported as a GLSpreadsheetException.
     */
    public GLColor setAttribute(final EColorAttribute colorAttribute, final String value) throws GLSpreadsheetException
    {
        try
        {
            switch (colorAttribute)
            {
                case Name:
                {
                    _workbook.removeColor(this);
                    _name = value;
                    _workbook.addColor(this);
                    break;
                }
                case RGB:
                {
                    // Each two hex digits become one byte, so "FF7F50" yields {-1, 127, 80}; an
                    // odd length or a non-hex character throws, and that exception is wrapped
                    // below.
                    setRgb(DatatypeConverter.parseHexBinary(value));
                    break;
                }
                case Tint:
                {
                    // 0.0 is passed to stringToDouble as the fallback value.
                    setTint(GLSpreadsheetUtil.stringToDouble(value, 0.0));
                    break;
                }
                default:
                {
                    // Nothing to do here
                }
            }

            return this;
        }
        catch (final Exception e)
        {
            // Existing GLSpreadsheetExceptions pass through unchanged; anything else is wrapped as
            // ColorAttributeValueError, with the attribute, the value and the cause's message in
            // its text.
            throw (e instanceof GLSpreadsheetException)
                                                       ? (GLSpreadsheetException) e
                                                       : new GLSpreadsheetException(ESpreadsheetExceptionType.ColorAttributeValueError,
                                                                                    colorAttribute.name() +
                                                                                        " value:" +
                                                                                        value +
                                                                                        " (" +
                                                                                        e.getMessage() +
                                                                                        ")",
                                                                                    "GLColor.setAttribute");
        }
    }

    @Override
    public String toString()
    {
        // Arrays.toString prints the signed bytes, so Coral appears as "[-1, 127, 80]" rather than
        // as hex.
        return _name + " (RGB:" + Arrays.toString(getRgb()) + ")";
    }
}
