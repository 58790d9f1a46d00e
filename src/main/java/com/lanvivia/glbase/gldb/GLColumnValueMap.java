package com.lanvivia.glbase.gldb;

import com.google.common.collect.Sets;
import com.lanvivia.glbase.gldb.IGLDBEnums.EGLDBOp;
import com.lanvivia.glbase.gllib.GLCSV;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.gllib.GLValueMap;

import java.util.Map;
import java.util.Set;

/**
 * The GLColumnValueMap class extends the GLValueMap class to create a map that
 * uses column names as keys and the column values as the values. This is used
 * to access values in a value map using a field name. It is also used to create
 * a "data set". In this case the GLColumnValueMap is populated one field at a
 * time by the clients.
 */
public class GLColumnValueMap extends GLValueMap
{
    static
    {
        // Keeps log calls from this class out of the logged caller location.
        GLLog.addDoNotLogPrefix(GLColumnValueMap.class.getName());
    }

    /**
     * @return An empty column value map.
     */
    public static GLColumnValueMap getEmptyColumnValueMap()
    {
        // Each caller gets a map of its own, as a caller may put values into it. The empty map has
        // no table, so insertRow and updateRow on it would fail on the null table.
        return new GLColumnValueMap(null);
    }

    private Set<String> _modifiedColumnSet;
    private final IGLTable _table;

    /**
     * Construct the GLColumnValueMap object.
     *
     * @param table
     *            The table that the columns belong to.
     */
    public GLColumnValueMap(final IGLTable table)
    {
        // The false flag is passed through to GLValueMap unchanged.
        super(false);
        _table = table;
    }

    /**
     * Construct the GLColumnValueMap object.
     *
     * @param table
     *            The table that the columns belong to.
     * @param preparedStatement
     *            A prepared statement containing the columns names and their
     *            values. Specify null to create an empty column value map.
     * @throws GLDBException
     */
    public GLColumnValueMap(final IGLTable table, final GLSQL preparedStatement)
            throws GLDBException
    {
        this(table);
        if (preparedStatement != null)
        {
            load(preparedStatement);
        }
    }

    /**
     * Get the column names as a comma separated list.
     *
     * @return The comma separated list.
     */
    public StringBuilder columnNamesAsCSV()
    {
        return columnNamesAsCSV(null);
    }

    /**
     * Get the column names as a comma separated list.
     *
     * @param result
     *            The builder that will contain the comma separated list. This
     *            can be specified as null.
     *
     * @return The comma separated list.
     */
    public StringBuilder columnNamesAsCSV(final StringBuilder result)
    {
        return GLCSV.buildCSV(result, this.keySet());
    }

    /**
     * @return True if map has been modified after first being populated; false
     *         if map has not been modified.
     */
    public boolean getIsModified()
    {
        // The modified set is created only by put, so a map loaded solely via load reports
        // unmodified.
        return _modifiedColumnSet == null || _modifiedColumnSet.isEmpty() ? false : true;
    }

    /**
     * Check if a column in the map has been modified. Note that the column must
     * be in the map to be checked. A column that is not the map cannot be
     * modified.
     *
     * @param column
     *            The name of the column to be checked.
     * @return True if the column has been modified.
     */
    public boolean getIsModified(final IGLColumn column)
    {
        return getIsModified(column.toString());
    }

    /**
     * Check if a column in the map has been modified. Note that the column must
     * be in the map to be checked. A column that is not the map cannot be
     * modified.
     *
     * @param columnName
     *            The name of the column to be checked.
     * @return True if the column has been modified.
     */
    public boolean getIsModified(final String columnName)
    {
        return _modifiedColumnSet != null && _modifiedColumnSet.contains(columnName);
    }

    /**
     * @return The set of column names that have had their values modified (or
     *         newly assigned), or null if no column values have been modified.
     */
    public Set<String> getModifiedColumnSet()
    {
        return _modifiedColumnSet;
    }

