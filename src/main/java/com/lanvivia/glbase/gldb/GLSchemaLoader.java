/*
 * Reads a SQL schema script, splits it into statements at lines that fully match a separator
 * regex, normalizes each statement's spacing, and builds a case-insensitive map of table models
 * from it. The constructor does all the work: loadSQL fills the statement list from the reader,
 * then parseSQL turns "create table" statements into GLSchemaTable entries. It then applies "alter
 * table ... add primary key" and "create ... index" statements to tables already in the map. Those
 * later statements look up tables by name, so a table is only altered or indexed if its create
 * statement came earlier in the script.
 */
package com.lanvivia.glbase.gldb;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class GLSchemaLoader {

  /**
   * The whole file is read during construction, so read errors surface from this call.
   */
  public static GLSchemaLoader createUsingFilename(final String schemaFilename, final String statementSeparator, final String endOfLineComment)
      throws IOException {
    final FileReader fileReader = new FileReader(schemaFilename);
    final BufferedReader reader = new BufferedReader(fileReader);
    return new GLSchemaLoader(reader, statementSeparator, endOfLineComment);
  }

  /**
   * Same as createUsingFilename, but reads in-memory schema text; the separator is a regex matched
   * against whole lines.
   */
  public static GLSchemaLoader createUsingString(final CharSequence schema, final String statementSeparator, final String endOfLineComment)
      throws IOException {
    final StringReader stringReader = new StringReader(schema.toString());
    final BufferedReader reader = new BufferedReader(stringReader);
    return new GLSchemaLoader(reader, statementSeparator, endOfLineComment);
  }

  /**
   * Used to parse a comma separated list of column names that ends with ")". An example is a list of
   * primary key columns. A leading "(" at startingIndex is skipped. Names that are not columns of the
   * table are ignored.
   */
  static List<GLSchemaColumn> parseColumnList(final String sql, final GLSchemaTable table, final int startingIndex) {
    final List<GLSchemaColumn> result = Lists.newArrayList();

    int beginIndex = startingIndex;
    if (sql.charAt(beginIndex) == '(') {
      ++beginIndex;
    }
    // Only text up to the first ")" is used, so the list cannot contain nested parentheses, and
    // with no ")" the result is empty; e.g. "(id, name)" at index 0 looks up "id" and "name".
    final int endIndex = sql.indexOf(')', beginIndex);
    if (endIndex > 0) {
      final String[] columnNames = sql.substring(beginIndex, endIndex).split(",");
      for (final String columnName : columnNames) {
        // Trimming drops the space that normalized SQL keeps after each comma.
        final GLSchemaColumn column = table.getColumn(columnName.trim());
        if (column != null) {
          result.add(column);
        }
      }
    }

    return result;
  }

  /**
   * Returns the run of Java identifier characters starting at beginIndex, or "" if the first
   * character is not one; e.g. "orders(id" from 0 gives "orders". Precondition: a non-identifier
   * character must follow the identifier before the end of sql.
   */
  static String parseNextIdentifier(final String sql, final int beginIndex) {
    int endIndex;
    for (endIndex = beginIndex; Character.isJavaIdentifierPart(sql.charAt(endIndex)); ++endIndex) {
      ;
    }
    return endIndex == beginIndex ? "" : sql.substring(beginIndex, endIndex).trim();
  }

  private final String _endOfLineComment;
  private final BufferedReader _reader;
  /**
   * Normalized statements in script order, filled once by loadSQL.
   */
  private List<String> _sqlList;
  private final Pattern _statementSeparatorPattern;
  /**
   * Keyed case-insensitively so names in alter and index statements match regardless of case; the
   * sorted map also makes getTables and getTableEnum iterate in name order.
   */
  private final Map<String, GLSchemaTable> _tableMap;

  public GLSchemaLoader(final BufferedReader reader, final String statementSeparator, final String endOfLineComment)
      throws IOException {
    super();
    _reader = reader;
    _statementSeparatorPattern = Pattern.compile(statementSeparator);
    _endOfLineComment = endOfLineComment;
    _tableMap = Maps.newTreeMap(String.CASE_INSENSITIVE_ORDER);
    // Order matters: parseSQL walks _sqlList, which loadSQL creates.
    loadSQL();
    parseSQL();
  }

  public GLSchemaTable getTable(final String tableName) {
    return _tableMap.get(tableName);
  }

  /**
   * Builds comma-separated enum constants, one per table in name order, each as
   * NAME(prefixNAME.class); e.g. prefix "E" and table "Users" give "Users(EUsers.class)". With no
   * tables the builder stays empty.
   */
  public StringBuilder getTableEnum(final String enumNamePrefix) {
    final StringBuilder result = new StringBuilder(200);
    boolean firstTable = true;
    for (final GLSchemaTable table : _tableMap.values()) {
      result.append(firstTable ? "" : ",").append(table.getTableName());
      result.append("(").append(enumNamePrefix).append(table.getTableName()).append(".class)");
      firstTable = false;
    }
    return result;
  }

  public Collection<GLSchemaTable> getTables() {
    return _tableMap.values();
  }

  /**
   * Joins lines into a buffer and flushes it as one statement at each separator line or at end of
   * input, so the last statement needs no trailing separator.
   */
  private void loadSQL() throws IOException {
    _sqlList = Lists.newArrayListWithCapacity(100);
    StringBuilder sqlSB = null;
    String line;
    do {
      line = _reader.readLine();
      if ((line == null) || _statementSeparatorPattern.matcher(line).matches()) {
        if (sqlSB != null && sqlSB.length() > 0) {
          // normalizeSpace collapses the joined lines to single spaces; the replacements then
          // remove the space before a "(" that is followed by a digit, after any "(", before ")"
          // and before ",". E.g. "varchar (20) ," becomes "varchar(20),", the form GLSchemaTable
          // parsing expects.
          String sql = StringUtils.normalizeSpace(sqlSB.toString());
          sql = sql.replaceAll(" \\(([0-9])", "($1").replaceAll("\\( ", "(");
          sql = sql.replaceAll(" \\)", ")").replaceAll(" ,", ",");
          _sqlList.add(sql);
          // Resetting to null means runs of separator lines add no empty statements.
          sqlSB = null;
        }
      } else {
        line = line.trim();
        // A line that starts with the comment marker is dropped whole; otherwise everything from
        // the marker onward is cut off.
        final int beginIndex = line.indexOf(_endOfLineComment);
        if (beginIndex != 0) {
          if (beginIndex > 0) {
            line = line.substring(0, beginIndex);
          }
          if (sqlSB == null) {
            sqlSB = new StringBuilder(200);
          }
          // The trailing space keeps words from adjacent lines apart.
          sqlSB.append(line).append(" ");
        }
      }
    } while (line != null);
  }

  /**
   * Parse the first keyword in the sql (e.g. create, alter, etc.) supported keywords are "create table",
   * "alter table" and "create index". Anything else is discarded.
   */
  private void parseSQL() {
    for (final String sql : _sqlList) {
      if (StringUtils.startsWithIgnoreCase(sql, "create table")) {
        final GLSchemaTable table = new GLSchemaTable(sql, true);
        table.toString();
        // Tables whose name could not be read are skipped; a later create of the same name
        // replaces the earlier entry.
        if (table.getTableName() != null) {
          _tableMap.put(table.getTableName(), table);
        }
        continue;
      }

      if (StringUtils.startsWithIgnoreCase(sql, "alter table")) {
        processAlterTable(sql);
        continue;
      }

      // Any create statement containing the word index is routed here, e.g. "create unique index".
      if (StringUtils.startsWithIgnoreCase(sql, "create ") && StringUtils.containsIgnoreCase(sql, " index ")) {
        processCreateIndex(sql);
      }
    }
  }

  /**
   * At the moment, the only supported "alter table", is to add columns to a primary key.
   *
   */
  private void processAlterTable(final String sql) {
    if (!StringUtils.containsIgnoreCase(sql, "add primary key")) {
      return;
    }

    // 12 is the length of "alter table ", so beginIndex lands just after it; extra spaces are
    // skipped before the name.
    int beginIndex = StringUtils.indexOfIgnoreCase(sql, "alter table ") + 12;
    while (sql.charAt(beginIndex) == ' ') {
      ++beginIndex;
    }

    final String tableName = parseNextIdentifier(sql, beginIndex);
    final GLSchemaTable table = getTable(tableName);
    if (table == null) {
      return;
    }

    // The key list starts at the first "(" in the statement, e.g. "(a,b)" in "alter table t add
    // primary key (a,b)". It replaces any key set earlier.
    table.addPrimaryKey(sql, sql.indexOf('('));
  }

  private void processCreateIndex(final String sql) {
    // The table name follows " on ", whose length is 4.
    int beginIndex = StringUtils.indexOfIgnoreCase(sql, " on ");
    if (beginIndex < 0) {
      return;
    }
    beginIndex += 4;
    while (sql.charAt(beginIndex) == ' ') {
      ++beginIndex;
    }

    final String tableName = parseNextIdentifier(sql, beginIndex);
    final GLSchemaTable table = getTable(tableName);
    if (table == null) {
      return;
    }

    table.parseCreateIndex(sql);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder(200);
    for (final GLSchemaTable table : getTables()) {
      // Each table appends its dump to the shared builder, in table-name order.
      table.toString(sb);
    }
    return sb.toString();
  }

}
