/*
 * Models one foreign key of a schema table: the child table with its key columns and the parent
 * table it references. The constructor fixes the child side, and parseForeignKey then reads two
 * SQL lines to fill in the columns and resolve the parent through the schema loader.
 */
package com.lanvivia.glbase.gldb;

import com.google.common.collect.Lists;

import java.util.List;

public class GLSchemaForeignKey {
  private List<GLSchemaColumn> _childColumnList;
  private GLSchemaTable _childTable;
  private GLSchemaTable _parentTable;
  private GLSchemaLoader _schemaLoader;

  GLSchemaForeignKey(final GLSchemaLoader schemaLoader, final GLSchemaTable childTable) {
    _schemaLoader = schemaLoader;
    _childTable = childTable;
    _childColumnList = Lists.newArrayList();
  }

  public List<GLSchemaColumn> getChildColumnList() {
    return _childColumnList;
  }

  public GLSchemaTable getChildTable() {
    return _childTable;
  }

  public GLSchemaTable getParentTable() {
    return _parentTable;
  }

  /**
   * Reads exactly two lines starting at sqlLineIndex and returns the index just past them. Child
   * columns are parsed from the text after the first '(' on the first line. The parent is looked
   * up by the second space-separated word of the next line, so 'references Orders (id)' gives
   * Orders.
   */
  int parseForeignKey(final List<String> sqlLineList, final int sqlLineIndex) {
    int result = sqlLineIndex;
    final String sql = sqlLineList.get(result);
    _childColumnList.addAll(GLSchemaLoader.parseColumnList(sql, _childTable, sql.indexOf('(')));
    ++result;
    final String[] fields = sqlLineList.get(result).trim().split("  *");
    _parentTable = _schemaLoader.getTable(fields[1]);
    ++result;
    return result;
  }

  @Override
  public String toString() {
    String result = "Foreign Key: ";
    boolean firstTime = true;
    for (final GLSchemaColumn column : _childColumnList) {
      if (firstTime == false) {
        result += ",";
      }
      firstTime = false;
      result += column.getColumnName();
    }
    // This needs the parent table that parseForeignKey sets.
    result += " References:" + _parentTable.getTableName();
    return result;
  }
}
