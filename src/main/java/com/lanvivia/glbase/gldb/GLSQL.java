package com.lanvivia.glbase.gldb;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lanvivia.glbase.gldb.IGLDBEnums.EGLDBConj;
import com.lanvivia.glbase.gldb.IGLDBEnums.EGLDBException;
import com.lanvivia.glbase.gldb.IGLDBEnums.EGLDBOp;
import com.lanvivia.glbase.gldb.IGLDBEnums.EGLDBType;
import com.lanvivia.glbase.gldb.IGLDBEnums.EGLJoinType;
import com.lanvivia.glbase.gldb.IGLDBEnums.EGLSQLType;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.gllib.GLUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class GLSQL {
  static {
    GLLog.addDoNotLogPrefix("com.lanvivia.glbase.gldb.GLSQL");
  }

  private static class GLJoinDef {
    private final CharSequence   _condition;
    private final IGLTable       _joinTable;
    private final EGLJoinType    _joinType;

    /**
     * @param appendable
     *          if null the result will be created new using StringBuffer
     * @return the appendable that the join was appended to
     */
    public Appendable appendTo(Appendable appendable) {
      // StringBuffer and StringBuilder never throw IOException, so the ignored catch only matters
      // for other Appendables.
      Appendable sb = appendable == null ? new StringBuffer(50) : appendable;
      try {
        // The leading space lets joins follow the table name directly, giving " join-SQL T on
        // cond" for each join in turn.
        sb.append(" ").append(_joinType.getSQL()).append(" ").append(_joinTable.toString());
        sb.append(" on ").append(_condition);
      }
      catch (IOException ioe) {
        // Ignored
      }
      return sb;
    }

    /**
     * @param joinType
     *          one of the EGLJoinType consts
     * @param joinTable
     * @param condition
     */
    public GLJoinDef(EGLJoinType joinType, IGLTable joinTable, CharSequence condition) {

      super();

      _joinType = joinType;
      _joinTable = joinTable;
      _condition = condition;
    }
  }

  /**
   * These strings cap the paren count per call at 10. For IsNullOrBlank and IsNotNullOrBlank,
   * where() adds one paren on each side, so a caller passing 10 there goes over the cap.
   */
  private final static String CloseParens = "))))))))))";
  private final static String OpenParens  = "((((((((((";

  public static GLSQL delete(IGLTable table) throws GLDBException {
    return delete(table, null);
  }

  public static GLSQL delete(String tableName) throws GLDBException {
    return delete(tableName, null);
  }

  public static GLSQL delete(IGLTable table, String dataSourceName) throws GLDBException {
    return new GLSQL(EGLSQLType.Delete, table, dataSourceName);
  }

  public static GLSQL delete(String tableName, String dataSourceName) throws GLDBException {
    return new GLSQL(EGLSQLType.Delete, tableName, dataSourceName);
  }

  public static GLSQL insert(IGLTable table, boolean ignoreDuplicates) throws GLDBException {
    return insert(table, null, ignoreDuplicates);
  }

  public static GLSQL insert(String tableName, boolean ignoreDuplicates) throws GLDBException {
    return insert(tableName, null, ignoreDuplicates);
  }

  public static GLSQL insert(IGLTable table, String dataSourceName, boolean ignoreDuplicates) throws GLDBException {
    final GLSQL sql = new GLSQL(EGLSQLType.Insert, table, dataSourceName);
    sql._ignoreDuplicates = ignoreDuplicates;
    return sql;
  }

  public static GLSQL insert(String tableName, String dataSourceName, boolean ignoreDuplicates) throws GLDBException {
    final GLSQL sql = new GLSQL(EGLSQLType.Insert, tableName, dataSourceName);
    sql._ignoreDuplicates = ignoreDuplicates;
    return sql;
  }

  public static GLSQL select() throws GLDBException {
    // A single null column counts as blank, so select() selects "*".
    return select(new String[] { null });
  }

  public static GLSQL select(IGLColumn firstColumn, IGLColumn... columns) throws GLDBException {
    // The first column goes through select(String...), so it always comes first in the list.
    final GLSQL sql = select(firstColumn.toString());
    if (columns != null) {
      for (final IGLColumn column : columns) {
        sql.selectColumns(column.toString());
      }
    }
    return sql;
  }

  public static GLSQL select(String... columnSQL) throws GLDBException {
    return new GLSQL(EGLSQLType.Select, (IGLTable) null, (String) null).selectColumns(columnSQL);
  }

  public static GLSQL select(Collection<String> columnCollection) throws GLDBException {
    return new GLSQL(EGLSQLType.Select, (IGLTable) null, (String) null).selectColumns(columnCollection);
  }

  public static GLSQL update(IGLTable table) throws GLDBException {
    return GLSQL.update(table, null);
  }

  public static GLSQL update(String tableName) throws GLDBException {
    return update(tableName, null);
  }

  public static GLSQL update(IGLTable table, String dataSourceName) throws GLDBException {
    return new GLSQL(EGLSQLType.Update, table, dataSourceName);
  }

  public static GLSQL update(String tableName, String dataSourceName) throws GLDBException {
    return new GLSQL(EGLSQLType.Update, tableName, dataSourceName);
  }

  // This member is created once and re-used
  private final StringBuilder                   _tempSB;
  private final EGLSQLType                      _sqlType;
  private boolean                               _closeAtEOF;
  private LinkedHashMap<String, String>         _columnMap;
  private Map<String, String>                   _copyRowOverrideMap;
  private GLDataSource                          _dataSource;
  private List<String>                          _groupByList;
  private boolean                               _ignoreDuplicates;
  private List<GLJoinDef>                       _joinDefList;
  private int                                   _maxNumberOfRows;
  private StringBuilder                         _orderByClause;
  private GLResultSet                           _resultSet;
  private String                                _tableName;
  private IGLTable                              _table;
  private boolean                               _useExistsRow;
  private String                                _fromHint;
  private StringBuilder                         _whereClause;

  private GLSQL(EGLSQLType sqlType, IGLTable table, String dataSourceName) throws GLDBException {

    // The name-based constructor runs first. setTable then replaces the data source with the given
    // one or the table's own, and registers the table's column metadata.
    this(sqlType, table == null ? null : table.toString(), dataSourceName);
    setTable(table, dataSourceName);
  }

  @SuppressWarnings("boxing")
  private GLSQL(EGLSQLType sqlType, String tableName, String dataSourceName) throws GLDBException {
    super();

    _sqlType = sqlType;
    setTableName(tableName, dataSourceName);

    // Delete gets no column map, so _columnMap stays null for it. The column methods are therefore
    // limited to Insert, Select and Update.
    switch (_sqlType) {
      case Insert:
        _columnMap = Maps.newLinkedHashMap();
        break;
      case Select:
        _columnMap = Maps.newLinkedHashMap();
        break;
      case Update:
        _columnMap = Maps.newLinkedHashMap();
        break;
      default:
        break;
    }
    // Reused wherever SQL fragments are built
    _tempSB = new StringBuilder(100);
  }

  public GLSQL addFromHints(String... fromHints) throws GLDBException {
    ensureSQLTypeIn(EGLSQLType.Select);
    for (final String fromHint : fromHints) {
      // Hints are joined with commas, so an existing "A" plus "B" gives "A,B". A blank existing
      // hint starts fresh.
      _fromHint = new StringBuilder(StringUtils.isBlank(_fromHint) ? "" : (_fromHint + ",")).append(fromHint).toString();
    }
    return this;
  }

  public StringBuilder allRowsAsCSV(StringBuilder result, boolean isXML) throws GLDBException {
    return allRowsAsCSV(result, isXML, "\n", ',', '"');
  }

  public StringBuilder allRowsAsCSV(StringBuilder sb, boolean isXML, String lineSeparator, char csvSeparator, char csvDelimiter) throws GLDBException {
    ensureSQLTypeIn(EGLSQLType.Select);
    return _resultSet.getAllRowsAsCSV(sb, isXML, lineSeparator, csvSeparator, csvDelimiter);
  }

  public boolean asBoolean(IGLColumn column) throws GLDBException {
    return asBoolean(column.toString());
  }

  public boolean asBoolean(String columnName) throws GLDBException {
    ensureSQLTypeIn(EGLSQLType.Select);
    return _resultSet.asBoolean(columnName);
  }

  public Calendar asDate(IGLColumn column) throws GLDBException {
    return asDate(column.toString());
  }

  public Calendar asDate(String columnName) throws GLDBException {
    ensureSQLTypeIn(EGLSQLType.Select);
    return _resultSet.asDate(columnName);
  }

  public BigDecimal asDecimal(IGLColumn column) throws GLDBException {
    return asDecimal(column.toString());
  }

  public BigDecimal asDecimal(String columnName) throws GLDBException {
    ensureSQLTypeIn(EGLSQLType.Select);
    return _resultSet.asDecimal(columnName);
  }

  public int asInt(IGLColumn column) throws GLDBException {
    return asInt(column.toString());
  }

  public int asInt(String columnName) throws GLDBException {
    ensureSQLTypeIn(EGLSQLType.Select);
    return _resultSet.asInt(columnName);
  }

  public long asLong(IGLColumn column) throws GLDBException {
    return asLong(column.toString());
  }

  public long asLong(String columnName) throws GLDBException {
    ensureSQLTypeIn(EGLSQLType.Select);
    return _resultSet.asLong(columnName);
  }

  public Object asObject(IGLColumn column) throws GLDBException {
    return asObject(column.toString());
  }

  public Object asObject(String columnName) throws GLDBException {
    ensureSQLTypeIn(EGLSQLType.Select);
    return _resultSet.asObject(columnName);
  }

  public String asString(IGLColumn column) throws GLDBException {
    return asString(column.toString());
  }

  public String asString(String columnName) throws GLDBException {
    ensureSQLTypeIn(EGLSQLType.Select);
    return _resultSet.asString(columnName);
  }

  private void buildNonSelectSQL() throws GLDBException {

    ensureSQLTypeIn(EGLSQLType.Delete, EGLSQLType.Insert, EGLSQLType.Update);
    if (_tableName == null) {
      throw new GLDBException(EGLDBException.MissingTableName);
    }
    // Delete and Update refuse to build without a where clause, so these statements never run
    // unconditioned through this method.
    if (((_sqlType == EGLSQLType.Delete) || (_sqlType == EGLSQLType.Update)) && StringUtils.isBlank(_whereClause)) {
      throw new GLDBException(EGLDBException.WhereClauseIsRequired);
    }
    // Insert and Update need at least one value from setValue. On Insert, values skipped as null
    // or empty count as missing.
    if (((_sqlType == EGLSQLType.Insert) || (_sqlType == EGLSQLType.Update)) && ((_columnMap == null) || (_columnMap.size() == 0))) {
      throw new GLDBException(EGLDBException.ColumnValuesAreRequired);
    }

    // _tempSB holds the built statement. execute passes it straight to execSQL and getSQL returns
    // it, so nothing may reuse the buffer in between.
    _tempSB.setLength(0);
    _tempSB.append(_sqlType.getTableSQL());

    // MySQL and Derby need "delete from"
    _tempSB.append(((_sqlType == EGLSQLType.Delete) && ((_dataSource.getDBType().getDBType() == EGLDBType.MySQL)
        || (_dataSource.getDBType().getDBType() == EGLDBType.Derby))) ? " from " : " ");
    _tempSB.append(_tableName);

    if (_sqlType == EGLSQLType.Insert) {

      boolean firstColumn = true;
      // Names and values are walked in the same LinkedHashMap order, so they line up. For example,
      // {A=1, B='x'} gives " (A,B) values (1,'x')" after the table name.
      for (final String columnName : _columnMap.keySet()) {
        _tempSB.append(firstColumn ? " (" : ",");
        firstColumn = false;
        _tempSB.append(columnName);
      }
      firstColumn = true;
      for (final String columnValue : _columnMap.values()) {
        _tempSB.append(firstColumn ? ") values (" : ",");
        firstColumn = false;
        _tempSB.append(columnValue);
      }
      _tempSB.append(")");
    }
    else if (_sqlType == EGLSQLType.Update) {

      boolean firstColumn = true;
      // For example, {A=1, B='x'} gives " set A=1,B='x'".
      for (final Entry<String, String> columnEntry : _columnMap.entrySet()) {
        _tempSB.append(firstColumn ? " set " : ",");
        firstColumn = false;
        _tempSB.append(columnEntry.getKey()).append("=").append(columnEntry.getValue());
      }
    }

    // Match for *update and *delete - both support a where clause
    if (((_sqlType == EGLSQLType.Delete) || (_sqlType == EGLSQLType.Update)) && !StringUtils.isBlank(_whereClause)) {
      _tempSB.append(" where ").append(_whereClause);
    }
  }

  private GLResultSet buildResultSet() throws GLDBException {

    // For a select, the column map values are null and only the keys are passed as column SQL.
    // Joins, group by and order by are set only when some were added.
    _resultSet = GLResultSet.create("", _dataSource, null, _closeAtEOF);
    _resultSet.setMaxNumberOfRows(_maxNumberOfRows);
    _resultSet.setUseExistsRow(_useExistsRow);
    _resultSet.addColumnSQL(_columnMap.keySet());
    _resultSet.setTable(_table);
    _resultSet.setTableName(_tableName);
    _resultSet.setFromHint(_fromHint);
    if (_joinDefList != null) {
      _resultSet.setJoinClause(getJoinClause());
    }
    _resultSet.setWhereClause(_whereClause);
    if (_groupByList != null) {
      _resultSet.setGroupByClause(getGroupByClause());
    }
    if (_orderByClause != null) {
      _resultSet.setOrderBy(_orderByClause);
    }
    return _resultSet;
  }

  public void close() throws GLDBException {
    // A second close finds _resultSet null and does nothing.
    if (_resultSet != null) {
      _resultSet.close();
      _resultSet = null;
    }
  }

  /**
   * Copy the current row into the table of the open result set. This method also uses the values provided via <code>copyRowAddOverride</code> instead of the values from the
   * current row if that column name is specified for this purpose.
   * @throws GLDBException
   * @see #copyRowAddOverride(IGLColumn, Object)
   * @see #copyRowAddOverride(IGLColumn, Object, boolean)
   * @see #copyRowAddOverrideDate(IGLColumn, Object)
   * @see #copyRowAddOverrideDate(IGLColumn, Object, boolean)
   * @see #copyRowRemoveOverride(IGLColumn)
   */
  public void copyRow() throws GLDBException {

    ensureSQLTypeIn(EGLSQLType.Select);
    // copyRow reads the current row, so the query must be open and positioned by next().
    if (!isOpen()) {
      throw new GLDBException(EGLDBException.QueryIsNotOpen);
    }
    // The override map is never cleared here, so overrides apply to every later copyRow until
    // removed.
    createCopyRowOverrideMap();
    // The copy goes to the result set's table on the same data source with duplicates not ignored,
    // so a duplicate key throws.
    final GLSQL copySQL = GLSQL.insert(_resultSet.getTable(), _dataSource.getName(), false);

    // Overrides go in first, so they lead the insert's column list. The remaining columns follow
    // in result-set order.
    for (final Entry<String, String> columnEntry : _copyRowOverrideMap.entrySet()) {
      copySQL._columnMap.put(columnEntry.getKey(), columnEntry.getValue());
    }

    // Process the columns that are not overridden
    for (final String columnName : _resultSet.getColumnNameIterable()) {

      // An override suppresses the source value only when its key equals the result-set column
      // name exactly.
      if (!_copyRowOverrideMap.containsKey(columnName)) {

        _tempSB.setLength(0);
        // _tempSB is reset for each column, and toString takes a copy before the next column
        // overwrites it.
        GLDBUtil.formatForSQL(_tempSB, _dataSource, _resultSet.asObject(columnName));
        copySQL._columnMap.put(columnName, _tempSB.toString());

      }
    }
    copySQL.execute();
  }

  /**
   * Add an override for a column - when {@link #copyRow()} is executed, if this override exists for the column, the supplied object value is used for the field. If the override isn't added
   * for the column then the value from the current position in the source query is used for that field.
   * <p>
   * For example, the value for a CreateDate field can be set to the current date/time instead of using the source value.
   * @param column
   *          the column
   * @param value
   *          the value to use
   * @throws GLDBException
   * @see #copyRow()
   * @see #copyRowAddOverride(IGLColumn, Object, boolean)
   * @see #copyRowAddOverrideDate(IGLColumn, Object)
   * @see #copyRowAddOverrideDate(IGLColumn, Object, boolean)
   * @see #copyRowRemoveOverride(IGLColumn)
   */
  public void copyRowAddOverrideDate(IGLColumn column, Object value) throws GLDBException {
    copyRowAddOverrideDate(column, value, true);
  }

  /**
   * Add an override for a column - when {@link #copyRow()} is executed, if this override exists for the column, the supplied object value is used for the field. If the override isn't added
   * for the column then the value from the current position in the source query is used for that field.
   * <p>
   * For example, the value for a CreateDate field can be set to the current date/time instead of using the source value.
   * @param column
   *          the column
   * @param value
   *          the value to use
   * @param delimited
   *          whether quoted strings are used when formatting the value
   * @throws GLDBException
   * @see #copyRow()
   * @see #copyRowAddOverride(IGLColumn, Object)
   * @see #copyRowAddOverride(IGLColumn, Object, boolean)
   * @see #copyRowAddOverrideDate(IGLColumn, Object)
   * @see #copyRowRemoveOverride(IGLColumn)
   */
  public void copyRowAddOverrideDate(IGLColumn column, Object value, boolean delimited) throws GLDBException {

    ensureSQLTypeIn(EGLSQLType.Select);
    createCopyRowOverrideMap();
    _tempSB.setLength(0);

    _copyRowOverrideMap.put(column.toString(), GLDBUtil.formatDateForSQL(_dataSource, value, delimited));

  }

  /**
   * Add an override for a column - when {@link #copyRow()} is executed, if this override exists for the column, the supplied object value is used for the field. If the override isn't added
   * for the column then the value from the current position in the source query is used for that field.
   * <p>
   * For example, the value for a CreateDate field can be set to the current date/time instead of using the source value.
   * <p>
   * The value is formatted using quoted strings.
   * @param column
   *          the column
   * @param value
   *          the value to use
   * @throws GLDBException
   * @see #copyRow()
   * @see #copyRowAddOverride(IGLColumn, Object, boolean)
   * @see #copyRowAddOverrideDate(IGLColumn, Object)
   * @see #copyRowAddOverrideDate(IGLColumn, Object, boolean)
   * @see #copyRowRemoveOverride(IGLColumn)
   */
  public void copyRowAddOverride(IGLColumn column, Object value) throws GLDBException {
    copyRowAddOverride(column, value, true);
  }

  /**
   * Add an override for a column - when {@link #copyRow()} is executed, if this override exists for the column, the supplied object value is used for the field. If the override isn't added
   * for the column then the value from the current position in the source query is used for that field.
   * <p>
   * For example, the value for a CreateDate field can be set to the current date/time instead of using the source value.
   * @param column
   *          the column
   * @param value
   *          the value to use
   * @param delimited
   *          whether quoted strings are used when formatting the value
   * @throws GLDBException
   * @see #copyRow()
   * @see #copyRowAddOverride(IGLColumn, Object)
   * @see #copyRowAddOverrideDate(IGLColumn, Object)
   * @see #copyRowAddOverrideDate(IGLColumn, Object, boolean)
   * @see #copyRowRemoveOverride(IGLColumn)
   */
  public void copyRowAddOverride(IGLColumn column, Object value, boolean delimited) throws GLDBException {

    ensureSQLTypeIn(EGLSQLType.Select);
    createCopyRowOverrideMap();
    _tempSB.setLength(0);
    _copyRowOverrideMap.put(column.toString(), GLDBUtil.formatForSQL(_tempSB, _dataSource, value, delimited).toString());
  }

  /**
   * Remove an override for a column - reverses a call to {@link #copyRowAddOverride(IGLColumn, Object)}, {@link #copyRowAddOverrideDate(IGLColumn, Object)} or
   * {@link #copyRowAddOverride(IGLColumn, Object, boolean)}.
   * @param column
   * @throws GLDBException
   * @see #copyRow()
   * @see #copyRowAddOverride(IGLColumn, Object)
   * @see #copyRowAddOverride(IGLColumn, Object, boolean)
   * @see #copyRowAddOverrideDate(IGLColumn, Object)
   * @see #copyRowAddOverrideDate(IGLColumn, Object, boolean)
   */
  public void copyRowRemoveOverride(IGLColumn column) throws GLDBException {
    ensureSQLTypeIn(EGLSQLType.Select);
    createCopyRowOverrideMap();
    _copyRowOverrideMap.remove(column.toString());
  }

  /**
   * Create the copy row override map
   */
  private void createCopyRowOverrideMap() {
    if (_copyRowOverrideMap == null) {
      _copyRowOverrideMap = Maps.newLinkedHashMap();
    }
  }

  private void createGroupByList() {
    if (_groupByList == null) {
      _groupByList = Lists.newArrayList();
    }
  }

  /**
   * Confirm the SQL type is allowed for the call executed against this GLSQL object, throwing an exception if this isn't the case.
   * @param sqlTypes
   *          one or more EGLSQLType values
   * @throws GLDBException
   */
  private void ensureSQLTypeIn(EGLSQLType... sqlTypes) throws GLDBException {
    boolean sqlTypeFound = false;
    for (final EGLSQLType sqlType : sqlTypes) {
      if (_sqlType == sqlType) {
        sqlTypeFound = true;
        break;
      }
    }
    if (!sqlTypeFound) {
      // The exception carries the caller's location, so the misplaced call can be found.
      throw new GLDBException(EGLDBException.InvalidSQLRequest, GLUtil.getCallingLocation("lanvivia"));
    }
  }

  public int execute() throws GLDBException {
    return execute(true);
  }

  public int execute(boolean echoSQLToLog) throws GLDBException {

    int affectedRows = -1;

    buildNonSelectSQL();
    try {
      affectedRows = GLDBUtil.execSQL(echoSQLToLog, _dataSource, _tempSB);
    }
    catch (final GLDBException gdbe) {
      // don't throw if error message is "Cannot insert duplicate key"
      if (!(_ignoreDuplicates && gdbe.getMessage().contains("Cannot insert duplicate key"))) {
        // Only with ignoreDuplicates set is a failure containing that message swallowed, and then
        // -1 is returned. Every other failure is rethrown.
        throw gdbe;
      }
    }
    return affectedRows;
  }

  /**
   * This is invoked by the VM before an object's memory is reclaimed by the GC. Try to close things cleanly.
   */
  @Override
  public void finalize() {

    try {
      // This releases an open result set if the object is collected without close().
      close();
    }
    catch (final GLDBException gdbe) {
      GLLog.major("Finalize failed for GLSQL", gdbe);
    }
  }

  public boolean first() throws GLDBException {
    ensureSQLTypeIn(EGLSQLType.Select);
    return _resultSet.first();
  }

  public void forEach(IGLRowAction rowAction) throws GLDBException {
    ensureSQLTypeIn(EGLSQLType.Select);
    _resultSet.forEach(rowAction);
  }

  public GLSQL from(String tableName) throws GLDBException {
    return from(tableName, null);
  }

  public GLSQL from(IGLTable table) throws GLDBException {
    return from(table, null);
  }

  public GLSQL from(String tableName, String dataSourceName) throws GLDBException {
    ensureSQLTypeIn(EGLSQLType.Select);
    setTableName(tableName, dataSourceName);
    return this;
  }

  public GLSQL from(IGLTable table, String dataSourceName) throws GLDBException {
    ensureSQLTypeIn(EGLSQLType.Select);
    setTable(table, dataSourceName);
    return this;
  }

  @SuppressWarnings("boxing")
  public int getAggregates(Map<IGLColumn, String> minMap, Map<IGLColumn, String> maxMap, Map<IGLColumn, String> sumMap, IGLColumn... columns) throws GLDBException {
    ensureSQLTypeIn(EGLSQLType.Select);
    // The select list is replaced and, unlike in getCount, not restored. Set the columns again
    // before reusing this query for rows.
    _columnMap.clear();

    for (final IGLColumn column : columns) {
      if (minMap != null) {
        // Each aggregate gets an alias made of a prefix and the column name. For example, column
        // Amount gives "min(Amount) MinAmount", which is read back by that alias below.
        _columnMap.put(new StringBuilder("min(").append(column).append(") Min").append(column).toString(), null);
      }
      if (maxMap != null) {
        _columnMap.put(new StringBuilder("max(").append(column).append(") Max").append(column).toString(), null);
      }
      if (sumMap != null) {
        // Sums are requested only for columns whose metadata type is numeric, so sumMap gets no
        // entry for other columns.
        if (_dataSource.getColumnMetaData(column).getColumnDataType().getNumeric()) {
          _columnMap.put(new StringBuilder("sum(").append(column).append(") Sum").append(column).toString(), null);
        }
      }
    }
    _columnMap.put("count(*) NumberOfRows", null);

    open();
    try {
      // The aggregate values are read from the first row. The finally block closes the result set
      // even if reading fails.
      next();
      for (final IGLColumn column : columns) {
        if (minMap != null) {
          final IGLColumn minColumn = column;
          minMap.put(minColumn, asString(new StringBuilder("Min").append(column).toString()));
        }
        if (maxMap != null) {
          final IGLColumn maxColumn = column;
          maxMap.put(maxColumn, asString(new StringBuilder("Max").append(column).toString()));
        }
        if (sumMap != null) {
          if (_dataSource.getColumnMetaData(column).getColumnDataType().getNumeric()) {
            final IGLColumn sumColumn = column;
            sumMap.put(sumColumn, asString(new StringBuilder("Sum").append(column).toString()));
          }
        }
      }
      return asInt("NumberOfRows");

    }
    finally {
      close();
    }
  }

  public EGLColumnDataType getColumnDataType(IGLColumn column) throws GLDBException {
    ensureSQLTypeIn(EGLSQLType.Select);
    // Before open() there is no result set, and the type is reported as Unknown.
    return _resultSet == null ? EGLColumnDataType.Unknown : _resultSet.getColumnDataType(column.toString());
  }

  public Iterable<String> getColumnNameIterable() throws GLDBException {
    ensureSQLTypeIn(EGLSQLType.Insert, EGLSQLType.Select, EGLSQLType.Update);
    Iterable<String> columnNameIterable;
    // Before open() this lists the select list or the values set so far. After open() it lists the
    // result set's columns.
    if (_resultSet == null) {
      columnNameIterable = _columnMap.keySet();
    }
    else {
      columnNameIterable = _resultSet.getColumnNameIterable();
    }
    return columnNameIterable;
  }

  @SuppressWarnings("boxing")
  public int getCount() throws GLDBException {
    ensureSQLTypeIn(EGLSQLType.Select);
    // The select list is swapped for count(*) and put back after a successful count, so a later
    // open() uses the original columns.
    final LinkedHashMap<String, String> saveColumnMap = _columnMap;
    _columnMap = Maps.newLinkedHashMap();
    _columnMap.put("count(*) NumberOfRows", null);
    open();
    int count;
    try {
      next();
      count = asInt("NumberOfRows");
    }
    finally {
      close();
    }
    _columnMap = saveColumnMap;
    return count;
  }

  public boolean getExistsRow() throws GLDBException {

    ensureSQLTypeIn(EGLSQLType.Select);
    // The flag is set only for this call and cleared in finally, so later open() calls build the
    // normal query. The result is whether the first next() found a row.
    _useExistsRow = true;

    try {
      open();
      try {
        return next();
      }
      finally {
        close();
      }
    }
    finally {
      _useExistsRow = false;
    }
  }

  private StringBuilder getGroupByClause() throws GLDBException {
    StringBuilder sb = null;
    ensureSQLTypeIn(EGLSQLType.Select);
    if (_groupByList != null) {
      sb = new StringBuilder(50);
      for (final String groupByClause : _groupByList) {
        // The first entry gets no comma because the builder is still empty, so "T.A" and "T.B"
        // give "T.A,T.B".
        sb.append(sb.length() == 0 ? "" : ",").append(groupByClause);
      }
    }
    return sb;
  }

  private StringBuilder getJoinClause() throws GLDBException {
    StringBuilder sb = null;
    ensureSQLTypeIn(EGLSQLType.Select);
    if (_joinDefList != null) {
      sb = new StringBuilder(50);
      for (final GLJoinDef joinDef : _joinDefList) {
        joinDef.appendTo(sb);
      }
    }
    return sb;
  }

  public GLResultSet getResultSet() throws GLDBException {
    ensureSQLTypeIn(EGLSQLType.Select);
    return _resultSet;
  }

  public StringBuilder getRowAsCSV(StringBuilder sb) throws GLDBException {
    return getRowAsCSV(sb, ',', '"');
  }

  public StringBuilder getRowAsCSV(StringBuilder sb, char csvSeparator, char csvDelimiterChar) throws GLDBException {
    ensureSQLTypeIn(EGLSQLType.Select);
    return _resultSet.getRowAsCSV(sb, csvSeparator, csvDelimiterChar);
  }

  /**
   * @return the current row as a column value map
   * @throws GLDBException
   */
  public GLColumnValueMap getRowAsValueMap() throws GLDBException {
    ensureSQLTypeIn(EGLSQLType.Select);
    return _resultSet.getRowAsValueMap();
  }

  public CharSequence getSQL() throws GLDBException {
    CharSequence sql;
    if (_sqlType == EGLSQLType.Select) {
      // For a Select, the SQL comes from the result set, so open() must have been called first.
      sql = _resultSet.getSQL();
    }
    else {
      buildNonSelectSQL();
      // The returned sequence is the shared _tempSB itself. The next where, setValue, copyRow or
      // execute call on this object overwrites it, so call toString to keep it.
      sql = _tempSB;
    }
    return sql;
  }

  public IGLTable getTable() {
    return _table;
  }

  public StringBuilder getWhereClause() {
    return _whereClause;
  }

  public GLSQL groupBy(IGLTable table, IGLColumn column) throws GLDBException {
    ensureSQLTypeIn(EGLSQLType.Select);
    groupBy(new StringBuilder(table.toString()).append(".").append(column.toString()).toString());
    return this;
  }

  public GLSQL groupBy(CharSequence groupByClause) throws GLDBException {
    ensureSQLTypeIn(EGLSQLType.Select);
    createGroupByList();
    _groupByList.add(groupByClause.toString());
    return this;
  }

  public boolean isNull(IGLColumn column) throws GLDBException {
    return isNull(column.toString());
  }

  public boolean isNull(String columnName) throws GLDBException {
    ensureSQLTypeIn(EGLSQLType.Select);
    return _resultSet.isNull(columnName);
  }

  public boolean isOpen() throws GLDBException {
    ensureSQLTypeIn(EGLSQLType.Select);
    // This is false before the first open(), after close(), and once the result set reports itself
    // closed.
    return (_resultSet == null) || !_resultSet.getResultSetIsOpen() ? false : true;
  }

  /**
   * @param joinType
   *          one of the EGLJoinType consts
   * @param joinTable
   *          the table to join to
   * @param condition
   *          the boolean condition to use for the join
   * @return this object
   */
  public GLSQL join(EGLJoinType joinType, IGLTable joinTable, CharSequence condition) throws GLDBException {
    ensureSQLTypeIn(EGLSQLType.Select);
    final GLJoinDef joinDef = new GLJoinDef(joinType, joinTable, condition);
    if (_joinDefList == null) {
      _joinDefList = Lists.newArrayList();
    }
    _joinDefList.add(joinDef);
    return this;
  }

  public boolean next() throws GLDBException {
    return next(true);
  }

  public boolean next(boolean echoNextRowToLog) throws GLDBException {
    ensureSQLTypeIn(EGLSQLType.Select);
    // Only next() and copyRow check for an open query. The other readers use _resultSet directly
    // and need open() first.
    if (_resultSet == null) {
      throw new GLDBException(EGLDBException.QueryIsNotOpen);
    }
    return _resultSet.next(echoNextRowToLog);
  }

  public GLSQL open() throws GLDBException {
    return open(true);
  }

  public GLSQL open(boolean closeAtEOF) throws GLDBException {
    ensureSQLTypeIn(EGLSQLType.Select);
    // closeAtEOF is passed on to the result set; open() with no argument uses true.
    _closeAtEOF = closeAtEOF;
    // A result set left open by an earlier open() is closed first, so its connection goes back.
    close();
    // The result set is rebuilt from the current columns, joins, where, group by and order by.
    // Changes made after open() take effect only on the next open().
    buildResultSet();
    _resultSet.open(Boolean.valueOf(_closeAtEOF));
    return this;
  }

  public GLSQL orderBy(IGLTable table, IGLColumn column, boolean ascending) throws GLDBException {
    // Descending adds " desc", so table Orders and column Date give "Orders.Date desc".
    orderBy(new StringBuilder(table.toString()).append(".").append(column.toString()).append(ascending ? "" : " desc").toString());
    return this;
  }

  /**
   * @param orderByClause
   *          the columns to order the result by - e.g. <code>"Code,Status,ID desc"</code> <code>"Date1" desc,"Extension","PlanList"</code>
   * @return this object
   * @throws GLDBException
   */
  public GLSQL orderBy(String orderByClause) throws GLDBException {
    ensureSQLTypeIn(EGLSQLType.Select);
    if (_orderByClause == null) {
      _orderByClause = new StringBuilder(50);
    }
    // Each call adds a comma-separated term, whereas setOrderBy replaces the whole clause.
    _orderByClause.append(_orderByClause.length() > 0 ? "," : "").append(orderByClause);
    return this;
  }

  public GLSQL selectColumns(IGLColumn firstColumn, IGLColumn... columns) {
    selectColumns(firstColumn.toString());
    if (columns != null) {
      for (final IGLColumn column : columns) {
        selectColumns(column.toString());
      }
    }
    return this;
  }

  public GLSQL selectColumns(String... columnSQL) {

    // Null, empty or blank entries select "*". Column SQL is the map key, so a repeated column is
    // listed once. This needs _columnMap, which exists only for Insert, Select and Update.
    if ((columnSQL == null) || (columnSQL.length == 0)) {
      _columnMap.put("*", null);
    }
    else {
      for (final String column : columnSQL) {
        if (StringUtils.isBlank(column)) {
          _columnMap.put("*", null);
        }
        else {
          _columnMap.put(column, null);
        }
      }
    }
    return this;
  }

  public GLSQL selectColumns(Collection<String> columnCollection) {

    if ((columnCollection == null) || (columnCollection.size() == 0)) {
      _columnMap.put("*", null);
    }
    else {
      for (final String column : columnCollection) {
        if (StringUtils.isBlank(column)) {
          _columnMap.put("*", null);
        }
        else {
          _columnMap.put(column, null);
        }
      }
    }
    return this;
  }

  /**
   * @param maxNumberOfRows
   *          the maximum number of rows for the query
   * @return this object
   * @throws GLDBException
   */
  public GLSQL setMaxNumberOfRows(int maxNumberOfRows) throws GLDBException {
    ensureSQLTypeIn(EGLSQLType.Select);
    _maxNumberOfRows = maxNumberOfRows;
    return this;
  }

  public GLSQL setOrderBy(CharSequence orderByClause) throws GLDBException {
    ensureSQLTypeIn(EGLSQLType.Select);
    // Null or empty clears the order by.
    _orderByClause = (orderByClause == null) || (orderByClause.length() == 0) ? null : new StringBuilder(orderByClause);
    return this;
  }

  private void setTable(IGLTable table, String dataSourceName) throws GLDBException {

    if (table != null) {
      _table = table;
      _tableName = _table.toString();
      // An explicit data source name wins over the table's own.
      final String localDataSourceName = dataSourceName == null ? _table.getDataSourceName() : dataSourceName;
      _dataSource = GLDataSource.getDataSource(localDataSourceName);
      // The column metadata registered here lets where and setValue format values by column type.
      _dataSource.addColumnMetaDataForTable(_table);
    }
  }

  private void setTableName(String tableName, String dataSourceName) throws GLDBException {

    if (tableName != null) {
      _tableName = tableName;
      // A table given only by name registers no metadata, so its values fall back to generic
      // formatting.
      _dataSource = GLDataSource.getDataSource(dataSourceName);
    }
  }

  public GLSQL setValue(IGLColumn column, Object value) throws GLDBException {
    return setValue(column, value, true);
  }

  public GLSQL setValue(IGLColumn column, Object value, boolean delimited) throws GLDBException {

    ensureSQLTypeIn(EGLSQLType.Insert, EGLSQLType.Update);
    // On Insert, a null value, or one whose toString is empty, is skipped, so that column is left
    // out of the statement. On Update, every value, null included, is formatted and set.
    if ((_sqlType == EGLSQLType.Update) || ((value != null) && !value.toString().isEmpty())) {
      _tempSB.setLength(0);
      final GLColumnMetaData columnMetaData = _dataSource.getColumnMetaData(column);
      if ((columnMetaData == null) || (value == null)) {
        GLDBUtil.formatForSQL(_tempSB, _dataSource, value, delimited);
      }
      else {
        Object localValue;
        if ((columnMetaData.getColumnDataType() == EGLColumnDataType.String) && (value instanceof Boolean)) {
          // A Boolean bound to a String column is stored as "Y" or "N".
          localValue = ((Boolean) value).booleanValue() ? "Y" : "N";
        }
        else {
          localValue = value;
        }
        columnMetaData.getColumnDataType().formatForSQL(_tempSB, _dataSource, localValue, delimited);
      }

      // The map keeps first-insertion order, so setting the same column again replaces its value
      // without moving it in the column list.
      _columnMap.put(column.toString(), _tempSB.toString());
    }
    return this;
  }

  /**
   * @param column
   * @param expression
   *          this should already be converted to SQL format
   * @return this object
   * @throws GLDBException
   */
  public GLSQL setValueExp(IGLColumn column, String expression) throws GLDBException {
    // delimited is false, so the expression is not quoted. On Insert, an empty expression is
    // dropped like any other empty value.
    return setValue(column, expression, false);
  }

  public void setValuesFromColumnValueMap(GLColumnValueMap columnValueMap) throws GLDBException {

    if (columnValueMap.getIsModified()) {
      final Set<String> modifiedColumnSet = columnValueMap.getModifiedColumnSet();
      for (final String columnName : modifiedColumnSet) {
        // Only modified columns are written, and names that don't resolve against _tableName are
        // skipped. Values go in as strings via asString.
        final IGLColumn column = GLDBUtil.getColumnUsingTableAndColumnName(_tableName, columnName);
        if (column != null) {
          setValue(column, columnValueMap.asString(column));
        }
      }
    }
  }

  @Override
  public String toString() {
    return new StringBuilder("Type:").append(_sqlType).append(" Columns:").append(_columnMap).append(" Table:").append(_tableName).append(" Where:").append(_whereClause).toString();
  }

  public GLSQL where(EGLDBConj conjunction, int openParens, IGLColumn column, EGLDBOp operator, Object value, int closeParens) throws GLDBException {

    EGLDBOp localOperator = operator;
    int localOpenParens = openParens;
    int localCloseParens = closeParens;

    // Handle the case when the value is null or blank differently
    if (value == null) {
      // A null value with Equals or NotEqual becomes an IS NULL or IS NOT NULL test, because a
      // comparison with NULL never matches in SQL. Other operators keep the null, and the default
      // branch formats it.
      if (localOperator == EGLDBOp.Equals) {
        localOperator = EGLDBOp.IsNull;
      }
      else if (localOperator == EGLDBOp.NotEqual) {
        localOperator = EGLDBOp.IsNotNull;
      }
    }
    else if (value instanceof String) {
      // Treat "''" like null when evaluating Equals or NotEqual
      if (!(value.toString().isEmpty() || (localOperator == EGLDBOp.IsNull) || (localOperator == EGLDBOp.IsNotNull))) {
        // Nothing to do
      }
      else if (localOperator == EGLDBOp.Equals) {
        // Only an empty string gets here with Equals, since IsNull and IsNotNull are not Equals.
        // Equals becomes IsNullOrBlank, so comparing with "" also matches NULL columns. A
        // non-empty string keeps its operator.
        localOperator = EGLDBOp.IsNullOrBlank;
      }
      else if (localOperator == EGLDBOp.NotEqual) {
        localOperator = EGLDBOp.IsNotNullOrBlank;
      }
    }

    _tempSB.setLength(0);

    switch (localOperator) {
      case In: {
        final String valueString = value == null ? "" : value.toString();
        // In accepts the list with or without its own parens. "1,2" and "(1,2)" both end up as the
        // In SQL followed by "(1,2)".
        _tempSB.append(localOperator.getSQL()).append(valueString.startsWith("(") ? "" : "(");
        _tempSB.append(value).append(valueString.endsWith(")") ? "" : ")");
        break;
      }
      case IsNotNull:
        _tempSB.append(localOperator.getSQL());
        break;
      case IsNotNullOrBlank:
        // The extra parens keep the two tests together as one term: "(Code" plus the operator SQL
        // plus " and Code<>'')".
        localOpenParens++;
        localCloseParens++;
        _tempSB.append(localOperator.getSQL()).append(" and ").append(column.toString());
        _tempSB.append("<>''");
        break;
      case IsNull:
        _tempSB.append(localOperator.getSQL());
        break;
      case IsNullOrBlank:
        // The extra pair of parens stops the inner "or" from binding with neighbouring and-terms.
        // With openParens 0 and column Code, the result is "(Code" plus the operator SQL plus " or
        // Code='')".
        localOpenParens++;
        localCloseParens++;
        _tempSB.append(localOperator.getSQL()).append(" or ").append(column.toString()).append("=''");
        break;
      default:
        final GLColumnMetaData columnMetaData = _dataSource.getColumnMetaData(column);
        _tempSB.append(localOperator.getSQL());
        // A null value, or a column with no registered metadata, uses generic formatting.
        // Otherwise the column's data type formats the value. In both cases the operator decides
        // whether strings are quoted.
        if ((columnMetaData == null) || (value == null)) {
          GLDBUtil.formatForSQL(_tempSB, _dataSource, value, localOperator.getUseQuotedStrings());
        }
        else {
          columnMetaData.getColumnDataType().formatForSQL(_tempSB, _dataSource, value, localOperator.getUseQuotedStrings());
        }
    }

    // The finished expression is the column name followed by the operator fragment. The other
    // where() then adds the conjunction and the parens.
    return where(conjunction, localOpenParens, new StringBuilder(column.toString()).append(_tempSB).toString(), localCloseParens);
  }

  /**
   * Add a SQL where clause <code>expression</code> to a query statement - this assumes that the values are correctly formatted.
   * 
   * @param conjunction
   *          how the expression should be logically concatenated to an existing expression - e.g. <code>AND</code>.
   * @param openParens
   *          the number of consecutive inserted-before open parens
   * @param expression
   *          the text that should appear after the <code>WHERE</code> keyword.
   * @param closeParens
   *          the number of parens to add after the expression
   * @return this object
   * @throws GLDBException
   */
  public GLSQL where(EGLDBConj conjunction, int openParens, CharSequence expression, int closeParens) throws GLDBException {

    ensureSQLTypeIn(EGLSQLType.Delete, EGLSQLType.Select, EGLSQLType.Update);
    if (_whereClause == null) {
      _whereClause = new StringBuilder(50);
    }
    // The conjunction is written only between expressions, so the first call's conjunction is
    // never used and may be null. For example, A=1 followed by B=2 with Or gives A=1, then the Or
    // SQL, then B=2.
    if (_whereClause.length() > 0) {
      _whereClause.append(" ").append(conjunction.getSQL()).append(" ");
    }
    if (openParens > 0) {
      // OpenParens holds ten characters, so counts from 1 to 10 work. A count above 10 makes
      // substring throw StringIndexOutOfBoundsException, and zero or a negative count adds
      // nothing.
      _whereClause.append(OpenParens.substring(0, openParens));
    }
    _whereClause.append(expression);
    if (closeParens > 0) {
      _whereClause.append(CloseParens.substring(0, closeParens));
    }
    return this;
  }

  public GLSQL whereAnd(int openParens, CharSequence expression, int closeParens) throws GLDBException {
    return where(EGLDBConj.And, openParens, expression, closeParens);
  }

  public GLSQL whereAnd(IGLColumn column, EGLDBOp operator, Object value) throws GLDBException {
    return where(EGLDBConj.And, 0, column, operator, value, 0);
  }

  public GLSQL whereAnd(int openParens, IGLColumn column, EGLDBOp operator, Object value, int closeParens) throws GLDBException {
    return where(EGLDBConj.And, openParens, column, operator, value, closeParens);
  }

  /**
   * @see #where(EGLDBConj, int, CharSequence, int)
   */
  public GLSQL whereOr(int openParens, CharSequence expression, int closeParens) throws GLDBException {
    return where(EGLDBConj.Or, openParens, expression, closeParens);
  }

  public GLSQL whereOr(IGLColumn column, EGLDBOp operator, Object value) throws GLDBException {
    return where(EGLDBConj.Or, 0, column, operator, value, 0);
  }

  public GLSQL whereOr(int openParens, IGLColumn column, EGLDBOp operator, Object value, int closeParens) throws GLDBException {
    return where(EGLDBConj.Or, openParens, column, operator, value, closeParens);
  }
}
