package com.lanvivia.glbase.gldb;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds the data that describes an index in a database
 * 
 */
public class GLSchemaIndex {
    /** the columns the index uses */
    private final List<GLSchemaColumn> _columnList;
    /** the name of the index */
    private final String _indexName;
    /** whether the index is marked as unique or not */
    private final boolean _isUnique;
    /** the table that the index is on */
    private final GLSchemaTable _table;

    /**
     * Constructs a GLSchemaIndex object
     * 
     * @param table
     *            the table the index is on
     * @param sql
     *            the SQL that describes the index
     */
    GLSchemaIndex(final GLSchemaTable table, final String sql) {
        _table = table;
        // The name starts 7 characters after " index ", the length of that marker. If the marker
        // is missing, indexOf returns -1 and parsing starts at position 6.
        int beginIndex = StringUtils.indexOfIgnoreCase(sql, " index ") + 7;
        while (sql.charAt(beginIndex) == ' ') {
            beginIndex++;
        }
        // The name is passed through the table so that it does not clash with its other index
        // names.
        _indexName =
                _table.ensureUniqueIndexName(GLSchemaLoader.parseNextIdentifier(sql, beginIndex));
        // A unique index is recognised only when " unique " appears with spaces on both sides.
        _isUnique = StringUtils.containsIgnoreCase(sql, " unique ");
        // The column list starts at the first "(" after the index name.
        beginIndex = sql.indexOf('(', beginIndex);
        _columnList = GLSchemaLoader.parseColumnList(sql, _table, beginIndex);
    }

    /**
     * Gets the columns that the index applies to
     * 
     * @return the list of column that the index applies to
     */
    public List<GLSchemaColumn> getColumnList() {
        return _columnList;
    }

    /**
     * Gets the name of the index
     * 
     * @return the index's name
     */
    public String getIndexName() {
        return _indexName;
    }

    /**
     * Tests whether the index is marked as unique or not
     * 
     * @return true if the index is marked as unique
     */
    public boolean getIsUnique() {
        return _isUnique;
    }

    /**
     * Gets the SQL needed to create the index using the database type of the default data source
     * 
     * @return the SQL needed to create the index
     */
    public String getSQL() {
        String result;
        // Which statement is produced depends on the default data source. MySQL gets "alter table
        // ... add index" and other databases get "create index ... on".
        if (GLDataSource.getDefaultDataSource().getDBType().getDBType() == IGLDBEnums.EGLDBType.MySQL) {
            result =
                    "alter table " + _table.getTableName() + " add " + (_isUnique ? "unique" : "")
                            + " index " + _indexName + "(";
        } else {
            result =
                    "create " + (_isUnique ? "unique" : "") + " index " + _indexName + " on "
                            + _table.getTableName() + "(";
        }
        boolean firstColumn = true;
        for (final GLSchemaColumn column : _columnList) {
            result += (firstColumn ? "" : ",") + column.getColumnName();
            firstColumn = false;
        }
        result += ")";
        return result;
    }

    /**
     * Converts the index to a string format
     */
    @Override
    public String toString() {
        String columnNames = "";
        for (final GLSchemaColumn column : _columnList) {
            columnNames += (columnNames.length() == 0 ? "" : ",") + column.getColumnName();
        }
        return "Index:" + _indexName + (_isUnique ? " (unique)" : "") + " Columns:" + columnNames;
    }
}
