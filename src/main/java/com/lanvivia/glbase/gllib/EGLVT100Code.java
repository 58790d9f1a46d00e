package com.lanvivia.glbase.gllib;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * The EGLVT100Code is the supported VT100 enumeration values along with their ASCII code sequences.
 */
public enum EGLVT100Code {
    Acknowledgment(new char[][] {}),
    Backspace(new char[][] { { '\b' }, { '\u007f' } }),
    Bell(new char[][] {}),
    Cancel(new char[][] {}),
    ControlF02(new char[][] {}),
    ControlF03(new char[][] {}),
    ControlF04(new char[][] {}),
    ControlF05(new char[][] {}),
    ControlF06(new char[][] {}),
    ControlF07(new char[][] {}),
    ControlF08(new char[][] {}),
    ControlF09(new char[][] {}),
    ControlF10(new char[][] {}),
    ControlF11(new char[][] {}),
    ControlF12(new char[][] {}),
    DataLinkEscape(new char[][] {}),
    Delete(new char[][] {}),
    DeviceControl1XON(new char[][] {}),
    DeviceControl2(new char[][] {}),
    DeviceControl3XOFF(new char[][] {}),
    DeviceControl4(new char[][] {}),
    DownArrow(new char[][] { { '\u001b', '[', 'B' } }),
    End(new char[][] { { '\u001b', '[', 'F' }, { '\u001b', '[', '4', '~' } }),
    EndOfMedium(new char[][] {}),
    EndOfText(new char[][] { { '\u0003' } }),
    EndOfTransBlock(new char[][] {}),
    EndOfTransmission(new char[][] {}),
    Enquiry(new char[][] {}),
    Escape(new char[][] {}),
    F01(new char[][] {}),
    F02(new char[][] {}),
    F03(new char[][] {}),
    F04(new char[][] {}),
    F05(new char[][] {}),
    F06(new char[][] {}),
    F07(new char[][] {}),
    F08(new char[][] {}),
    F09(new char[][] {}),
    F11(new char[][] {}),
    F12(new char[][] {}),
    FormFeed(new char[][] {}),
    Home(new char[][] { { '\u001b', '[', 'H' }, { '\u001b', '[', '1', '~' } }),
    LeftArrow(new char[][] { { '\u001b', '[', 'D' } }),
    Linefeed(new char[][] {}),
    NegativeAcknowledgement(new char[][] {}),
    Null(new char[][] { { '\u0000' } }),
    PageDown(new char[][] { { '\u001b', '[', '6', '~' } }),
    PageUp(new char[][] { { '\u001b', '[', '5', '~' } }),
    PrintableCharacter(new char[][] { {} }),
    Return(new char[][] { { '\r' } }),
    RightArrow(new char[][] { { '\u001b', '[', 'C' } }),
    ShiftControlF01(new char[][] {}),
    ShiftControlF02(new char[][] {}),
    ShiftControlF03(new char[][] {}),
    ShiftControlF04(new char[][] {}),
    ShiftControlF05(new char[][] {}),
    ShiftControlF06(new char[][] {}),
    ShiftControlF07(new char[][] {}),
    ShiftControlF08(new char[][] {}),
    ShiftControlF09(new char[][] {}),
    ShiftControlF10(new char[][] {}),
    ShiftControlF11(new char[][] {}),
    ShiftControlF12(new char[][] {}),
    ShiftF01(new char[][] {}),
    ShiftF02(new char[][] {}),
    ShiftF03(new char[][] {}),
    ShiftF04(new char[][] {}),
    ShiftF05(new char[][] {}),
    ShiftF06(new char[][] {}),
    ShiftF07(new char[][] {}),
    ShiftF08(new char[][] {}),
    ShiftF09(new char[][] {}),
    ShiftF11(new char[][] {}),
    ShiftF12(new char[][] {}),
    ShiftIn(new char[][] {}),
    ShiftOut(new char[][] {}),
    ShiftTab(new char[][] {}),
    StartOfHeader(new char[][] {}),
    StartOfText(new char[][] {}),
    Substitute(new char[][] {}),
    SynchronousIdle(new char[][] {}),
    Tab(new char[][] {}),
    Unknown(new char[][] { {} }),
    UpArrow(new char[][] { { '\u001b', '[', 'A' } }),
    VerticalTab(new char[][] {});

    private char[][] _asciiCodes;
    private static boolean _firstTime = true;

    /**
     * Logs every ASCII code sequence that is used by more than one enumeration value.
     */
    private static void checkDuplicateCodes() {
        final Map<String, EGLVT100Code> vt100CodeMap = Maps.newTreeMap();
        for (final EGLVT100Code vt100Code : values()) {
            for (final char[] chars : vt100Code._asciiCodes) {
                if (chars.length > 0) {
                    final String key = String.valueOf(chars);
                    final EGLVT100Code matchingVT100Code = vt100CodeMap.get(key);
                    if (matchingVT100Code == null) {
                        vt100CodeMap.put(key, vt100Code);
                    } else {
                        GLLog.toErrorOut("Duplicate ASCII codes in " + matchingVT100Code + " and " + vt100Code, GLUtil.LineSeparator);
                    }
                }
            }
        }
    }

    /**
     * @param asciiCodes
     */
    EGLVT100Code(final char[][] asciiCodes) {
        _asciiCodes = asciiCodes;
        return;
    }

    /**
     * @param charsIndex
     * @return The string associated with the ASCII codes in the given char index position.
     */
    public String getASCIICodesAsString(final int charsIndex) {
        return String.valueOf(_asciiCodes[charsIndex]);
    }

    /**
     * @param chars
     * @param length
     * @return The EGLVT100Code that corresponds to the given character array. If no code is found then EGLVT100Code.Unknown is returned.
     */
    public static EGLVT100Code lookupUsingASCIICodes(final char[] chars, final int length) {
        EGLVT100Code result = Unknown;
        if (_firstTime) {
            checkDuplicateCodes();
            _firstTime = false;
        }
        if (chars.length > 0) {
            if (length == 1 && chars[0] >= ' ' && chars[0] <= '~') {
                result = EGLVT100Code.PrintableCharacter;
            } else {
                for (final EGLVT100Code vt100Code : values()) {
                    for (final char[] asciiCodes : vt100Code._asciiCodes) {
                        if (asciiCodes.length == length) {
                            int i;
                            for (i = 0; i < length; ++i) {
                                if (asciiCodes[i] != chars[i]) {
                                    break;
                                }
                            }
                            if (i == length) {
                                result = vt100Code;
                                break;
                            }
                        }
                    }
                    if (result != Unknown) {
                        break;
                    }
                }
            }
        }
        return result;
    }
}
