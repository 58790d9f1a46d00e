/*
 * Checked exception for building spreadsheets that carries a category and the place it was raised,
 * both readable by callers and both folded into its message.
 */
package com.lanvivia.glbase.glspreadsheet;

import com.lanvivia.glbase.glspreadsheet.IGLSpreadsheetEnums.ESpreadsheetExceptionType;

import org.apache.commons.lang3.StringUtils;

public class GLSpreadsheetException extends Exception {

    private String                                      _location;
    private final ESpreadsheetExceptionType _spreadsheetExceptionType;

    public GLSpreadsheetException(final ESpreadsheetExceptionType spreadsheetExceptionType,
            final String additionalInfo, final String location) {
        // The message is the type name, then " (info)" unless the info is blank, then "
        // [location]" unless the location is blank; e.g. UnknownColor with "teal" and
        // "GLFont.setColor" gives "UnknownColor (teal) [GLFont.setColor]".
        super(new StringBuilder(spreadsheetExceptionType.name()).append(StringUtils.isBlank(additionalInfo) ? ""
                : new StringBuilder(" (").append(additionalInfo).append(")").toString()).append(StringUtils
                                                                                                        .isBlank(location) ? "" : new StringBuilder(" [")
                                                                                                                                           .append(location)
                                                                                                                                           .append("]")
                                                                                                                                           .toString())
                                                   .toString());
        _spreadsheetExceptionType = spreadsheetExceptionType;
        _location = location;
    }

    public String getLocation() {
        return _location;
    }

    public ESpreadsheetExceptionType getSpreadsheetExceptionType() {
        return _spreadsheetExceptionType;
    }

}
