/*
 * Keeps a static, case-insensitive registry of admin request types, each with help text,
 * parameter-count limits and its own list of receivers. Request text is resolved to a registered
 * type by partial key matching, with the Ambiguous and Unknown sentinels for failures. When a
 * request is dispatched, receivers registered for all types run first, followed by the receivers
 * of that type until one writes a response.
 */
package com.lanvivia.glbase.glnet;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.gllib.GLUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

public class GLAdminRequestType
{
    /**
     * These sentinels are created during static initialization through create, so they are also
     * stored in the registry.
     */
    public static final GLAdminRequestType Ambiguous = create("***Ambiguous***", "Ambiguous request type", 0, 0);
    public static final GLAdminRequestType Unknown = create("***Unknown***", "Unknown request type", 0, 0);

    private static List<IGLAdminRequestReceiver> _allAdminRequestReceiverList = Lists.newArrayList();
    /**
     * This has no initializer because create runs for the sentinel fields above before later field
     * initializers run; create builds it lazily instead.
     */
    private static TreeMap<String, GLAdminRequestType> _requestTypeMap;
    private final List<IGLAdminRequestReceiver> _adminRequestReceiverList;
    private final CharSequence _helpString;
    private final int _maxPars;
    private final int _minPars;
    private final String _requestTypeString;

    /**
     * Registers a new type and returns it, or, for a name already present ignoring case, logs a
     * duplicate and returns the existing type unchanged.
     */
    public static GLAdminRequestType create(final String adminRequestTypeString, final CharSequence helpString, final int minPars, final int maxPars)
    {
        GLAdminRequestType result = null;
        if (_requestTypeMap == null) {
            _requestTypeMap = Maps.newTreeMap(String.CASE_INSENSITIVE_ORDER);
        }
        result = _requestTypeMap.get(adminRequestTypeString);
        if (result == null) {
            result = new GLAdminRequestType(adminRequestTypeString, helpString.toString(), minPars, maxPars);
            _requestTypeMap.put(result.getRequestTypeString(), result);
        } else {
            GLLog.major("Duplicate admin request type:" + adminRequestTypeString);
        }
        return result;
    }

    public static Collection<GLAdminRequestType> getAllRequestTypes()
    {
        return _requestTypeMap.values();
    }

    /**
     * A null key from the partial-match helper maps to Unknown and an empty key maps to Ambiguous;
     * any other key is returned from the registry.
     */
    static GLAdminRequestType lookup(final String adminRequestTypeString)
    {
        final String requestTypeKey = GLUtil.lookupForPartialMatch(_requestTypeMap, adminRequestTypeString);
        GLAdminRequestType result;
        if (requestTypeKey == null) {
            result = Unknown;
        } else if (requestTypeKey.length() == 0) {
            result = Ambiguous;
        } else {
            result = _requestTypeMap.get(requestTypeKey);
        }
        return result;
    }

    public static void registerForAllAdminRequestReceiver(final IGLAdminRequestReceiver adminRequestReceiver)
    {
        _allAdminRequestReceiverList.add(adminRequestReceiver);
    }

    private GLAdminRequestType(final String adminRequestTypeString, final CharSequence helpString, final int minPars, final int maxPars)
    {
        _requestTypeString = adminRequestTypeString;
        _helpString = helpString;
        _minPars = minPars;
        _maxPars = maxPars;
        _adminRequestReceiverList = Lists.newArrayList();
    }

    /**
     * The result comes only from the all-type receivers; the type's own receivers just append to
     * the response.
     */
    IGLNetEnums.EGLAdminRequestResult dispatch(final StringBuilder responseSB, final GLAdminRequest adminRequest)
    {
        final IGLNetEnums.EGLAdminRequestResult result = dispatchAll(responseSB, adminRequest);
        if (_adminRequestReceiverList != null) {
            // The type's receivers run newest first and stop as soon as the response buffer is
            // non-empty, so they are skipped entirely if an all-type receiver already wrote
            // output.
            for (int i = _adminRequestReceiverList.size() - 1; i >= 0 && responseSB.length() == 0; --i) {
                try {
                    _adminRequestReceiverList.get(i).processAdminRequest(adminRequest, responseSB);
                } catch (final Exception e) {
                    GLLog.minor("Admin request dispatch failed", e);
                }
            }
        }
        return result;
    }

    private IGLNetEnums.EGLAdminRequestResult dispatchAll(final StringBuilder responseSB, final GLAdminRequest adminRequest)
    {
        IGLNetEnums.EGLAdminRequestResult result = IGLNetEnums.EGLAdminRequestResult.NotProcessed;
        // Every all-type receiver runs, newest first, and each overwrites the result, so the
        // first-registered receiver's value is returned; with none registered the result is
        // NotProcessed.
        for (int i = _allAdminRequestReceiverList.size() - 1; i >= 0; --i) {
            result = _allAdminRequestReceiverList.get(i).processAdminRequest(adminRequest, responseSB);
        }
        return result;
    }

    public String getHelpStringFirstLine()
    {
        String result = _helpString.toString();
        final int returnIndex = result.indexOf('\r');
        final int linefeedIndex = result.indexOf('\n');
        // A line break at index 0 is ignored, and 999 stands in for an absent break so that the
        // minimum picks the break that is present, e.g. "Show\r\nmore" gives "Show".
        if (returnIndex > 0 || linefeedIndex > 0) {
            final int firstReturnIndex = returnIndex > 0 ? returnIndex : 999;
            final int firstLinefeedIndex = linefeedIndex > 0 ? linefeedIndex : 999;
            result = result.substring(0, GLUtil.minIntValue2(firstReturnIndex, firstLinefeedIndex));
        }
        return result;
    }

    public int getMaxPars()
    {
        return _maxPars;
    }

    public int getMinPars()
    {
        return _minPars;
    }

    public String getRequestTypeString()
    {
        return _requestTypeString;
    }

    public Appendable helpAppend(final Appendable appendable)
    {
        // A null target gets a fresh StringBuilder, which is returned so callers can read the
        // text.
        final Appendable result = appendable == null ? new StringBuilder(100) : appendable;
        try {
            result.append("Help for: ").append(toString()).append("\r\n");
            // Bare line feeds in the help text are widened to CR LF to match the header line
            // above.
            result.append(_helpString.toString().replaceAll("\n", "\r\n"));
        } catch (final IOException e) {}
        return result;
    }

    public void registerAdminRequestReceiver(final IGLAdminRequestReceiver adminRequestReceiver)
    {
        _adminRequestReceiverList.add(adminRequestReceiver);
    }

    @Override
    public String toString()
    {
        return _requestTypeString;
    }

    public void unregisterAdminRequestReceiver(final IGLAdminRequestReceiver adminRequestReceiver)
    {
        _adminRequestReceiverList.remove(adminRequestReceiver);
    }

}
