package com.lanvivia.glbase.gldb;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.lanvivia.glbase.gllib.GLLog;

import java.util.Map;
import java.util.Set;

/**
 * A Data Source meta data repository
 */
public class GLMetaDataRepository {
  /**
   * The data source associated with this repository
   */
  private               GLDataSource                     _dataSource;
  /**
   * The column meta data keyed by a Table Column enum for a data source
   */
  private final         Map<IGLColumn,GLColumnMetaData>  _columnMetaDataByColumnMap;
  /**
   * The column meta data keyed by a Table.Column name for a data source
   */
  private final         Map<String,GLColumnMetaData>     _columnMetaDataByColumnNameMap;
  /**
   * The set of names of tables for which meta data have been loaded
   */
  private final         Set<String>                      _loadedTableNameSet;
  /**
   * The map of table/view meta data keyed by table name for a data source
   */
  private final         Map<String,GLResultSetMetaData>  _tableMetaDataByTableNameMap;

  //------------------------------------------------------------------------------------------------------------------
  /**
   * Constructor
   *
   * @param dataSource A data source descriptor
   */
  GLMetaDataRepository(final GLDataSource dataSource) {
    _dataSource = dataSource;

    _columnMetaDataByColumnMap = Maps.newHashMap();
    // Case-insensitive keys let "Orders.Id" and "ORDERS.ID" find the same entry, whatever case the
    // caller or the database uses.
    _columnMetaDataByColumnNameMap = Maps.newTreeMap(String.CASE_INSENSITIVE_ORDER);
    _loadedTableNameSet = Sets.newHashSet();
    _tableMetaDataByTableNameMap = Maps.newTreeMap(String.CASE_INSENSITIVE_ORDER);
  }

  //------------------------------------------------------------------------------------------------------------------
  void addColumnMetaDataForTable(final IGLTable table) throws GLDBException {
    // Each table is loaded at most once, and a table with no column enum class is skipped.
    if ((table == null) || _loadedTableNameSet.contains(table.toString()) || (table.getColumnEnumClass() == null)) {
      return;
    }
    // The table is marked before it is loaded, so this method does not retry it if the load
    // throws.
    _loadedTableNameSet.add(table.toString());
    _dataSource.getDBType().loadMetaDataForOneTable(_dataSource, table.toString());
    for (final Enum<?> column : table.getColumnEnumClass().getEnumConstants()) {
      // Uses the same "Table.Column" key format that addTableMetaData stores.
      final String columnName = table.toString() + "." + column.toString();
      final GLColumnMetaData columnMetaData = getColumnMetaData(columnName);
      // Columns with no stored meta data, or whose enum is not an IGLColumn, are left out of the
      // enum map.
      if ((columnMetaData != null) && column instanceof IGLColumn) {
        _columnMetaDataByColumnMap.put((IGLColumn)column, columnMetaData);
      }
    }
  }

  //------------------------------------------------------------------------------------------------------------------
  void addTableMetaData(final String tableName, final GLResultSetMetaData tableMetaData) {
    _tableMetaDataByTableNameMap.put(tableName, tableMetaData);
    // Kept only so the log can say which column came before a null entry.
    GLColumnMetaData prevColumnMetaData = null;

    for (final GLColumnMetaData columnMetaData : tableMetaData.getColumnMetaDataList()) {
      if (columnMetaData == null) {
        GLLog.major(
          "Column meta data is null for table:" + tableName + " (Previous:" + prevColumnMetaData + ")");
      }
      else {
        _columnMetaDataByColumnNameMap.put(tableName + "." + columnMetaData.getName(), columnMetaData);
      }
      prevColumnMetaData = columnMetaData;
    }
  }

  //------------------------------------------------------------------------------------------------------------------
  void close() {
    // Cached meta data stay readable; only the data source reference is released.
    _dataSource = null;
  }

  //------------------------------------------------------------------------------------------------------------------
  /**
   * Return the column meta data identified by a table column enum
   *
   * @param column A table column enum
   */
  public GLColumnMetaData getColumnMetaData(final IGLColumn column) {
    GLColumnMetaData result = _columnMetaDataByColumnMap.get(column);

    // A stored null with its key present is a cached miss, and containsKey tells it apart from a
    // column never looked up, so failed lookups are not repeated.
    if (result == null) {
      if (!_columnMetaDataByColumnMap.containsKey(column)) {
        final IGLTable tableEnum = GLDBUtil.getTableUsingColumn(column);

        if (tableEnum == null) {
          // Caches the miss for a column whose table cannot be found.
          _columnMetaDataByColumnMap.put(column, null);
        }
        else {
          try {
            _dataSource.getDBType().loadMetaDataForOneTable(_dataSource, tableEnum.toString());
            addColumnMetaDataForTable(tableEnum);
          }
          catch (final GLDBException ex) {
            _columnMetaDataByColumnMap.put(column, null);
          }
        }
        // Re-read after loading; this is still null if the load did not produce this column.
        result = _columnMetaDataByColumnMap.get(column);
      }
    }
    return (result);
  }

  //------------------------------------------------------------------------------------------------------------------
  /**
   * Return the column meta data identified by a table.column name
   *
   * @param columnName A table.column name
   */
  public GLColumnMetaData getColumnMetaData(final String columnName) {
    GLColumnMetaData result = _columnMetaDataByColumnNameMap.get(columnName);

    if (result == null) {
      if (!_columnMetaDataByColumnNameMap.containsKey(columnName)) {
        final int indexOfPeriod = columnName.indexOf('.');
        // A name with no period, or one starting with a period, gives "" as the table name. For
        // example "Orders.Id" gives "Orders".
        final String tableName = indexOfPeriod <= 0 ? "" : columnName.substring(0, indexOfPeriod);
        final IGLTable tableEnum = GLDBUtil.getTableUsingTableName(tableName);

        if (tableEnum == null) {
          _columnMetaDataByColumnNameMap.put(columnName, null);
        }
        else {
          try {
            _dataSource.getDBType().loadMetaDataForOneTable(_dataSource, tableEnum.toString());
          }
          catch (final GLDBException ex) {
            _columnMetaDataByColumnNameMap.put(columnName, null);
          }
        }
        // If the load succeeded but did not add this name, nothing is cached and the next call
        // tries again.
        result = _columnMetaDataByColumnNameMap.get(columnName);
      }
    }
    return (result);
  }

  //------------------------------------------------------------------------------------------------------------------
  /**
   * Return the table meta data for a table identified by a table name
   *
   * @param tableName A table name
   */
  public GLResultSetMetaData getTableMetaData(final String tableName) throws GLDBException {
    GLResultSetMetaData result = _tableMetaDataByTableNameMap.get(tableName);

    // A null stored under an existing key is returned as is, without reloading.
    if ((result == null) && !_tableMetaDataByTableNameMap.containsKey(tableName)) {
      result = _dataSource.getDBType().loadMetaDataForOneTable(_dataSource, tableName);
    }
    return (result);
  }
}
