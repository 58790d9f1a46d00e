/*
 * Parses one admin command, either from a typed text line or from an XML element, into a request
 * type and a map of named parameters. In the text form, cleanup strips editing and control bytes
 * first. The first word is then resolved through GLAdminRequestType.lookup, and the rest is split
 * as CSV into name=value pairs. In the XML form, every attribute except the type attribute becomes
 * a parameter. Dispatch hands the request to its resolved type, which runs the registered
 * receivers.
 */
package com.lanvivia.glbase.glnet;

import com.lanvivia.glbase.gllib.GLCSV;
import com.lanvivia.glbase.gllib.GLCSVException;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.gllib.GLValueMap;
import com.lanvivia.glbase.glxml.GLXMLAttribute;
import com.lanvivia.glbase.glxml.GLXMLElement;

import java.util.List;

public class GLAdminRequest
{
    /**
     * Parameter names mapped to values; a parameter given without a value, or with an empty one,
     * is stored with "" as its value.
     */
    private final GLValueMap _parValueMap = new GLValueMap(false);
    private GLXMLElement _requestElement;
    private String _requestString;
    private GLAdminRequestType _requestType;

    private GLAdminRequest() {}

    /**
     * Parses a text line; for example "stat a=1, b" resolves the type from "stat" and yields the
     * parameters a→"1" and b→"".
     */
    public GLAdminRequest(final String requestString)
    {
        this();
        _requestString = processRequestString(requestString);
        // A line that is empty after cleanup gets the Unknown type and no parameters, without any
        // lookup.
        if (_requestString.length() == 0) {
            _requestType = GLAdminRequestType.Unknown;
        } else {
            int spaceIndex = _requestString.indexOf(' ');
            // With no space, the whole line is the type word and the parameter parsing below is
            // skipped.
            spaceIndex = spaceIndex < 0 ? _requestString.length() : spaceIndex;
            final String requestTypeString = _requestString.substring(0, spaceIndex);
            _requestType = GLAdminRequestType.lookup(requestTypeString);
            // The cleaned line is trimmed, so a space found here is never the last character; this
            // guard only skips parsing when nothing follows the type word.
            if (spaceIndex < _requestString.length() - 1) {
                try {
                    final List<String> parList = GLCSV.extract(_requestString.substring(spaceIndex + 1));
                    for (String par : parList) {
                        par = par.trim();
                        if (!par.isEmpty()) {
                            final int equalsIndex = par.indexOf('=');
                            if (equalsIndex < 0) {
                                _parValueMap.put(par, "");
                            } else if (par.length() > 1) {
                                // "=x" stores x with an empty value, and "x=" does the same, so a
                                // stray equals sign at either end never yields an empty name.
                                if (equalsIndex == 0) {
                                    _parValueMap.put(par.substring(1), "");
                                } else if (equalsIndex == par.length() - 1) {
                                    _parValueMap.put(par.substring(0, equalsIndex), "");
                                } else {
                                    _parValueMap.put(par.substring(0, equalsIndex), par.substring(equalsIndex + 1));
                                }
                            }
                        }
                    }
                } catch (final GLCSVException csve) {
                    GLLog.minor("Error extracting parameter CSV:" + _requestString, csve);
                }
            }
        }
    }

    public GLAdminRequest(final GLXMLElement requestElement)
    {
        this();
        _requestElement = requestElement;
        final String requestTypeString = requestElement.attributeAsString(IGLNetEnums.EGLAdminAttribute.Type);
        _requestType = GLAdminRequestType.lookup(requestTypeString);
        for (final GLXMLAttribute attribute : requestElement.getAttributeMap().values()) {
            _parValueMap.put(attribute.getName(), attribute.asString());
        }
        // The type attribute was copied in the loop above, so it is removed here to leave only
        // real parameters.
        _parValueMap.remove(IGLNetEnums.EGLAdminAttribute.Type);
    }

    IGLNetEnums.EGLAdminRequestResult dispatch(final StringBuilder responseSB, final GLAdminRequest adminRequest)
    {
        return _requestType.dispatch(responseSB, adminRequest);
    }

    public GLValueMap getPars()
    {
        return _parValueMap;
    }

    public GLXMLElement getRequestElement()
    {
        return _requestElement;
    }

    public String getRequestString()
    {
        return _requestString;
    }

    public GLAdminRequestType getRequestType()
    {
        return _requestType;
    }

    /**
     * Applies backspaces, each of which deletes itself and the character before it ("ab\bc"
     * becomes "ac"). It then deletes every char 255 together with the two characters after it, and
     * trims the result.
     */
    private String processRequestString(final String requestString)
    {
        String result = requestString;
        int backspaceIndex;
        do {
            backspaceIndex = result.indexOf(8);
            if (backspaceIndex >= 0) {
                if (backspaceIndex == 0) {
                    // A backspace at the start has no preceding character, so only the backspace
                    // itself is dropped.
                    result = result.length() == 1 ? "" : result.substring(1);
                } else if (backspaceIndex == result.length() - 1) {
                    // A trailing backspace removes itself and the character before it: "ab\b"
                    // becomes "a".
                    result = result.substring(0, backspaceIndex - 1);
                } else {
                    result = result.substring(0, backspaceIndex - 1) + result.substring(backspaceIndex + 1);
                }
            }
        } while (backspaceIndex >= 0);
        int charIndex;
        do {
            charIndex = result.indexOf(255);
            if (charIndex >= 0) {
                String newRequestString = charIndex > 0 ? result.substring(0, charIndex) : "";
                // When fewer than two characters follow the 255, the rest of the line is dropped.
                if (charIndex + 3 < result.length()) {
                    newRequestString += result.substring(charIndex + 3);
                }
                result = newRequestString;
            }
        } while (charIndex >= 0);
        return result.trim();
    }

    @Override
    public String toString()
    {
        return _requestType + " " + _parValueMap;
    }
}
