package com.lanvivia.glbase.gldb;

import com.google.common.collect.Lists;
import com.lanvivia.glbase.gllib.GLCSV;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.glreflect.GLClassCreator;

import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.apache.commons.lang3.StringUtils;

/**
 * {@link GLResultSet} is the main class used to read database records. Underneath, a {link
 * javax.sql.rowset.CachedRowSet} is used to do the actual database IO.
 * <p>
 * The main uses for {@link GLResultSet} instances are:
 * <ul>
 * <li>to read an arbitrary SQL "select" statement using one of the
 * {@link GLResultSet#create(CharSequence)} methods;
 * <li>to build a "select" statement from a table, columns, where clause, group by
 * and order by settings, which is executed by the {@link #open()} method.
 * </ul>
 */
public class GLResultSet
  implements IGLRow
{
    public static GLResultSet EmptyResultSet;

    static
    {
        // The class name is registered as a prefix the logger should leave out, apparently so log
        // output is attributed past this class.
        GLLog.addDoNotLogPrefix("com.lanvivia.glbase.gldb.GLResultSet");
    }

    private boolean _closeAtEOF;
    private Set<String> _columnNameSet;
    private GLConnection _connection;
    private int _currentRecordNumber;
    private GLDataSource _dataSource;
    private String _fromHint;
    private CharSequence _groupByClause;
    private CharSequence _joinClause;
    private int _maxNumberOfRows;
    private GLResultSetMetaData _metaData;
    private final String _name;
    private StringBuilder _orderByClause;
    private CachedRowSet _rowSet;
    private boolean _rowSetIsOpen;
    private CharSequence _sql;
    private StringBuilder _sqlSB;
    private final boolean _suppressInfoLogging;
    private IGLTable _table;
    private String _tableName;
    private StringBuilder _tempSB;
    private boolean _useExistsRow;
    private CharSequence _whereClause;

    /**
     * Instantiates and returns a {@link GLResultSet} for the specified SQL
     * statement, which indicates that the RowSet will close itself after reaching
     * the end of file (EOF) (see the {@link #next()} method).
     *
     * @param sql
     *            the SQL statement to run.
     * @return a {@link GLResultSet} for the SQL statement.
     * @throws GLDBException
     *             Thrown if the operation is not supported for the underlying
     *             database or if something else goes wrong with the operation of
     *             the database.
     */
    public static GLResultSet create(CharSequence sql)
      throws GLDBException
    {
        return create("", (GLDataSource)null, sql, true);
    }

    /**
     * Instantiates and returns a {@link GLResultSet} for the specified SQL
     * statement and whether the RowSet will automatically close when reaching the
     * end of file (see the {@link #next()} method).
     *
     * @param sql
     *            the SQL statement to run.
     * @param closeAtEOF
     *            whether the RowSet will close when reaching end of file.
     * @return a {@link GLResultSet} for the SQL statement.
     * @throws GLDBException
     *             Thrown if the operation is not supported for the underlying
     *             database or if something else goes wrong with the operation of
     *             the database.
     */
    public static GLResultSet create(CharSequence sql,
                                     boolean closeAtEOF)
      throws GLDBException
    {
        return create("", (GLDataSource)null, sql, closeAtEOF);
    }

    /**
     * Instantiates and returns a {@link GLResultSet} for the specified SQL
     * statement, using optional name for the ResultSet and which indicates that
     * the RowSet will close itself after reaching the end of file (see the {@link
     * #next()} method).
     *
     * @param name
     *            the optional name of the RowSet used for debugging purposes.
     * @param sql
     *            the SQL statement to run.
     * @return a {@link GLResultSet} for the SQL statement.
     * @throws GLDBException
     *             Thrown if the operation is not supported for the underlying
     *             database or if something else goes wrong with the operation of
     *             the database.
     */
    public static GLResultSet create(String name,
                                     CharSequence sql)
      throws GLDBException
    {
        return create(name, (GLDataSource)null, sql, true);
    }

    /**
     * Instantiates and returns a {@link GLResultSet} for the specified SQL
     * statement, using optional name for the ResultSet and whether the RowSet will
     * automatically close when reaching the end of file (see the {@link #next()}
     * method).
     *
     * @param name
     *            the optional name of the RowSet used for debugging purposes.
     * @param sql
     *            the SQL statement to run.
     * @param closeAtEOF
     *            whether the RowSet will close when reaching end of file.
     * @return a {@link GLResultSet} for the SQL statement.
     * @throws GLDBException
     *             Thrown if the operation is not supported for the underlying
     *             database or if something else goes wrong with the operation of
     *             the database.
     */
    public static GLResultSet create(String name,
                                     CharSequence sql,
                                     boolean closeAtEOF)
      throws GLDBException
    {
        return create(name, (GLDataSource)null, sql, closeAtEOF);
    }

    /**
     * Instantiates and returns a {@link GLResultSet} for the specified SQL
     * statement and {@link GLDataSource}, which indicates that the RowSet will
     * close itself after reaching the end of file (see the {@link #next()}
     * method).
     *
     * @param dataSource
     *            the {@link GLDataSource} to run the SQL statement against.
     * @param sql
     *            the SQL statement to run.
     * @return a {@link GLResultSet} for the SQL statement.
     * @throws GLDBException
     *             Thrown if the operation is not supported for the underlying
     *             database or if something else goes wrong with the operation of
     *             the database.
     */
    public static GLResultSet create(GLDataSource dataSource,
                                     CharSequence sql)
      throws GLDBException
    {
        return new GLResultSet("", dataSource, sql, true, false);
    }

    /**
     * Instantiates and returns a {@link GLResultSet} for the specified SQL
     * statement, using optional name and {@link GLDataSource} for the ResultSet,
     * which indicates that the RowSet will close itself after reaching the end of
     * file (see the {@link #next()} method).
     *
     * @param name
     *            the optional name of the RowSet used for debugging purposes.
     * @param dataSource
     *            the {@link GLDataSource} to run the SQL statement against.
     * @param sql
     *            the SQL statement to run.
     * @return a {@link GLResultSet} for the SQL statement.
     * @throws GLDBException
     *             Thrown if the operation is not supported for the underlying
     *             database or if something else goes wrong with the operation of
     *             the database.
     */
    public static GLResultSet create(String name,
                                     GLDataSource dataSource,
                                     CharSequence sql)
      throws GLDBException
    {
        return new GLResultSet(name, dataSource, sql, true, false);
    }

    /**
     * Instantiates and returns a {@link GLResultSet} for the specified SQL
     * statement, using optional name and {@link GLDataSource} for the GLResultSet
     * and whether the RowSet will automatically close when reaching the end of
     * file (see the {@link #next()} method).
     *
     * @param name
     *            the optional name of the RowSet used for debugging purposes.
     * @param dataSource
     *            the {@link GLDataSource} to run the SQL statement against.
     * @param sql
     *            the SQL statement to run.
     * @param closeAtEOF
     *            whether the RowSet will close when reaching end of file.
     * @return a {@link GLResultSet} for the SQL statement.
     * @throws GLDBException
     *             Thrown if the operation is not supported for the underlying
     *             database or if something else goes wrong with the operation of
     *             the database.
     */
    public static GLResultSet create(String name,
                                     GLDataSource dataSource,
                                     CharSequence sql,
                                     boolean closeAtEOF)
      throws GLDBException
    {
        return new GLResultSet(name, dataSource, sql, closeAtEOF, false);
    }

    /**
     * Instantiates and returns a {@link GLResultSet} for the specified SQL
     * statement, using optional table name and {@link GLDataSource} for the
     * GLResultSet and whether the RowSet will automatically close when reaching
     * the end of file (see the {@link #next()} method).
     *
     * @param tableName
     *            the optional name of the table.
     * @param dataSource
     *            the {@link GLDataSource} to run the SQL statement against.
     * @param sql
     *            the SQL statement to run.
     * @param closeAtEOF
     *            whether the RowSet will close when reaching end of
     *            file.
     * @param suppressInfoLogging
     *            whether info logging of the SQL and rows is suppressed.
     * @return a {@link GLResultSet} for the SQL statement.
     * @throws GLDBException
     *             Thrown if the operation is not supported for the underlying
     *             database or if something else goes wrong with the operation of
     *             the database.
     */
    public static GLResultSet create(String tableName,
                                     GLDataSource dataSource,
                                     CharSequence sql,
                                     boolean closeAtEOF,
                                     boolean suppressInfoLogging)
      throws GLDBException
    {
        return new GLResultSet(tableName, dataSource, sql, closeAtEOF, suppressInfoLogging);
    }

    /**
     * Instantiates and returns a {@link GLResultSet} for the specified SQL
     * statement, using optional name and name of {@link GLDataSource} for the
     * GLResultSet and whether the RowSet will automatically close when reaching
     * the end of file (see the {@link #next()} method).
     *
     * @param name
     *            the optional name of the RowSet used for debugging purposes.
     * @param dataSourceName
     *            the name of the {@link GLDataSource} to run the SQL statement
     *            against.
     * @param sql
     *            the SQL statement to run.
     * @param closeAtEOF
     *            whether the RowSet will automatically close when
     *            reaching end of file.
     * @return a {@link GLResultSet} for the SQL statement.
     * @throws GLDBException
     *             Thrown if the operation is not supported for the underlying
     *             database or if something else goes wrong with the operation of
     *             the database.
     */
    public static GLResultSet create(String name,
                                     String dataSourceName,
                                     CharSequence sql,
                                     boolean closeAtEOF)
      throws GLDBException
    {
        return new GLResultSet(name, dataSourceName, sql, closeAtEOF);
    }

    /**
     * Constructs the {@link GLResultSet} instance for the specified SQL statement,
     * using optional name and name of {@link GLDataSource} for the GLResultSet and
     * whether the RowSet will automatically close when reaching the end of file
     * (see the {@link #next()} method).
     *
     * @param name
     *            the optional name of the RowSet used for debugging purposes.
     * @param dataSourceName
     *            the name of the {@link GLDataSource} to run the SQL statement
     *            against.
     * @param sql
     *            the SQL statement to run.
     * @param closeAtEOF
     *            whether the RowSet will automatically close when
     *            reaching end of file.
     * @throws GLDBException
     *             Thrown if the operation is not supported for the underlying
     *             database or if something else goes wrong with the operation of
     *             the database.
     */
    private GLResultSet(String name,
                        String dataSourceName,
                        CharSequence sql,
                        boolean closeAtEOF)
      throws GLDBException
    {
        // The name is resolved to a data source here. If the lookup gives null, the default data
        // source is used.
        this(name, GLDataSource.getDataSource(dataSourceName), sql, closeAtEOF, false);
    }

    /**
     * Constructs the {@link GLResultSet} instance for the specified SQL statement,
     * using optional name and {@link GLDataSource} for the GLResultSet and whether
     * the RowSet will automatically close when reaching the end of file (see the
     * {@link #next()} method). If no data source is given the default data source
     * is used; if an SQL statement is given it is executed immediately.
     *
     * @param tableName
     *            the optional name of the table.
     * @param dataSource
     *            the {@link GLDataSource} to run the SQL statement against.
     * @param sql
     *            the SQL statement to run.
     * @param closeAtEOF
     *            whether the RowSet will automatically close when
     *            reaching end of file.
     * @param suppressInfoLogging
     *            whether info logging of the SQL and rows is suppressed.
     * @throws GLDBException
     *             Thrown if the operation is not supported for the underlying
     *             database or if something else goes wrong with the operation of
     *             the database.
     */
    private GLResultSet(String tableName,
                        GLDataSource dataSource,
                        CharSequence sql,
                        boolean closeAtEOF,
                        boolean suppressInfoLogging)
      throws GLDBException
    {
        _name = tableName;
        _sql = sql;
        _closeAtEOF = closeAtEOF;
        _suppressInfoLogging = suppressInfoLogging;
        // A null data source falls back to the default one. This has to happen before executeSQL,
        // which runs the statement against _dataSource.
        _dataSource = dataSource == null ? GLDataSource.getDefaultDataSource() : dataSource;
        // With SQL supplied, the query runs inside the constructor, so construction itself can
        // throw. With null, the set stays unopened, ready for setTable or setTableName and then
        // open.
        if (sql != null)
        {
            executeSQL();
        }
    }

    /**
     * Add one or more column names to the list of columns used for the "select"
     * statement used when this {@link GLResultSet} is later {@code open}ed using
     * the {@link #open()} method.
     *
     * @param columnNames
     *            optional list of column names.
     * @return "this".
     */
    private GLResultSet addColumnNames(String... columnNames)
    {
        if (_columnNameSet == null)
        {
            _columnNameSet = new LinkedHashSet<>();
        }
        for (final String columnName : columnNames)
        {
            _columnNameSet.add(columnName);
        }
        return this;
    }

    /**
     * Add one or more snippets of SQL (with or without aliases) to the list of
     * columns used for the "select" statement used when this {@link GLResultSet}
     * is later {@code open}ed using the {@link #open()} method.
     *
     * @param columnSQL
     *            list of SQL snippets to add.
     * @return "this".
     */
    GLResultSet addColumnSQL(Iterable<String> columnSQL)
    {
        if (_columnNameSet == null)
        {
            _columnNameSet = new LinkedHashSet<>();
        }
        for (final String column : columnSQL)
        {
            _columnNameSet.add(column);
        }
        return this;
    }

    /**
     * Add one or more columns to database "select" statement used when this
     * {@link GLResultSet} is later {@code open}ed using the {@link #open()} or
     * {@link #open(Boolean)} methods. If no columns are given, "*" is used.
     *
     * @param columns
     *            optional list of columns.
     * @return "this".
     */
    public GLResultSet addColumns(IGLColumn... columns)
    {
        // Only a null array gives "*". An empty array adds nothing, and if no other columns were
        // added, buildSQLBuffer still falls back to "*" because the set stays null.
        if (columns != null)
        {
            for (final IGLColumn column : columns)
            {
                // Each column contributes its toString text. The set keeps the first occurrence of
                // each name, in insertion order, so duplicates are dropped.
                addColumnNames(column.toString());
            }
        }
        else
        {
            addColumnNames("*");
        }

        return this;
    }

    /**
     * Return the selected column's value as a boolean.
     *
     * @param columnID
     *            the 1-based index of the column.
     * @return Return the selected column's value as a boolean
     * @throws GLDBException
     *             if the value cannot be converted to a boolean or the database is not open.
     */
    public boolean asBoolean(int columnID)
      throws GLDBException
    {
        final EGLColumnDataType columnDataType = getMetaData().getColumnDataType(columnID);
        return columnDataType.asBoolean(asObject(columnID));
    }

    /**
     * Return the selected column's value as a boolean.
     *
     * @param columnName
     *            the column name.
     * @return Return the selected column's value as a boolean
     * @throws GLDBException
     *             if the value cannot be converted to a boolean or the database is not open.
     */
    public boolean asBoolean(String columnName)
      throws GLDBException
    {
        final EGLColumnDataType columnDataType = getMetaData().getColumnDataType(columnName);
        return columnDataType.asBoolean(asObject(columnName));
    }

    /**
     * Return the selected column's value as a {@link Calendar}.
     *
     * @param columnID
     *            the 1-based index of the column.
     * @return Return the selected column's value as a {@link Calendar}
     * @throws GLDBException
     *             if the value cannot be converted to a date or the database is not
     *             open.
     */
    public Calendar asDate(int columnID)
      throws GLDBException
    {
        final EGLColumnDataType columnDataType = getMetaData().getColumnDataType(columnID);
        return columnDataType.asDate(asObject(columnID));
    }

    /**
     * Return the selected column's value as a {@link Calendar}.
     *
     * @param columnName
     *            the column name.
     * @return Return the selected column's value as a {@link Calendar}
     * @throws GLDBException
     *             if the value cannot be converted to a date or the database is not open
     */
    public Calendar asDate(String columnName)
      throws GLDBException
    {
        final EGLColumnDataType columnDataType = getColumnDataType(columnName);
        return columnDataType.asDate(asObject(columnName));
    }

    /**
     * Return the selected column's value as a {@link BigDecimal}.
     *
     * @param columnID
     *            the 1-based index of the column.
     * @return Return the selected column's value as a {@link BigDecimal}
     * @throws GLDBException
     *             if the value cannot be converted to a number or the database is not open.
     */
    public BigDecimal asDecimal(int columnID)
      throws GLDBException
    {
        final EGLColumnDataType columnDataType = getMetaData().getColumnDataType(columnID);
        return columnDataType.asDecimal(asObject(columnID));
    }

    /**
     * Return the selected column's value as a {@link BigDecimal}.
     *
     * @param columnName
     *            the column name.
     * @return Return the selected column's value as a {@link BigDecimal}
     * @throws GLDBException
     *             if the value cannot be converted to a number or the database is not open.
     */
    public BigDecimal asDecimal(String columnName)
      throws GLDBException
    {
        final EGLColumnDataType columnDataType = getMetaData().getColumnDataType(columnName);
        return columnDataType.asDecimal(asObject(columnName));
    }

    /**
     * Return the selected column's value as an int.
     *
     * @param columnID
     *            the 1-based index of the column.
     * @return Return the selected column's value as an int
     * @throws GLDBException
     *             if the value cannot be converted to a number or the database is not open.
     */
    public int asInt(int columnID)
      throws GLDBException
    {
        final EGLColumnDataType columnDataType = getMetaData().getColumnDataType(columnID);
        return columnDataType.asInt(asObject(columnID));
    }

    /**
     * Return the selected column's value as an int.
     *
     * @param columnName
     *            the column name.
     * @return Return the selected column's value as an int
     * @throws GLDBException
     *             if the value cannot be converted to a number or the database is not open.
     */
    public int asInt(String columnName)
      throws GLDBException
    {
        final EGLColumnDataType columnDataType = getMetaData().getColumnDataType(columnName);
        return columnDataType.asInt(asObject(columnName));
    }

    /**
     * Return the current record's values as a List of Strings.
     *
     * @return Return a {@link List} of values (as Strings)
     * @throws GLDBException
     *             if the row's values cannot be converted to Strings or the database is not open.
     */
    public List<String> asListOfStrings()
      throws GLDBException
    {
        // The column count is read from meta data, so this throws when no meta data exists even if
        // the set is open.
        final List<String> result = Lists.newArrayListWithExpectedSize(getMetaData().getNumberOfColumns());
        for (int columnIndex = 1; columnIndex <= getMetaData().getNumberOfColumns(); columnIndex++)
        {
            result.add(asString(columnIndex));
        }
        return result;
    }

    /**
     * Return the selected column's value as a long.
     *
     * @param columnID
     *            the 1-based index of the column.
     * @return Return the selected column's value as a long.
     * @throws GLDBException
     *             if the value cannot be converted to a number or the database is not open.
     */
    public long asLong(int columnID)
      throws GLDBException
    {
        final EGLColumnDataType columnDataType = getMetaData().getColumnDataType(columnID);
        return columnDataType.asLong(asObject(columnID));
    }

    /**
     * Return the selected column's value as a long.
     *
     * @param columnName
     *            the column name.
     * @return Return the selected column's value as a long.
     * @throws GLDBException
     *             if the value cannot be converted to a number or the database is not open.
     */
    public long asLong(String columnName)
      throws GLDBException
    {
        final EGLColumnDataType columnDataType = getMetaData().getColumnDataType(columnName);
        return columnDataType.asLong(asObject(columnName));
    }

    /**
     * Return the value of the specified column in its native form.
     *
     * @param columnID
     *            the 1-based index of the column.
     * @return the Object representing the value of the
     *         column.
     * @throws GLDBException
     *             if the value cannot be retrieved or the database is not open.
     */
    public Object asObject(int columnID)
      throws GLDBException
    {
        try
        {
            if (_rowSetIsOpen)
            {
                return _rowSet.getObject(columnID);
            }
            // This is thrown inside the try block, so the catch below rethrows it as-is instead of
            // wrapping it as an SQL error.
            throw new GLDBException(IGLDBEnums.EGLDBException.QueryIsNotOpen);
        }
        catch (final Exception e)
        {
            if (e instanceof GLDBException)
            {
                throw (GLDBException)e;
            }
            throw new GLDBException(IGLDBEnums.EGLDBException.SQL, e);
        }
    }

    /**
     * Return the value of the specified column in its native form. If the column
     * name is reported as invalid, the name from the column meta data is tried.
     *
     * @param columnName
     *            the column name.
     * @return the Object representing the value of the
     *         column.
     * @throws GLDBException
     *             if the value cannot be retrieved or the database is not open.
     */
    public Object asObject(String columnName)
      throws GLDBException
    {
        Object result = null;
        try
        {
            if (_rowSetIsOpen)
            {
                result = _rowSet.getObject(columnName);
            }
            else
            {
                throw new GLDBException(IGLDBEnums.EGLDBException.QueryIsNotOpen);
            }
        }
        catch (final Exception e)
        {
            Exception localException = e;
            // The retry happens only when the driver's message is exactly "Invalid column name",
            // compared without regard to case. The name is then looked up through the column meta
            // data, and that name is used for a second read.
            if (localException instanceof SQLException && localException.getMessage().equalsIgnoreCase("Invalid column name"))
            {
                try
                {
                    final GLColumnMetaData columnMetaData = _metaData.getColumnMetaData(columnName);
                    result = _rowSet.getObject(columnMetaData.getName());
                    // Clearing localException marks the retry as successful, so the value found
                    // there is returned and no exception is thrown.
                    localException = null;
                }
                catch (final Exception e1)
                {
                    localException = e1;
                }
            }
            if (localException != null)
            {
                if (e instanceof GLDBException)
                {
                    throw (GLDBException)e;
                }
                throw new GLDBException(IGLDBEnums.EGLDBException.SQL, "Column:" + columnName, e);
            }
        }
        return result;
    }

    /**
     * Return the selected column's value as a String, converted by the column's
     * {@link EGLColumnDataType}.
     *
     * @param columnID
     *            the 1-based index of the column.
     * @return the String representing the value of the
     *         column.
     * @throws GLDBException
     *             if the value cannot be converted to a String or the database is not open.
     */
    public String asString(int columnID)
      throws GLDBException
    {
        final EGLColumnDataType columnDataType = getMetaData().getColumnDataType(columnID);
        return columnDataType.asString(asObject(columnID));
    }

    /**
     * Return the selected column's value as a String, converted by the column's
     * {@link EGLColumnDataType}.
     *
     * @param columnName
     *            the column name.
     * @return the String representing the value of the
     *         column.
     * @throws GLDBException
     *             if the value cannot be converted to a String or the database is not open.
     */
    @Override
    public String asString(String columnName)
      throws GLDBException
    {
        final EGLColumnDataType columnDataType = getMetaData().getColumnDataType(columnName);
        return columnDataType.asString(asObject(columnName));
    }

    /**
     * Builds and returns the SQL to use for the select.
     *
     * @return the SQL to use for the select.
     */
    StringBuilder buildSQLBuffer()
    {
        if (_sqlSB == null)
        {
            _sqlSB = new StringBuilder(100);
        }
        // The same builder is reused and cleared on every build. open assigns it to _sql, so any
        // earlier reference to the returned builder sees the new text.
        _sqlSB.setLength(0);
        _sqlSB.append("select ");
        if (_columnNameSet != null)
        {
            boolean firstTime = true;
            for (final String columnName : _columnNameSet)
            {
                if (!firstTime)
                {
                    _sqlSB.append(",");
                }
                _sqlSB.append(columnName);
                firstTime = false;
            }
        }
        else
        {
            _sqlSB.append("*");
        }
        _sqlSB.append(" from ").append(_tableName);
        if (_dataSource.getDBType() == GLDBTypeMSSQL.MSSQL)
        {
            // For MS SQL, "nolock" is appended unless the hint already contains "lock" in any
            // case. A blank hint becomes "nolock", and "index(ix)" becomes "index(ix),nolock". The
            // hint field itself is changed, so the added value persists across later builds.
            if (StringUtils.isBlank(_fromHint) || !_fromHint.toLowerCase().contains("lock"))
            {
                _fromHint = (StringUtils.isBlank(_fromHint) ? "" : _fromHint + ",") + "nolock";
            }
            _sqlSB.append(" with (").append(_fromHint).append(")");
        }

        // The join clause is appended as-is with no leading space. It must therefore start with
        // its own space, for example " join t2 on ...", or it will run into the table name or the
        // "with" hint.
        _sqlSB.append(StringUtils.isBlank(_joinClause) ? "" : _joinClause);
        if (!StringUtils.isBlank(_whereClause))
        {
            _sqlSB.append(" where ").append(_whereClause);
        }
        // An exists-row query skips group by, order by and the row limit entirely. The database
        // type rewrites the SQL for the existence test instead.
        if (_useExistsRow)
        {
            _dataSource.getDBType().applyExistsRowToSQL(_sqlSB);
        }
        else
        {
            if (!StringUtils.isBlank(_groupByClause))
            {
                _sqlSB.append(" group by ").append(_groupByClause);
            }
            if (_orderByClause != null)
            {
                _sqlSB.append(" order by ").append(_orderByClause);
            }
            // Zero or a negative value means no limit. The limit is applied last, because each
            // database type places it differently in the finished statement.
            if (_maxNumberOfRows > 0)
            {
                _dataSource.getDBType().applyMaxNumberOfRows(_sqlSB, _maxNumberOfRows);
            }
        }
        return _sqlSB;
    }

    /**
     * Close the RowSet and its connection, and release the data source and meta
     * data.
     *
     * @throws GLDBException
     *             Thrown if the operation is not supported for the underlying
     *             database or if something else goes wrong with the operation of
     *             the database.
     */
    public void close()
      throws GLDBException
    {
        try
        {
            if (_rowSet != null)
            {
                // The row set is closed before the connection, and each is set to null so a
                // repeated close does nothing. Clearing the data source and meta data means a
                // closed instance cannot be reopened through open, because buildSQLBuffer needs
                // the data source.
                _rowSet.close();
                _rowSet = null;
            }
            // The flag is cleared even when no row set exists, so every accessor reports not-open
            // after close.
            _rowSetIsOpen = false;
            if (_connection != null)
            {
                _connection.close();
                _connection = null;
            }
            _dataSource = null;
            _metaData = null;
        }
        catch (final Exception e)
        {
            throw new GLDBException(IGLDBEnums.EGLDBException.SQL, e);
        }
    }

    /**
     * Creates and returns a class creator which can be used to create source text
     * for a class for the columns in this {@link GLResultSet}.
     *
     * @param className
     *            the name of the class.
     * @return the new {@link GLClassCreator} that can be used to generate the
     *         "POJO" source.
     * @throws GLDBException
     *             Error creating class creator.
     */
    public GLClassCreator createClassCreator(String className)
      throws GLDBException
    {
        return getMetaData().createClassCreator(className);
    }

    /**
     * Executes the current SQL "select" statement.
     *
     * @throws GLDBException
     *             Thrown if the operation is not supported for the underlying
     *             database or if something else goes wrong with the operation of
     *             the database.
     */
    private void executeSQL()
      throws GLDBException
    {
        executeSQL(_sql);
    }

    /**
     * Executes a SQL "select" statement. If one of the {@link GLResultSet}
     * instantiation methods has been called with a SQL parameter then this method
     * is called implicitly. Alternatively, a new SQL statement can be specified on
     * an already instantiated class. Using this method to execute something other
     * than a select statement will result in an exception.
     *
     * @param sql
     *            the SQL statement.
     * @throws GLDBException
     *             Thrown if the operation is not supported for the underlying
     *             database or if something else goes wrong with the operation of
     *             the database.
     */
    public void executeSQL(CharSequence sql)
      throws GLDBException
    {
        _sql = sql;
        if (_sql == null)
        {
            // No SQL: use empty meta data.
            _metaData = GLResultSetMetaData.EmptyGLResultSetMetaData;
        }
        else
        {
            try
            {
                if (!_suppressInfoLogging)
                {
                    GLLog.infoSummary(_sql.toString().replaceAll("[ \n]+", " "));
                }

                // Only statements whose first six characters spell "select", in any case, get past
                // this check. Anything shorter than six characters, or with leading whitespace or
                // a comment before the keyword, is rejected. Callers must therefore trim SQL
                // before passing it in.
                if (_sql.length() < 6 || !_sql.subSequence(0, 6).toString().equalsIgnoreCase("select"))
                {
                    throw new SQLException("Use GLDBUtil for non-select statements");
                }
                // A fresh CachedRowSet is created on every execution, so a second executeSQL
                // call replaces the earlier row set rather than reusing it. It must exist before
                // execSQL runs, because executeUsingConnection writes the command into it.
                if (_rowSet != null)
                {
                    _rowSet.close();
                    _rowSetIsOpen = false;
                }
                if (_connection != null)
                {
                    _connection.close();
                    _connection = null;
                }
                _rowSet = RowSetProvider.newFactory().createCachedRowSet();
                // The data source calls back into executeUsingConnection with a connection. The
                // connection is kept in _connection until close, so close is what releases it.
                GLDataSource.execSQL(_dataSource, sql, this);
                // The open flag is set only after execution succeeds. If execution throws, the
                // result set stays not-open, and the accessors report QueryIsNotOpen instead of
                // reading a half-built row set.
                _rowSetIsOpen = true;
                final ResultSetMetaData resultSetMetaData = _rowSet.getMetaData();
                // If the driver reports no meta data, _metaData keeps its earlier value, possibly
                // null. In that case getMetaData, and every typed accessor that uses it, throws
                // InvalidResultSetState.
                if (resultSetMetaData != null)
                {
                    _metaData = GLResultSetMetaData.createFromResultSetMetaData(_dataSource.getDBType().getDBType(), _name, resultSetMetaData);
                }
            }
            catch (final Exception e)
            {
                // GLDBException is rethrown unchanged so the callback's ExecSQLError, which
                // includes the SQL text, is not wrapped a second time. Every other exception,
                // including the non-select SQLException above, is logged as major and wrapped as
                // ExecSQLError.
                if (e instanceof GLDBException)
                {
                    throw (GLDBException)e;
                }
                GLLog.major("Error executing SQL", e);
                throw new GLDBException(IGLDBEnums.EGLDBException.ExecSQLError, e);
            }
        }
    }

    /**
     * Method called by datasources when a connection has been assigned
     *
     * @param connection
     *            the {@link GLConnection} used.
     * @param sql
     *            the SQL statement to execute.
     * @throws GLDBException
     *             if executing the statement fails.
     */
    void executeUsingConnection(GLConnection connection,
                                CharSequence sql)
      throws GLDBException
    {
        try
        {
            _connection = connection;
            _rowSet.setCommand(sql.toString());
            _rowSet.execute(connection.getConnection());
        }
        catch (final SQLException sqle)
        {
            throw new GLDBException(IGLDBEnums.EGLDBException.ExecSQLError, "Error executing:" + sql, sqle);
        }
    }

    /**
     * Fills a new List with record objects from the rows of this result set.
     *
     * @param className
     *            the name of the class used for the record objects.
     * @return the filled List.
     * @throws GLDBException
     *             if the result set is not open or the record objects cannot be
     *             created or filled.
     */
    public List<Object> fillList(String className)
      throws GLDBException
    {
        return fillList(className, null);
    }

    /**
     * Fills a List with record objects from the rows of this result set.
     *
     * @param className
     *            the name of the class used for the record objects.
     * @param list
     *            the optional {@link List} to be filled; if null a new list is
     *            created.
     * @return the filled List.
     * @throws GLDBException
     *             if the result set is not open or the record objects cannot be
     *             created or filled.
     */
    public List<Object> fillList(String className,
                                 List<Object> list)
      throws GLDBException
    {
        final List<Object> result = list == null ? Lists.<Object>newArrayListWithCapacity(10) : list;
        // The class creator is built before the loop, because createRecordObject and
        // fillRecordObject use the class it sets up on the meta data.
        getMetaData().createClassCreator(className);
        // The cursor is rewound first, so all rows are filled even if some were read earlier. With
        // closeAtEOF set, the set is closed when the loop ends.
        isBeforeFirst();
        while (next())
        {
            final Object recordObject = getMetaData().createRecordObject();
            getMetaData().fillRecordObject(this, recordObject);
            result.add(recordObject);
        }
        return result;
    }

    /**
     * Calls {@link #fillMap(Map, String, Class)} without an object class.
     *
     * @param map
     *            the {@code Map} to be filled.
     * @param keyColumnName
     *            the name of the column to use as the hash key.
     * @return the {@code Map} containing the records.
     * @throws GLDBException
     *             since no object class is passed.
     */
    public Map<Object, Object> fillMap(Map<Object, Object> map,
                                       String keyColumnName)
      throws GLDBException
    {
        return fillMap(map, keyColumnName, null);
    }

    /**
     * Fill a Map with record objects, indexed by the value of the key column.
     *
     * @param map
     *            the optional {@link Map} to be filled; if null a new map is
     *            created.
     * @param keyColumnName
     *            the name of the column that will be the map's key.
     * @param objectClass
     *            the required object class.
     * @return the returned Map
     * @throws GLDBException
     *             thrown if the objectClass is null or if the record objects
     *             cannot be created or filled.
     */
    public Map<Object, Object> fillMap(Map<Object, Object> map,
                                       String keyColumnName,
                                       Class<? extends Enum<?>> objectClass)
      throws GLDBException
    {
        final Map<Object, Object> result = map == null ? new LinkedHashMap<Object, Object>(10) : map;

        // This check runs after the result map is chosen but before any row is read, so a null
        // class leaves the cursor where it was.
        if (objectClass == null)
        {
            throw new GLDBException(IGLDBEnums.EGLDBException.ParameterIsNull, "ObjectClass");
        }

        // The key column is resolved to an index once, before the loop, so each row reads its key
        // by position. Rows with equal keys overwrite each other, and the last one wins.
        final int keyColumnIndex = getColumn(keyColumnName);
        isBeforeFirst();
        while (next())
        {
            final Object recordObject = getMetaData().createRecordObject();
            getMetaData().fillRecordObject(this, recordObject);
            result.put(asObject(keyColumnIndex), recordObject);
        }
        return result;
    }

    /**
     * Closes the result set when the object is garbage collected.
     *
     * @see java.lang.Object#finalize()
     */
    @Override
    public void finalize()
    {
        try
        {
            // This closes the row set and connection if the owner never did. A failure is only
            // logged, because finalize cannot pass it on.
            close();
        }
        catch (final GLDBException dbe)
        {
            GLLog.major("GLResultSet.finalize() failed", dbe);
        }
    }

    /**
     * Move to the first record of the result set.
     *
     * @return true if the new current row is valid.
     * @throws GLDBException
     *             if the result set is not open or the move fails.
     */
    public boolean first()
      throws GLDBException
    {
        if (_rowSetIsOpen)
        {
            try
            {
                final boolean result = _rowSet.first();
                // Record number 1 marks the first row. An empty set resets it to 0.
                _currentRecordNumber = result ? 1 : 0;
                if (result)
                {
                    logCurrentRow();
                }
                return result;
            }
            catch (final Exception e)
            {
                throw new GLDBException(IGLDBEnums.EGLDBException.SQL, e);
            }
        }
        throw new GLDBException(IGLDBEnums.EGLDBException.QueryIsNotOpen);
    }

    /**
     * Executes a {@link IGLRowAction} for each row in the result set, opening it
     * first if it is not open.
     *
     * @param rowAction
     *            the {@link IGLRowAction} to be invoked for each row.
     * @throws GLDBException
     *             Thrown if the operation is not supported for the underlying
     *             database or if something else goes wrong with the operation of
     *             the database.
     */
    public void forEach(IGLRowAction rowAction)
      throws GLDBException
    {
        // An already open set is rewound to before the first row and its counter reset, so forEach
        // always starts from the top. A closed set is rebuilt through open, which needs a table
        // name.
        if (_rowSetIsOpen)
        {
            isBeforeFirst();
            _currentRecordNumber = 0;
        }
        else
        {
            open();
        }
        // If closeAtEOF is set, the loop's final next call closes the set, so the set is not open
        // after forEach returns.
        while (next())
        {
            rowAction.execute();
        }
    }

    /**
     * Builds a String buffer in CSV format which contains the column names and
     * the remaining rows of the {@link GLResultSet}, comma separated with double
     * quotes used as string delimiters. The result set is closed afterwards.
     *
     * @param sb
     *            the optional {@code StringBuilder} instance. If null is
     *            passed, a new {@code StringBuilder} instance is created.
     * @param isXML
     *            whether the CSV data is to be embedded in an XML document.
     * @return the {@code StringBuilder} instance used.
     * @throws GLDBException
     *             if reading the rows fails.
     */
    public StringBuilder getAllRowsAsCSV(StringBuilder sb,
                                         boolean isXML)
      throws GLDBException
    {
        return getAllRowsAsCSV(sb, isXML, "\n", ',', '"');
    }

    /**
     * Builds a String buffer in CSV format which contains the column names and
     * the remaining rows of the {@link GLResultSet}. The result set is opened if
     * needed and closed afterwards.
     *
     * @param sb
     *            the optional {@code StringBuilder} instance. If null is
     *            passed, a new {@code StringBuilder} instance is created.
     * @param isXML
     *            whether the CSV data is to be embedded in an XML document.
     * @param lineSeparator
     *            the variable string to insert between each record.
     * @param separator
     *            the separator character to insert between each value.
     * @param delimiter
     *            the optional character to use as the value delimiter.
     * @return the {@code StringBuilder} instance used.
     * @throws GLDBException
     *             if reading the rows fails.
     */
    public StringBuilder getAllRowsAsCSV(StringBuilder sb,
                                         boolean isXML,
                                         String lineSeparator,
                                         char separator,
                                         char delimiter)
      throws GLDBException
    {
        final StringBuilder result = sb == null ? new StringBuilder(100) : sb;

        if (!_rowSetIsOpen)
        {
            open();
        }

        if (isXML)
        {
            // The CDATA wrapper is opened before the header and closed after close, so the column
            // names and all rows fall inside it.
            result.append("<![CDATA[");
        }
        // The header comes from the meta data column names. Each row is then added with a line
        // separator before it, so the output has no trailing separator. Only rows after the
        // current cursor position are written.
        GLCSV.buildCSV(result, getColumnNameIterable(), separator, delimiter);

        while (next())
        {
            result.append(lineSeparator);
            getRowAsCSV(result, separator, delimiter);
        }
        // The set is always closed after export, whatever closeAtEOF says, so a further read needs
        // a fresh open.
        close();
        if (isXML)
        {
            result.append("]]>");
        }

        return result;
    }

    /**
     * Finds the first column with the passed in {@code columnLabel}.
     *
     * @param columnLabel
     *            the column name to look for.
     * @return the 1-based index of the column.
     * @throws GLDBException
     *             thrown if the column cannot be found.
     */
    public int getColumn(String columnLabel)
      throws GLDBException
    {
        try
        {
            // findColumn returns a 1-based index. An unknown label comes back as an SQL
            // GLDBException.
            return _rowSet.findColumn(columnLabel);
        }
        catch (final Exception e)
        {
            throw new GLDBException(IGLDBEnums.EGLDBException.SQL, e);
        }
    }

    /**
     * Retrieve the {@link EGLColumnDataType} for the passed in column name.
     *
     * @param columnName
     *            the column name.
     * @return the {@link EGLColumnDataType}.
     * @throws GLDBException
     *             thrown if the {@link EGLColumnDataType} for the column
     *             cannot be found.
     */
    public EGLColumnDataType getColumnDataType(String columnName)
      throws GLDBException
    {
        return getMetaData().getColumnDataType(columnName);
    }

    /**
     * Get an Iterable for the column names.
     *
     * @return an Iterable for the column names.
     * @throws GLDBException
     *             thrown if GLResultSetMetaData is unavailable.
     */
    @Override
    public Iterable<String> getColumnNameIterable()
      throws GLDBException
    {
        return getMetaData().getColumnNames();
    }

    /**
     * Retrieves the meta-data object associated with this RowSet.
     *
     * @return the {@link GLResultSetMetaData} object.
     * @throws GLDBException
     *             Error accessing the MetaData (RowSet probably closed).
     */
    public GLResultSetMetaData getMetaData()
      throws GLDBException
    {
        if (_metaData != null)
        {
            return _metaData;
        }
        throw new GLDBException(IGLDBEnums.EGLDBException.InvalidResultSetState);
    }

    /**
     * Returns whether the record set is open.
     *
     * @return whether the record set is open.
     */
    public boolean getResultSetIsOpen()
    {
        return _rowSetIsOpen;
    }

    /**
     * Builds a String buffer in CSV format which contains the contents of the
     * current row. A comma is used as the value separator, and double
     * quotes are used as value delimiters.
     *
     * @param sb
     *            the optional {@code StringBuilder} instance. If null is
     *            passed, a new {@code StringBuilder} instance is created.
     * @return the {@code StringBuilder} instance used.
     * @throws GLDBException
     *             if the result set is not open or a value cannot be read.
     */
    public StringBuilder getRowAsCSV(StringBuilder sb)
      throws GLDBException
    {
        return getRowAsCSV(sb, ',', '"');
    }

    /**
     * Retrieves the SQL command that this RowSet object is configured to execute
     * when it is next requested to execute a command.
     *
     * @return the SQL (or optionally rowset specific) command.
     */
    public CharSequence getSQL()
    {
        return _sql;
    }

    /**
     * Retrives the current table.
     *
     * @return the current table.
     */
    public IGLTable getTable()
    {
        return _table;
    }

    /**
     * Retrieves the optional WHERE clause.
     *
     * @return the WHERE clause (not including the WHERE) if one is defined,
     *         otherwise null is returned.
     */
    public CharSequence getWhereClause()
    {
        return _whereClause;
    }

    /**
     * Moves this RowSet object's cursor to the front of the RowSet object, just
     * before the first row. This method has no effect if the result set contains
     * no rows.
     *
     * @throws GLDBException
     *             Thrown if the operation is not supported for the underlying
     *             database or if something else goes wrong with the operation of
     *             the database..
     */
    public void isBeforeFirst()
      throws GLDBException
    {
        if (_rowSetIsOpen)
        {
            try
            {
                _rowSet.beforeFirst();
            }
            catch (final Exception e)
            {
                throw new GLDBException(IGLDBEnums.EGLDBException.SQL, e);
            }
        }
        else
        {
            throw new GLDBException(IGLDBEnums.EGLDBException.QueryIsNotOpen);
        }
    }

    /**
     * Retrieve whether the value of the column (by column id) is null.
     *
     * @param columnID
     *            the column's id.
     * @return whether the value is null.
     * @throws GLDBException
     *             if the column id is not valid or the database is not open.
     */
    public boolean isNull(int columnID)
      throws GLDBException
    {
        if (asObject(columnID) == null)
        {
            return true;
        }
        return false;
    }

    /**
     * Retrieve whether the value of the column (by column name) is null.
     *
     * @param columnName
     *            the column's name.
     * @return whether the value is null.
     * @throws GLDBException
     *             if the column name is not valid or the database is not open.
     */
    public boolean isNull(String columnName)
      throws GLDBException
    {
        if (asObject(columnName) == null)
        {
            return true;
        }
        return false;
    }

    /**
     * Issue a log message which represents the current row.
     *
     * @throws GLDBException
     *             if there is an exception thrown accessing the
     *             column values.
     */
    public void logCurrentRow()
      throws GLDBException
    {
        // The row is formatted only when the set is open, detail logging is on, and info logging
        // is not suppressed, so nothing is built otherwise.
        if (_rowSetIsOpen && GLLog.getLogInfoDetailIsOn() && !_suppressInfoLogging)
        {
            // One scratch builder is reused for every logged row, to avoid a new allocation per
            // row.
            _tempSB = _tempSB == null ? new StringBuilder(100) : _tempSB;
            _tempSB.setLength(0);
            _tempSB.append(_tableName == null ? "-" : _tableName).append("/");
            _tempSB.append(_currentRecordNumber).append(":");
            getRowAsCSV(_tempSB);
            GLLog.infoDetail(_tempSB);
        }
    }

    /**
     * Moves the cursor down one row from its current position.
     *
     * @return true if the new current row is valid; false if there are no more
     *         rows.
     * @throws GLDBException
     *             Thrown if the operation is not supported for the underlying
     *             database or if something else goes wrong with the operation of
     *             the database..
     */
    public boolean next()
      throws GLDBException
    {
        return next(true);
    }

    /**
     * Moves the cursor down one row from its current position. If there are no
     * more rows and the RowSet closes at EOF, it is closed.
     *
     * @param logRow
     *            whether the row should be logged (subject to the detail log
     *            level).
     * @return true if the new current row is valid; false if there are no more
     *         rows.
     * @throws GLDBException
     *             Thrown if the operation is not supported for the underlying
     *             database or if something else goes wrong with the operation of
     *             the database..
     */
    public boolean next(boolean logRow)
      throws GLDBException
    {
        try
        {
            if (_rowSetIsOpen)
            {
                // The isAfterLast check stops next from moving past the end twice. Once the end is
                // reached, later calls keep returning false and do not touch the row set again.
                final boolean result = !_rowSet.isAfterLast() && _rowSet.next();
                if (result)
                {
                    // Record numbers are 1-based and count only successful moves. After three
                    // rows, _currentRecordNumber is 3. This value appears only in the detail log
                    // line.
                    _currentRecordNumber += 1;
                    if (logRow)
                    {
                        logCurrentRow();
                    }
                }
                // With closeAtEOF set, the first false result closes the row set and connection
                // and clears the meta data. After that, any accessor, a second pass, or a CSV
                // export throws QueryIsNotOpen or InvalidResultSetState. Pass closeAtEOF false if
                // rows must be re-read.
                if (!result && _closeAtEOF)
                {
                    close();
                }
                return result;
            }
            throw new GLDBException(IGLDBEnums.EGLDBException.QueryIsNotOpen);
        }
        catch (final Exception e)
        {
            if (e instanceof GLDBException)
            {
                throw (GLDBException)e;
            }
            throw new GLDBException(IGLDBEnums.EGLDBException.SQL, e);
        }
    }

    /**
     * Open the RowSet by building and executing the SQL statement from the table,
     * column, where, group by and order by settings. It is not valid to open the
     * RowSet if it is already open.
     *
     * @throws GLDBException
     *             Thrown if the operation is not supported for the underlying
     *             database or if something else goes wrong with the operation of
     *             the database..
     */
    public void open()
      throws GLDBException
    {
        open(null);
    }

    /**
     * Open the RowSet by building and executing the SQL statement from the table,
     * column, where, group by and order by settings. It is not valid to open the
     * ResultSet if it is already open.
     *
     * @param closeAtEOF
     *            optional flag indicating whether the RowSet will automatically
     *            close when positioning after the last record. If this flag is not
     *            specified the current setting is kept.
     * @throws GLDBException
     *             Thrown if the operation is not supported for the underlying
     *             database or if something else goes wrong with the operation of
     *             the database..
     */
    public void open(Boolean closeAtEOF)
      throws GLDBException
    {
        // Opening twice is rejected with QueryIsAlreadyOpen. Close first, or use forEach, which
        // rewinds an open set instead of reopening it.
        if (!getResultSetIsOpen())
        {
            // A table name is required only on the open path. The create methods that take SQL
            // never need one.
            if (StringUtils.isBlank(_tableName))
            {
                throw new GLDBException(IGLDBEnums.EGLDBException.MissingTableName);
            }
            if (closeAtEOF != null)
            {
                _closeAtEOF = closeAtEOF;
            }
            buildSQLBuffer();
            // _sql points at the shared builder, not at a copy. A later buildSQLBuffer call
            // changes the text that getSQL returns.
            _sql = _sqlSB;
            executeSQL();
            // The counter is reset after execution so the detail log numbers rows from 1 on each
            // open.
            _currentRecordNumber = 0;
        }
        else
        {
            throw new GLDBException(IGLDBEnums.EGLDBException.QueryIsAlreadyOpen);
        }
    }

    /**
     * Builds a String buffer in CSV format which contains the contents of the
     * current row.
     *
     * @param sb
     *            the optional {@code StringBuilder} instance. If null is
     *            passed, a new {@code StringBuilder} instance is created.
     * @param separator
     *            the separator character to insert between each value.
     * @param delimiter
     *            the optional character to use as the value delimiter.
     * @return the {@code StringBuilder} instance with the current row
     *         appended.
     * @throws GLDBException
     *             if the result set is not open or a value cannot be read.
     */
    public StringBuilder getRowAsCSV(StringBuilder sb,
                                     char separator,
                                     char delimiter)
      throws GLDBException
    {
        if (!_rowSetIsOpen)
        {
            throw new GLDBException(IGLDBEnums.EGLDBException.QueryIsNotOpen);
        }
        final StringBuilder result = sb == null ? new StringBuilder(100) : sb;
        // Columns are 1-based, and the separator goes only between values. Three columns give
        // "a,b,c".
        for (int columnIndex = 1; columnIndex <= getMetaData().getNumberOfColumns(); columnIndex++)
        {
            if (columnIndex > 1)
            {
                result.append(separator);
            }
            GLCSV.appendCSVValue(result, asObject(columnIndex), separator, delimiter);
        }
        return result;
    }

    /**
     * Return the data for the current row as a {@link GLColumnValueMap}. The data
     * is retrieved from the database as strings.
     *
     * @return a {@link GLColumnValueMap}.
     * @throws GLDBException
     *             Error retrieving the column names,
     */
    public GLColumnValueMap getRowAsValueMap()
      throws GLDBException
    {
        if (_rowSetIsOpen)
        {
            final GLColumnValueMap result = new GLColumnValueMap(_table);
            for (final String columnName : getColumnNameIterable())
            {
                // Each value is read as a string through its column type, and the map is keyed by
                // meta data column name.
                result.put(columnName, asString(columnName));
            }
            return result;
        }
        throw new GLDBException(IGLDBEnums.EGLDBException.QueryIsNotOpen);
    }

    /**
     * Set the FROM hint. For MS SQL Server it is placed in the "with" clause,
     * immediately after the FROM, and "nolock" is added if no lock hint is given.
     *
     * @param fromHint
     *            the contents of the FROM clause hint.
     */
    public void setFromHint(String fromHint)
    {
        _fromHint = fromHint;
    }

    /**
     * @param groupByClause
     *            the optional GROUP BY clause to set (not including the GROUP BY
     *            keywords).
     */
    public void setGroupByClause(CharSequence groupByClause)
    {
        _groupByClause = groupByClause;
    }

    /**
     * @param joinClause
     *            the optional JOIN clause to set.
     */
    public void setJoinClause(CharSequence joinClause)
    {
        _joinClause = joinClause;
    }

    /**
     * @param maxNumberOfRows
     *            the optional maximum number of rows that will be returned by the
     *            SQL query. This belongs in the select statement, however the form
     *            used differs between each specific data source.
     */
    public void setMaxNumberOfRows(int maxNumberOfRows)
    {
        _maxNumberOfRows = maxNumberOfRows;
    }

    /**
     * @param orderByClause
     *            the optional ORDER BY clause to set.
     */
    public void setOrderBy(StringBuilder orderByClause)
    {
        _orderByClause = orderByClause;
    }

    /**
     * Set the table used by this {@link GLResultSet}.
     *
     * @param table
     *            the table.
     * @throws GLDBException
     *             if there is an error caching meta data information about the
     *             table.
     */
    public void setTable(IGLTable table)
      throws GLDBException
    {
        if (table != null)
        {
            _table = table;
            _tableName = _table == null ? "" : _table.toString();
            // The table's column meta data is cached in the data source. This needs _dataSource to
            // be non-null, which means it must be called before close.
            _dataSource.addColumnMetaDataForTable(_table);
        }
        // Clearing _sql marks the table-built statement as not yet built. open builds it again
        // from the current settings.
        _sql = null;
    }

    /**
     * Set the table name used by this {@link GLResultSet}.
     *
     * @param tableName
     *            the table name.
     */
    public void setTableName(String tableName)
    {
        // A blank name leaves the previous table name in place, but the stored SQL is still
        // cleared.
        if (!StringUtils.isBlank(tableName))
        {
            _tableName = tableName;
        }
        _sql = null;
    }

    /**
     * Sets whether the EXISTS ROW structure is used as opposed to a normal row.
     * <p>
     * Package private since instances are created and handled by GLDataSource
     * instances.
     *
     * @param useExistsRow
     *            whether this result set is for an EXISTS ROW invocation.
     */
    void setUseExistsRow(boolean useExistsRow)
    {
        _useExistsRow = useExistsRow;
    }

    /**
     * Sets the optional WHERE clause used when the SQL is built by the
     * {@link #open()} method. To allow chaining of method calls, "this" is
     * returned.
     *
     * @param whereClause
     *            the "where" clause (sans the "where" keyword).
     * @return the {@link GLResultSet} for convenience purposes.
     */
    public GLResultSet setWhereClause(CharSequence whereClause)
    {
        _whereClause = whereClause;
        return this;
    }

    /**
     * Returns a string representation of this object that includes the name
     * and the connection information (if the connection has been assigned).
     *
     * @return A string representation of this object that includes the name
     *         and the connection information (if the connection has been assigned).
     */
    @Override
    public String toString()
    {
        // The connection part appears only while a connection is held, which is between execution
        // and close.
        return _name + (_connection == null ? "" : " (Connection:" + _connection.toString() + ")");
    }
}
