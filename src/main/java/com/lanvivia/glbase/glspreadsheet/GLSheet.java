/*
 * Writes a sheet row by row and cell by cell, left to right, on top of an XSSFSheet, with styles
 * looked up by name in the owning workbook. createColumn must be called for every column while
 * only the heading row exists: it sets the width, writes the heading cell and records a default
 * style for that column index. Later createCell calls fill the current row at the next column and
 * fall back to that recorded style when none is given, while createRow starts a fresh row after
 * the last one. The current row and its cell count are shared state, so cells always land in the
 * most recently created row.
 */
package com.lanvivia.glbase.glspreadsheet;

import com.google.common.collect.Lists;
import com.lanvivia.glbase.glspreadsheet.IGLSpreadsheetEnums.ESpreadsheetExceptionType;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public class GLSheet {

    /**
     * Row that createCell writes into, null until the first row is made; the counter below is the
     * column index the next cell takes.
     */
    private XSSFRow                       _currentRow;
    private int                           _currentRowNumberOfCells;
    /**
     * Default style per column index, filled by createColumn; entries may be null, and its size is
     * the number of columns defined.
     */
    private final List<GLCellStyle>       _defaultColumnCellStyleList;
    private final String                  _name;
    private final GLWorkbook              _workbook;
    private final XSSFSheet               _xssfSheet;

    GLSheet(final GLWorkbook workbook, final XSSFSheet sheet, final String name,
            final int numberOfColumnsToFreeze, final int numberOfRowsToFreeze) {
        _workbook = workbook;
        _xssfSheet = sheet;
        _name = name;
        _defaultColumnCellStyleList = Lists.newArrayList();
        // Freezes the given number of leading columns and rows; POI takes the column count first.
        _xssfSheet.createFreezePane(numberOfColumnsToFreeze, numberOfRowsToFreeze);
    }

    public XSSFCell createCell() {
        return createCell((GLCellStyle)null);
    }

    public XSSFCell createCell(final GLCellStyle cellStyle) {
        // The index is read before a lazily created first row, but the counter is still zero then,
        // so the first cell lands in column 0.
        final int columnIndex = _currentRowNumberOfCells;
        if (_currentRow == null) {
            createRow();
        }
        final XSSFCell result = _currentRow.createCell(columnIndex);
        _currentRowNumberOfCells++;
        // Without an explicit style the column's default from createColumn applies if one exists
        // for this index; cells beyond the defined columns, or in columns without a default, keep
        // the XSSF default.
        if (cellStyle == null) {
            if (columnIndex < _defaultColumnCellStyleList.size()
                && _defaultColumnCellStyleList.get(columnIndex) != null) {
                result.setCellStyle(_defaultColumnCellStyleList.get(columnIndex).getXSSFCellStyle());
            }
        } else {
            result.setCellStyle(cellStyle.getXSSFCellStyle());
        }
        return result;
    }

    public XSSFCell createCell(final String cellStyleName, final Object value) throws GLSpreadsheetException {
        final GLCellStyle cellStyle = _workbook.getCellStyle(cellStyleName);
        if (cellStyle == null) {
            throw new GLSpreadsheetException(ESpreadsheetExceptionType.UnknownCellStyle, cellStyleName,
                                             "GLSheet.createcell");
        }
        return createCell(cellStyle, value);
    }

    public XSSFCell createCell(final Object value) {
        return createCell((GLCellStyle)null, value);
    }

    public XSSFCell createCell(final GLCellStyle cellStyle, final Object value) {
        final XSSFCell result = createCell(cellStyle);
        // Calendar is tested before Date and anything unrecognised is stored as its toString text;
        // a Number becomes a double, so a long above 2^53 can lose its low digits.
        if (value instanceof String) {
            result.setCellValue((String)value);
        } else if (value instanceof Number) {
            final double valueAsDouble = ((Number)value).doubleValue();
            result.setCellValue(valueAsDouble);
        } else if (value instanceof Boolean) {
            result.setCellValue(((Boolean)value).booleanValue());
        } else if (value instanceof Calendar) {
            result.setCellValue((Calendar)value);
        } else if (value instanceof Date) {
            result.setCellValue((Date)value);
        } else if (value instanceof RichTextString) {
            result.setCellValue((RichTextString)value);
        } else if (value == null) {
            // A null value goes through the String overload, which POI turns into a blank cell.
            result.setCellValue((String)null);
        } else {
            result.setCellValue(value.toString());
        }
        return result;
    }

    public void createColumn(final String heading, final String headingCellStyleName,
            final String defaultColumnCellStyleName, final int widthInCharacters) throws GLSpreadsheetException {
        // The new column's index is the count of columns defined so far, e.g. 3 for the fourth
        // column, which decides whether the _even or _odd style variant is tried.
        final int columnIndex = _defaultColumnCellStyleList.size();
        GLCellStyle headingCellStyle;
        if (StringUtils.isBlank(headingCellStyleName)) {
            headingCellStyle = null;
        } else {
            headingCellStyle = getCellStyleEvenOrOdd(columnIndex, headingCellStyleName);
            if (headingCellStyle == null) {
                throw new GLSpreadsheetException(ESpreadsheetExceptionType.UnknownCellStyle, headingCellStyleName,
                                                 "GLSheet.createColumn 1");
            }
        }
        GLCellStyle defaultColumnCellStyle;
        if (StringUtils.isBlank(defaultColumnCellStyleName)) {
            defaultColumnCellStyle = null;
        } else {
            defaultColumnCellStyle = getCellStyleEvenOrOdd(columnIndex, defaultColumnCellStyleName);
            if (defaultColumnCellStyle == null) {
                throw new GLSpreadsheetException(ESpreadsheetExceptionType.UnknownCellStyle,
                                                 defaultColumnCellStyleName, "GLSheet.createColumn 2");
            }
        }
        createColumn(heading, headingCellStyle, defaultColumnCellStyle, widthInCharacters);
    }

    public void createColumn(final String heading, final GLCellStyle headingCellStyle,
            final GLCellStyle defaultColumnCellStyle, final int widthInCharacters) throws GLSpreadsheetException {
        final int columnIndex = _defaultColumnCellStyleList.size();
        // A row beyond row 0 means detail rows have started, and a new column is then refused.
        if (_xssfSheet.getLastRowNum() > 0) {
            throw new GLSpreadsheetException(ESpreadsheetExceptionType.ColumnCreatedAfterDetailRow, "",
                                             "GLSheet.createColumn 3");
        }
        if (widthInCharacters > 0) {
            // POI measures width in 1/256 of a character, so 20 characters becomes 5120; zero or a
            // negative value keeps the default width.
            _xssfSheet.setColumnWidth(columnIndex, widthInCharacters * 256);
        }
        // The heading is written before the column's default is appended, so a heading without its
        // own style never picks up the column default inside createCell.
        createCell(headingCellStyle, heading);
        if (defaultColumnCellStyle != null) {
            // The default is also recorded as the sheet column's own default style in the
            // XSSFSheet.
            _xssfSheet.setDefaultColumnStyle(columnIndex, defaultColumnCellStyle.getXSSFCellStyle());
        }
        // Added even when null so list position keeps matching column index.
        _defaultColumnCellStyleList.add(defaultColumnCellStyle);
    }

    public XSSFRow createRow() {
        // @formatter:off
        final XSSFRow firstRow = _xssfSheet.getRow(0);
        // Row 0 is used when the sheet has no first row; otherwise the new row goes right after
        // the last one, and the cell counter restarts at column 0.
        final int     rowIndex = (firstRow == null ? 0 : _xssfSheet.getLastRowNum() + 1);
        _currentRow = _xssfSheet.createRow(rowIndex);
        _currentRowNumberOfCells = 0;
        return _currentRow;
        // @formatter:on
    }

    /**
     * Tries the name with a parity suffix first, e.g. "detail" in column 3 looks up "detail_odd"
     * and in column 0 "detail_even", then falls back to the plain name; null if neither exists.
     */
    private GLCellStyle getCellStyleEvenOrOdd(final int columnIndex, final String cellStyleName) {
        GLCellStyle result =
                _workbook.getCellStyle(new StringBuilder(String.valueOf(cellStyleName)).append(columnIndex % 2 == 0 ? "_even" : "_odd")
                                                                       .toString());
        if (result == null) {
            result = _workbook.getCellStyle(cellStyleName);
        }
        return result;
    }

    public String getName() {
        return _name;
    }

    public XSSFSheet getXSSFSheet() {
        return _xssfSheet;
    }

}
