/*
 * Models one table parsed from a normalized "create table" statement: its name, columns,
 * primary-key columns and indexes, and regenerates SQL for them. The constructor reads the name
 * after "table ", then walks the parenthesized body token by token. Each column definition goes to
 * GLSchemaColumn.parseColumn, and parsing stops at the first "constraint" clause, which is scanned
 * only for a primary key. GLSchemaLoader later calls addPrimaryKey and parseCreateIndex for alter
 * and index statements. executeSQL replays the table, its key and its indexes against a data
 * source.
 */
package com.lanvivia.glbase.gldb;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.gllib.GLUtil;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class GLSchemaTable {

  /**
   * Columns and indexes are keyed case-insensitively, so lookups ignore case and iteration runs in
   * name order, not declaration order.
   */
  private final Map<String, GLSchemaColumn> _columnMap;
  private final boolean _generateIndexNames;
  private final Map<String, GLSchemaIndex> _indexMap;
  /**
   * Replaced whole by each addPrimaryKey call; it holds the same column objects as _columnMap.
   */
  private List<GLSchemaColumn> _primaryKeyColumnList;
  private final String _tableName;

  /**
   * The sql string passed in is already normalized with leading and trailing spaces trimmed, all multiple
   * spaces in the middle of the string squeezed down to single spaces, spaces before commas, closing ")",
   * and after opening "(" removed.
   */
  GLSchemaTable(final String sql, final boolean generateIndexNames) {
    super();
    _generateIndexNames = generateIndexNames;
    _columnMap = Maps.newTreeMap(String.CASE_INSENSITIVE_ORDER);
    _indexMap = Maps.newTreeMap(String.CASE_INSENSITIVE_ORDER);
    _primaryKeyColumnList = Lists.newArrayList();
    _tableName = loadTableName(sql);
    parseTable(sql);
  }

  /**
   * Names in the list that are not columns of this table are dropped by parseColumnList; each
   * matched column is flagged as a key column.
   */
  void addPrimaryKey(final String sql, final int startingIndex) {
    _primaryKeyColumnList = GLSchemaLoader.parseColumnList(sql, this, startingIndex);
    for (final GLSchemaColumn column : _primaryKeyColumnList) {
      column.setPrimaryKey(true);
    }
  }

  /**
   * When names are generated or the name is taken, the result is the table name plus "_index_"
   * plus one more than the current index count; e.g. table "orders" with 2 indexes gives
   * "orders_index_3". GLSchemaLoader always builds tables with generation on.
   */
  String ensureUniqueIndexName(final String indexName) {
    String result = indexName;

    if (_generateIndexNames || _indexMap.containsKey(result)) {
      result = _tableName + "_index_" + (_indexMap.size() + 1);
    }

    return result;
  }

  /**
   * Order: optional drop, create table, primary key, then each index, since the alter and index
   * statements need the table to exist.
   */
  public void executeSQL(final GLDataSource dataSource, final boolean dropTable, final boolean logSQL) throws GLDBException {
    if (dropTable) {
      if (logSQL) {
        GLLog.infoSummary("drop table " + _tableName);
      }
      GLDBUtil.dropTable(dataSource, _tableName);
    }

    if (logSQL) {
      GLLog.infoSummary(getSQL());
    }
    GLDataSource.execSQL(dataSource, getSQL());

    if (logSQL) {
      GLLog.infoSummary(getPrimaryKeySQL());
    }
    GLDataSource.execSQL(dataSource, getPrimaryKeySQL());

    for (final GLSchemaIndex index : getIndexes()) {
      if (logSQL) {
        GLLog.infoSummary(index.getSQL());
      }
      GLDataSource.execSQL(dataSource, index.getSQL());
    }

  }

  /*
   * Return null if column name can't be found.
   */
  public GLSchemaColumn getColumn(final String columnName) {
    return _columnMap.get(columnName);
  }

  public Collection<GLSchemaColumn> getColumns() {
    return _columnMap.values();
  }

  /**
   * Emits Java source for an enum named prefix plus table name that implements IGLColumn, with one
   * constant per column in name order; e.g. prefix "E", table "users" and columns id,name give
   * "public enum Eusers implements IGLColumn {id,name}".
   */
  public StringBuilder getEnum(final String enumNamePrefix) {
    final StringBuilder result = new StringBuilder(200);
    result.append("public enum ").append(enumNamePrefix).append(_tableName);
    result.append(" implements IGLColumn {");

    boolean firstColumn = true;
    for (final GLSchemaColumn column : _columnMap.values()) {
      result.append(firstColumn ? "" : ",").append(column.getColumnName());
      firstColumn = false;
    }

    result.append("}");
    return result;
  }

  public Collection<GLSchemaIndex> getIndexes() {
    return _indexMap.values();
  }

  public List<GLSchemaColumn> getPrimaryKeyColumnList() {
    return _primaryKeyColumnList;
  }

  /**
   * If there's no primary key, then an empty string is returned.
   */
  public String getPrimaryKeySQL() {
    if ((_primaryKeyColumnList == null) || _primaryKeyColumnList.isEmpty()) {
      return "";
    }
    // E.g. key columns a,b on table t give "alter table t add primary key (a,b)".
    String result = "alter table " + _tableName + " add primary key (";
    boolean firstColumn = true;
    for (final GLSchemaColumn column : _primaryKeyColumnList) {
      result += (firstColumn ? "" : ",") + column.getColumnName();
      firstColumn = false;
    }
    result += ")";
    return result;
  }

  /**
   * Key columns come first in key order, then the other columns in name order, so column order can
   * differ from the source script.
   */
  public StringBuilder getSQL() {
    final StringBuilder result = new StringBuilder(_columnMap.size() * 50);
    result.append("create table ").append(_tableName).append("(");
    boolean firstColumn = true;
    for (final GLSchemaColumn column : _primaryKeyColumnList) {
      result.append(firstColumn ? "" : ",").append(column.getSQL());
      firstColumn = false;
    }
    for (final GLSchemaColumn column : _columnMap.values()) {
      if (!_primaryKeyColumnList.contains(column)) {
        result.append(firstColumn ? "" : ",").append(column.getSQL());
        firstColumn = false;
      }
    }
    result.append(")");
    return result;
  }

  public String getTableName() {
    return _tableName;
  }

  private String loadTableName(final String sql) {
    // Finds the first "table " ignoring case and reads the identifier right after it (6 is its
    // length); without that text the name is null and the loader skips the table.
    final int beginIndex = StringUtils.indexOfIgnoreCase(sql, "table ");
    if (beginIndex < 0) {
      return null;
    }
    return GLSchemaLoader.parseNextIdentifier(sql, beginIndex + 6);
  }

  /**
   * Only primary key constraints are read; the search runs over the whole statement, and the key
   * list begins at the first "(" after "primary key".
   */
  private void parseConstraint(final String sql) {
    int beginIndex = StringUtils.indexOfIgnoreCase(sql, "primary key");
    if (beginIndex < 0) {
      return;
    }
    beginIndex = sql.indexOf('(', beginIndex);
    if (beginIndex < 0) {
      return;
    }
    addPrimaryKey(sql, beginIndex);
  }

  /**
   * An index whose name equals an existing one replaces it in the map.
   */
  void parseCreateIndex(final String sql) {
    final GLSchemaIndex index = new GLSchemaIndex(this, sql);
    _indexMap.put(index.getIndexName(), index);
  }

  /**
   * Parsing starts just after the first "(", which opens the column list; with no "(" nothing is
   * parsed.
   */
  private void parseTable(final String sql) {
    int tokenBeginIndex = sql.indexOf('(') + 1;
    boolean continueParsing = (tokenBeginIndex > 0);
    while (continueParsing && tokenBeginIndex < sql.length()) {
      while (tokenBeginIndex < sql.length() && sql.charAt(tokenBeginIndex) == ' ') {
        ++tokenBeginIndex;
      }
      if (tokenBeginIndex >= sql.length()) {
        continue;
      }
      // An empty token, e.g. at the closing ")", ends parsing.
      final String token = GLSchemaLoader.parseNextIdentifier(sql, tokenBeginIndex);
      continueParsing = token.length() > 0;
      if (!continueParsing) {
        continue;
      }
      tokenBeginIndex += token.length();
      // The first constraint clause ends column parsing, so column definitions after it are not
      // read.
      if (token.equalsIgnoreCase("constraint")) {
        parseConstraint(sql);
        continueParsing = false;
        continue;
      }

      final GLSchemaColumn column = new GLSchemaColumn(token);
      // parseColumn returns the index where the next token begins; this is how the loop moves past
      // types, sizes and commas.
      tokenBeginIndex = column.parseColumn(sql, tokenBeginIndex);
      _columnMap.put(column.getColumnName(), column);
    }
  }

  @Override
  public String toString() {
    return toString(null).toString();
  }

  /**
   * Appends to sb when given, otherwise to a new builder, so GLSchemaLoader.toString can gather
   * all tables into one builder.
   */
  public StringBuilder toString(final StringBuilder sb) {
    final StringBuilder result = (sb == null) ? new StringBuilder(100) : sb;
    result.append(_tableName).append(GLUtil.LineSeparator);
    for (final GLSchemaColumn column : getColumns()) {
      result.append("  ").append(column.toString()).append(GLUtil.LineSeparator);
    }
    result.append("  Primary Key: ");
    boolean firstTime = true;
    for (final GLSchemaColumn column : _primaryKeyColumnList) {
      if (!firstTime) {
        result.append(",");
      }
      firstTime = false;
      result.append(column.getColumnName());
    }
    result.append(GLUtil.LineSeparator);
    return result;
  }
}
