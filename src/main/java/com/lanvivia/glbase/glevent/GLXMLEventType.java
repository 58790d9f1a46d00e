package com.lanvivia.glbase.glevent;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * <p>
 * Normal instantiation of an object of this type is done as follows:<br>
 * thisObject = GLXMLEventType.lookup(thisObjectsStringValue);
 */
public final class GLXMLEventType
{
    /**
     * Unknown is built directly, not through create, and has no matching type.
     */
    public static final GLXMLEventType Unknown            = new GLXMLEventType(null, false, "");
    /**
     * Keys are matched without regard to case. Nothing shown here adds entries, so lookup returns
     * Unknown unless entries are put in from elsewhere.
     */
    private static Map<String, GLXMLEventType> _xMLEventTypeMap = Maps.newTreeMap(String.CASE_INSENSITIVE_ORDER);
    private final boolean                      _containsChildElement;
    private GLXMLEventType                     _matchingGLXMLEventType;
    private final String                       _requiredAttributes;

    public static GLXMLEventType create(GLXMLEventType matchingGLXMLEventType,
                                        boolean containsChildElement,
                                        String requiredAttributes)
    {
        return new GLXMLEventType(matchingGLXMLEventType,containsChildElement,requiredAttributes);
    }

    /**
     * Locate and return the GLXMLEventType associated with the event type passed, or GLXMLEventType.Unknown
     * if there isn't one.
     * @param EventTypeAsString is the event type to find
     * @return the found GLXMLEventType or GLXMLEventType.Unknown if isn't one for EventTypeAsString
     */
    public static GLXMLEventType lookup(final String EventTypeAsString)
    {
        GLXMLEventType result;
        // A case-insensitive TreeMap throws on a null key; that exception is caught here and maps
        // to Unknown.
        try {
	    result = _xMLEventTypeMap.get(EventTypeAsString);
            if (result == null) {
                result = Unknown;
            }
        } catch (final Exception e) {
            result = Unknown;
        }
        return result;
    }

    private GLXMLEventType(GLXMLEventType matchingGLXMLEventType,
                           boolean containsChildElement,
                           String requiredAttributes)
    {
        // With a null argument the field keeps its default of null.
        if (matchingGLXMLEventType != null) {
            _matchingGLXMLEventType = matchingGLXMLEventType;
        }
        _containsChildElement = containsChildElement;
        _requiredAttributes = requiredAttributes;
    }


    public boolean getContainsChildElement()
    {
        return _containsChildElement;
    }

    public GLXMLEventType getMatchingGLXMLgetEventType()
    {
        return _matchingGLXMLEventType;
    }

    public String getRequiredAttributes()
    {
        return _requiredAttributes;
    }
}
