/*
 * Holds a fixed XML document of named colors as one Java string constant: a Styles root wraps a
 * single Colors element, and each Color child carries a Name attribute and an RGB attribute of six
 * hex digits. Because every piece is a string literal joined with plus, the compiler folds the
 * whole expression into one compile-time constant, so no work happens at class load or call time.
 * The attribute names match the EColorAttribute constants Name and RGB handled by
 * GLColor.setAttribute. Each six-digit RGB value decodes to the three red, green and blue bytes
 * that GLColor stores.
 */
package com.lanvivia.glbase.glspreadsheet;

/**
 * The class carries only the StyleXML constant and no instance state, so callers read
 * BaseStyleXML.StyleXML directly without creating an object.
 */
public class BaseStyleXML {
    /**
     * Attribute values use single quotes, so the Java literals need no escaped double quotes, and
     * the leading spaces become whitespace-only text between elements that an XML reader will see
     * alongside the Color elements. Entries are sorted alphabetically by Name and each name
     * appears once, but RGB values repeat: Aqua and Cyan both use 00FFFF, and Fuchsia and Magenta
     * both use FF00FF, so a lookup by RGB can match more than one name. Black is stored as 000001
     * and White as FFFFFE, so an exact match against 000000 or FFFFFF finds neither. For example,
     * Coral's FF7F50 gives the bytes FF, 7F and 50, which GLColor.getRGBAsInt packs into 16744272.
     */
    public static final String StyleXML = "" +
        "<Styles>" +
        "  <Colors>" +
        "    <Color Name='AliceBlue' RGB='F0F8FF'/>" +
        "    <Color Name='AntiqueWhite' RGB='FAEBD7'/>" +
        "    <Color Name='Aqua' RGB='00FFFF'/>" +
        "    <Color Name='Aquamarine' RGB='7FFFD4'/>" +
        "    <Color Name='Azure' RGB='F0FFFF'/>" +
        "    <Color Name='Beige' RGB='F5F5DC'/>" +
        "    <Color Name='Bisque' RGB='FFE4C4'/>" +
        "    <Color Name='Black' RGB='000001'/>" +
        "    <Color Name='BlanchedAlmond' RGB='FFEBCD'/>" +
        "    <Color Name='Blue' RGB='0000FF'/>" +
        "    <Color Name='BlueViolet' RGB='8A2BE2'/>" +
        "    <Color Name='Brown' RGB='A52A2A'/>" +
        "    <Color Name='Burlywood' RGB='DEB887'/>" +
        "    <Color Name='CadetBlue' RGB='5F9EA0'/>" +
        "    <Color Name='Chartreuse' RGB='7FFF00'/>" +
        "    <Color Name='Chocolate' RGB='D2691E'/>" +
        "    <Color Name='Coral' RGB='FF7F50'/>" +
        "    <Color Name='Cornflower' RGB='6495ED'/>" +
        "    <Color Name='Cornsilk' RGB='FFF8DC'/>" +
        "    <Color Name='Crimson' RGB='DC143C'/>" +
        "    <Color Name='Cyan' RGB='00FFFF'/>" +
        "    <Color Name='DarkBlue' RGB='00008B'/>" +
        "    <Color Name='DarkCyan' RGB='008B8B'/>" +
        "    <Color Name='DarkGoldenrod' RGB='B8860B'/>" +
        "    <Color Name='DarkGray' RGB='A9A9A9'/>" +
        "    <Color Name='DarkGreen' RGB='006400'/>" +
        "    <Color Name='DarkKhaki' RGB='BDB76B'/>" +
        "    <Color Name='DarkMagenta' RGB='8B008B'/>" +
        "    <Color Name='DarkOliveGreen' RGB='556B2F'/>" +
        "    <Color Name='DarkOrange' RGB='FF8C00'/>" +
        "    <Color Name='DarkOrchid' RGB='9932CC'/>" +
        "    <Color Name='DarkRed' RGB='8B0000'/>" +
        "    <Color Name='DarkSalmon' RGB='E9967A'/>" +
        "    <Color Name='DarkSeaGreen' RGB='8FBC8F'/>" +
        "    <Color Name='DarkSlateBlue' RGB='483D8B'/>" +
        "    <Color Name='DarkSlateGray' RGB='2F4F4F'/>" +
        "    <Color Name='DarkTurquoise' RGB='00CED1'/>" +
        "    <Color Name='DarkViolet' RGB='9400D3'/>" +
        "    <Color Name='DeepPink' RGB='FF1493'/>" +
        "    <Color Name='DeepSkyBlue' RGB='00BFFF'/>" +
        "    <Color Name='DimGray' RGB='696969'/>" +
        "    <Color Name='DodgerBlue' RGB='1E90FF'/>" +
        "    <Color Name='Firebrick' RGB='B22222'/>" +
        "    <Color Name='FloralWhite' RGB='FFFAF0'/>" +
        "    <Color Name='ForestGreen' RGB='228B22'/>" +
        "    <Color Name='Fuchsia' RGB='FF00FF'/>" +
        "    <Color Name='Gainsboro' RGB='DCDCDC'/>" +
        "    <Color Name='GhostWhite' RGB='F8F8FF'/>" +
        "    <Color Name='Gold' RGB='FFD700'/>" +
        "    <Color Name='Goldenrod' RGB='DAA520'/>" +
        "    <Color Name='Gray' RGB='808080'/>" +
        "    <Color Name='Green' RGB='008000'/>" +
        "    <Color Name='GreenYellow' RGB='ADFF2F'/>" +
        "    <Color Name='Honeydew' RGB='F0FFF0'/>" +
        "    <Color Name='HotPink' RGB='FF69B4'/>" +
        "    <Color Name='IndianRed' RGB='CD5C5C'/>" +
        "    <Color Name='Indigo' RGB='4B0082'/>" +
        "    <Color Name='Ivory' RGB='FFFFF0'/>" +
        "    <Color Name='Khaki' RGB='F0E68C'/>" +
        "    <Color Name='Lavender' RGB='E6E6FA'/>" +
        "    <Color Name='LavenderBlush' RGB='FFF0F5'/>" +
        "    <Color Name='LawnGreen' RGB='7CFC00'/>" +
        "    <Color Name='LemonChiffon' RGB='FFFACD'/>" +
        "    <Color Name='LightBlue' RGB='ADD8E6'/>" +
        "    <Color Name='LightCoral' RGB='F08080'/>" +
        "    <Color Name='LightCyan' RGB='E0FFFF'/>" +
        "    <Color Name='LightGoldenrod' RGB='FAFAD2'/>" +
        "    <Color Name='LightGray' RGB='D3D3D3'/>" +
        "    <Color Name='LightGreen' RGB='90EE90'/>" +
        "    <Color Name='LightPink' RGB='FFB6C1'/>" +
        "    <Color Name='LightSalmon' RGB='FFA07A'/>" +
        "    <Color Name='LightSeaGreen' RGB='20B2AA'/>" +
        "    <Color Name='LightSkyBlue' RGB='87CEFA'/>" +
        "    <Color Name='LightSlateGray' RGB='778899'/>" +
        "    <Color Name='LightSteelBlue' RGB='B0C4DE'/>" +
        "    <Color Name='LightYellow' RGB='FFFFE0'/>" +
        "    <Color Name='Lime' RGB='00FF00'/>" +
        "    <Color Name='LimeGreen' RGB='32CD32'/>" +
        "    <Color Name='Linen' RGB='FAF0E6'/>" +
        "    <Color Name='Magenta' RGB='FF00FF'/>" +
        "    <Color Name='Maroon' RGB='7F0000'/>" +
        "    <Color Name='MediumAquamarine' RGB='66CDAA'/>" +
        "    <Color Name='MediumBlue' RGB='0000CD'/>" +
        "    <Color Name='MediumOrchid' RGB='BA55D3'/>" +
        "    <Color Name='MediumPurple' RGB='9370DB'/>" +
        "    <Color Name='MediumSeaGreen' RGB='3CB371'/>" +
        "    <Color Name='MediumSlateBlue' RGB='7B68EE'/>" +
        "    <Color Name='MediumSpringGreen' RGB='00FA9A'/>" +
        "    <Color Name='MediumTurquoise' RGB='48D1CC'/>" +
        "    <Color Name='MediumVioletRed' RGB='C71585'/>" +
        "    <Color Name='MidnightBlue' RGB='191970'/>" +
        "    <Color Name='MintCream' RGB='F5FFFA'/>" +
        "    <Color Name='MistyRose' RGB='FFE4E1'/>" +
        "    <Color Name='Moccasin' RGB='FFE4B5'/>" +
        "    <Color Name='NavajoWhite' RGB='FFDEAD'/>" +
        "    <Color Name='Navy' RGB='000080'/>" +
        "    <Color Name='OldLace' RGB='FDF5E6'/>" +
        "    <Color Name='Olive' RGB='808000'/>" +
        "    <Color Name='OliveDrab' RGB='6B8E23'/>" +
        "    <Color Name='Orange' RGB='FFA500'/>" +
        "    <Color Name='OrangeRed' RGB='FF4500'/>" +
        "    <Color Name='Orchid' RGB='DA70D6'/>" +
        "    <Color Name='PaleGoldenrod' RGB='EEE8AA'/>" +
        "    <Color Name='PaleGreen' RGB='98FB98'/>" +
        "    <Color Name='PaleTurquoise' RGB='AFEEEE'/>" +
        "    <Color Name='PaleVioletRed' RGB='DB7093'/>" +
        "    <Color Name='PapayaWhip' RGB='FFEFD5'/>" +
        "    <Color Name='PeachPuff' RGB='FFDAB9'/>" +
        "    <Color Name='Peru' RGB='CD853F'/>" +
        "    <Color Name='Pink' RGB='FFC0CB'/>" +
        "    <Color Name='Plum' RGB='DDA0DD'/>" +
        "    <Color Name='PowderBlue' RGB='B0E0E6'/>" +
        "    <Color Name='Purple' RGB='7F007F'/>" +
        "    <Color Name='Red' RGB='FF0000'/>" +
        "    <Color Name='RosyBrown' RGB='BC8F8F'/>" +
        "    <Color Name='RoyalBlue' RGB='4169E1'/>" +
        "    <Color Name='SaddleBrown' RGB='8B4513'/>" +
        "    <Color Name='Salmon' RGB='FA8072'/>" +
        "    <Color Name='SandyBrown' RGB='F4A460'/>" +
        "    <Color Name='SeaGreen' RGB='2E8B57'/>" +
        "    <Color Name='Seashell' RGB='FFF5EE'/>" +
        "    <Color Name='Sienna' RGB='A0522D'/>" +
        "    <Color Name='Silver' RGB='C0C0C0'/>" +
        "    <Color Name='SkyBlue' RGB='87CEEB'/>" +
        "    <Color Name='SlateBlue' RGB='6A5ACD'/>" +
        "    <Color Name='SlateGray' RGB='708090'/>" +
        "    <Color Name='Snow' RGB='FFFAFA'/>" +
        "    <Color Name='SpringGreen' RGB='00FF7F'/>" +
        "    <Color Name='SteelBlue' RGB='4682B4'/>" +
        "    <Color Name='Tan' RGB='D2B48C'/>" +
        "    <Color Name='Teal' RGB='008080'/>" +
        "    <Color Name='Thistle' RGB='D8BFD8'/>" +
        "    <Color Name='Tomato' RGB='FF6347'/>" +
        "    <Color Name='Turquoise' RGB='40E0D0'/>" +
        "    <Color Name='Violet' RGB='EE82EE'/>" +
        "    <Color Name='Wheat' RGB='F5DEB3'/>" +
        "    <Color Name='White' RGB='FFFFFE'/>" +
        "    <Color Name='WhiteSmoke' RGB='F5F5F5'/>" +
        "    <Color Name='Yellow' RGB='FFFF00'/>" +
        "    <Color Name='YellowGreen' RGB='9ACD32'/>" +
        "  </Colors>" +
        "</Styles>";
}