    /**
     * Insert a row by writing the contents of the column value map to the
     * database. The contents of the column value map must be for the table
     * specified in the constructor.
     *
     * @throws GLDBException
     *             An error occurred inserting the row.
     */
    public void insertRow() throws GLDBException
    {
        final String tableName = _table.toString();
        final GLSQL insert = GLSQL.insert(_table, false);
        for (final String columnName: keySet())
        {
            // Keys that do not resolve to a column of this table are skipped rather than inserted.
            final IGLColumn column = GLDBUtil.getColumnUsingTableAndColumnName(tableName, columnName);
            if (column != null)
            {
                // Every value is written as its string form, whatever the column type.
                insert.setValue(column, asString(columnName));
            }
        }
        // Execution happens once after all values are set; an empty map still executes an insert
        // with no values.
        insert.execute();
    }

    /**
     * Check if the column value map is empty.
     *
     * @return True if the column value map is empty.
     */
    @Override
    public boolean isEmpty()
    {
        return super.isEmpty();
    }

    /**
     * Load the column value map from the prepared statement.
     *
     * @param sql
     *            The column value map is loaded from the prepared statement.
     * @throws GLDBException
     */
    public void load(final GLSQL sql) throws GLDBException
    {
        for (final String columnName: sql.getColumnNameIterable())
        {
            // Calls super.put directly so loaded values are not recorded as modifications.
            super.put(columnName, sql.asObject(columnName));
        }
    }

    public Object put(final IGLColumn column, final Object value)
    {
        return put(column.toString(), value);
    }

    @Override
    public Object put(final String columnName, final Object value)
    {
        // Any put marks the column, even if the new value equals the old one.
        setModified(columnName);
        return super.put(columnName, value);
    }

    @Override
    public void putAll(final Map<String, ? extends Object> sourceColumnValueMap)
    {
        for (final Map.Entry<String, ? extends Object> mapEntry: sourceColumnValueMap.entrySet())
        {
            // Routed through put so each copied entry is marked modified.
            put(mapEntry.getKey(), mapEntry.getValue());
        }
    }

    private void setModified(final String columnName)
    {
        if (_modifiedColumnSet == null)
        {
            _modifiedColumnSet = Sets.newHashSet();
        }
        _modifiedColumnSet.add(columnName);
    }

    @Override
    public String toString()
    {
        final StringBuilder result = new StringBuilder(100);
        boolean firstTime = true;
        for (final String columnName: this.keySet())
        {
            if (!firstTime)
            {
                result.append(";");
            }
            result.append(columnName).append("=").append(asString(columnName));
            firstTime = false;
        }
        return result.toString();
    }

    /**
     * Update a row in the database using an UPDATE statement. The column value
     * map must be populated for the columns that uniquely identify the row.
     * 
     * The column value map must have been populated from a prepared statement
     * that contained the columns in the map.
     *
     * @param whereColumns
     *            The columns that uniquely identify the row in the database
     *            table that is to be updated.
     * @throws GLDBException
     *             The row could not be updated.
     */
    public void updateRow(final IGLColumn... whereColumns) throws GLDBException
    {
        // Nothing is sent when no column was modified; the modified set is not cleared after a
        // successful update.
        if (getIsModified())
        {
            final GLSQL updateSQL = GLSQL.update(_table);
            updateSQL.setValuesFromColumnValueMap(this);
            for (final IGLColumn column: whereColumns)
            {
                // The where-column types come from the default data source, which must know each
                // column.
                final GLColumnMetaData columnMetaData = GLDataSource.getDefaultDataSource().getColumnMetaData(column);
                switch (columnMetaData.getColumnDataType())
                {
                    case Int:
                        // Int keys are compared as integers; every other type is compared using
                        // its string form.
                        updateSQL.whereAnd(column, EGLDBOp.Equals, asInt(column));
                        break;
                    default:
                        updateSQL.whereAnd(column, EGLDBOp.Equals, asString(column));
                        break;
                }
            }
            updateSQL.execute();
        }
    }

    /**
     * Get the column values as a comma separated list.
     *
     * @return The comma separated list.
     */
    public StringBuilder valuesAsCSV()
    {
        return valuesAsCSV(null);
    }

    /**
     * Get the column values as a comma separated list.
     *
     * @param result
     *            The builder that will contain the comma separated list. This
     *            can be specified as null.
     *
     * @return The comma separated list.
     */
    public StringBuilder valuesAsCSV(final StringBuilder result)
    {
        return GLCSV.buildCSV(result, this.values());
    }
}
