/*
 * Loads rows from an .xlsx workbook into database tables, deleting any existing row with the same
 * key values before each insert. The constructor passes each visible sheet to processSheet. A row
 * with a value in its first cell is a header holding a table name and then column names. A row
 * whose first cell is empty is data for the latest header. loadColumnNames sets the shared _table,
 * _columnList and _keyColumnIndexSet fields that the data methods read, so each header must come
 * before its data rows.
 */
package com.lanvivia.glbase.gldb;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.gllib.IGLLibEnums;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class GLDataLoaderXLS {
  /**
   * No grouping and at most 10 fraction digits, with trailing zeros dropped, so 42.0 becomes "42"
   * and 3.50 becomes "3.5".
   */
  private final DecimalFormat NumberFormat = new DecimalFormat("####################.##########");

  private XSSFWorkbook _workbook;
  private IGLTable _table;
  private List<IGLColumn> _columnList;
  private Set<Integer> _keyColumnIndexSet;

  /**
   * Constructs a new GLDataLoaderXLS
   * 
   * @param tables
   * @param inputFilename
   * @throws GLDBException
   */
  @SuppressWarnings("boxing")
  public GLDataLoaderXLS(IGLTable[] tables, String inputFilename) throws GLDBException {
    try {
      for (IGLTable table : tables) {
        if (table == null) {
          GLLog.major("Table is null:" + table);
        }
      }
      // The stream is closed in the finally block even when processSheet throws GLDBException,
      // which still reaches the caller; file and I/O errors are only logged.
      FileInputStream inputStream = new FileInputStream(inputFilename);
      try {
        _workbook = new XSSFWorkbook(inputStream);
        for (int sheetIndex = 0; sheetIndex < _workbook.getNumberOfSheets(); sheetIndex++) {
          if (!_workbook.isSheetHidden(sheetIndex)) {
            processSheet(_workbook.getSheetAt(sheetIndex));
          }
        }
      }
      finally {
        inputStream.close();
      }
    }
    catch (FileNotFoundException fnfe) {
      GLLog.major("File not found:" + inputFilename, fnfe);
    }
    catch (IOException ioe) {
      GLLog.major("I/O error in file:" + inputFilename, ioe);
    }
  }

  private void deleteDBRow(List<String> cellDataList) throws GLDBException {
    // Without key columns nothing identifies an existing row, so the row is only inserted.
    if (_keyColumnIndexSet.isEmpty()) {
      return;
    }
    GLSQL deleteSQL = GLSQL.delete(_table);
    // Each key column adds an equality condition, so a key of two columns deletes only rows
    // matching both values.
    for (int columnIndex : _keyColumnIndexSet) {
      deleteSQL.whereAnd(_columnList.get(columnIndex), IGLDBEnums.EGLDBOp.Equals, cellDataList.get(columnIndex));
    }
    deleteSQL.execute();
  }

  private void insertDBRow(List<String> cellDataList) throws GLDBException {
    GLSQL insertSQL = GLSQL.insert(_table, false);
    for (int columnIndex = 0; columnIndex < _columnList.size(); columnIndex++) {
      String columnValue = cellDataList.get(columnIndex);
      // Blank values and unresolved (null) columns are left out of the insert entirely.
      if (!StringUtils.isBlank(columnValue) && _columnList.get(columnIndex) != null) {
        insertSQL.setValue(_columnList.get(columnIndex), columnValue);
      }
    }

    insertSQL.execute();
  }

  private void loadColumnNames(Row row) {
    _columnList = Lists.newArrayList();
    _keyColumnIndexSet = Sets.newTreeSet();
    Map<String, IGLColumn> columnMap = new TreeMap<String, IGLColumn>(String.CASE_INSENSITIVE_ORDER);
    boolean firstTime = true;
    for (Cell cell : row) {
      // The first defined cell is column 0, which processSheet has already checked is non-null,
      // and it holds the table name.
      if (firstTime) {
        String tableName = cell.getStringCellValue();
        _table = GLDBUtil.getTableUsingTableName(tableName);
        if (_table == null) {
          GLLog.major("Table " + tableName + " not found on line " + (row.getRowNum() + 1));
          // _table stays null, so processSheet skips the data rows until the next valid header.
          break;
        }
        for (Enum<?> column : _table.getColumnEnumClass().getEnumConstants()) {
          columnMap.put(column.toString(), (IGLColumn)column);
        }
        firstTime = false;
        continue;
      }

      if (cell != null && cell.getCellType() == Cell.CELL_TYPE_STRING) {
        String columnName = cell.getStringCellValue();
        // A leading "*" marks a key column; its index is the position it will take in _columnList,
        // e.g. the third named column gets index 2.
        if (columnName.startsWith("*")) {
          columnName = columnName.substring(1);
          _keyColumnIndexSet.add(_columnList.size());
        }
        final IGLColumn column = columnMap.get(columnName);
        if (column == null) {
          GLLog.major("The column " + _table + "." + columnName + " is not defined in the column enums");
          _keyColumnIndexSet.remove(Integer.valueOf(_columnList.size()));
          // A null placeholder keeps later columns aligned with their cell positions, and the key
          // mark is withdrawn so deleteDBRow never uses a missing column.
          _columnList.add(null);
          continue;
        }
        _columnList.add(columnMap.get(columnName));
      }
    }
  }

  private void loadDataFromRow(Row row) throws GLDBException {
    List<String> cellDataList = Lists.newArrayList();
    for (int columnIndex = 0; columnIndex < _columnList.size(); columnIndex++) {
      // Cell 0 is the empty marker column, so list position i reads spreadsheet column i + 1.
      Cell cell = row.getCell(columnIndex + 1);
      String cellValue = "";
      if (cell != null) {
        switch (cell.getCellType()) {
          case Cell.CELL_TYPE_NUMERIC:
            cellValue = NumberFormat.format(cell.getNumericCellValue());
            break;
          case Cell.CELL_TYPE_STRING:
            cellValue = cell.getStringCellValue();
            break;
          case Cell.CELL_TYPE_FORMULA:
            // Formula cells are read through their cached result, as a string or else as a number.
            if (cell.getCachedFormulaResultType() == Cell.CELL_TYPE_STRING) {
              cellValue = cell.getStringCellValue();
            } else {
              cellValue = NumberFormat.format(cell.getNumericCellValue());
            }
            break;
          default:
            // Do Nothing
            break;
        }
      }
      cellDataList.add(cellValue);
    }
    // Each data row is a replace: matching rows are deleted first, then the new row is inserted.
    if (cellDataList.size() > 0) {
      deleteDBRow(cellDataList);
      insertDBRow(cellDataList);
    }
  }

  private void processSheet(XSSFSheet sheet_) throws GLDBException {
    // The thread log level is lowered for the whole sheet and restored in finally, even if a row
    // fails.
    IGLLibEnums.EGLLogLevel saveLogLevel = GLLog.setThreadLogLevel(IGLLibEnums.EGLLogLevel.Minor);
    try {
      for (Row row : sheet_) {
        Cell cell = row.getCell(0);
        if (cell != null) {
          // A first cell starting with "//" marks a comment row, which is skipped and leaves the
          // current header in force.
          if (!cell.getStringCellValue().startsWith("//")) {
            loadColumnNames(row);
          }
          continue;
        }
        if (_table != null) {
          loadDataFromRow(row);
        }
      }
    }
    finally {
      GLLog.setThreadLogLevel(saveLogLevel);
    }
  }
}
