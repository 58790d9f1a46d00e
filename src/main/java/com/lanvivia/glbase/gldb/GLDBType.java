package com.lanvivia.glbase.gldb;

import com.google.common.collect.Maps;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.glreflect.GLReflectUtil;
import com.lanvivia.glbase.glxml.GLXMLElement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Base for each supported database; each subclass instance registers itself in a shared map on
 * construction.
 */
public abstract class GLDBType {

    /**
     * TreeMap keeps types in enum declaration order; it is filled only by the constructor below.
     */
    private static Map<IGLDBEnums.EGLDBType, GLDBType> _dbTypeMap = Maps.newTreeMap();

    /**
     * Return a set of all of the database types for which this software has support.
     *
     * @return A set of all of the database types
     */
    public static Set<IGLDBEnums.EGLDBType> allDBTypeNames() {
        // Returns the live key view, so it lists only types whose classes have already been loaded
        // and constructed.
        Set<IGLDBEnums.EGLDBType> result = _dbTypeMap.keySet();
        if (result == null) {
            result = Collections.emptySet();
        }
        return result;
    }

    /**
     * Return the database type object for the given type, loading its class if it has not been
     * registered yet.
     *
     * @param dbType
     *            The database type
     * @return The database type object that corresponds to 'dbType', or null if it can not be found
     */
    public static GLDBType getDBType(final IGLDBEnums.EGLDBType dbType) {
        // A null dbType is not accepted here, since TreeMap.get rejects null keys.
        GLDBType result = _dbTypeMap.get(dbType);
        if (result == null) {
            // Loading class "GLDBType" plus the enum name, for example GLDBTypeMySQL, is expected
            // to construct its instance and so fill the map; the second lookup checks that it did.
            // The XML type's class is GLDBTypeGLXML.
            GLReflectUtil.getClass("com.lanvivia.glbase.gldb",
                    "GLDBType" + (dbType == IGLDBEnums.EGLDBType.XML ? "GLXML" : dbType.name()));
            result = _dbTypeMap.get(dbType);
            if (result == null) {
                GLLog.major("Unknown database type:" + dbType.name());
            }
        }
        return result;
    }

    private final String _concatenationOperator;
    private final IGLDBEnums.EGLDBType _dbType;
    private final String _driverManagerClassName;
    private final String _escapedStringDelimiter;
    private final String _nullFunction;
    private final String _stringDelimiter;

    GLDBType(final IGLDBEnums.EGLDBType dbType, final String driverManagerClassName, final String stringDelimiter,
            final String escapedStringDelimiter, final String nullFunction, final String concatenationOperator) {
        _dbType = dbType;
        _driverManagerClassName = driverManagerClassName;
        _stringDelimiter = stringDelimiter;
        _escapedStringDelimiter = escapedStringDelimiter;
        _nullFunction = nullFunction;
        _concatenationOperator = concatenationOperator;
        // Registration happens in the constructor, so a second instance of the same type replaces
        // the first in the map.
        _dbTypeMap.put(_dbType, this);
    }

    /**
     * Alter the SQL, adding in the 'Exists Row' detail.
     * <p>
     * This method creates just the portion of SQL that appears directly after a SELECT statement,
     * and when the Exists Row flag is active, it will look something like "1, " for Microsoft
     * SQL-Server.
     *
     * @param sqlBuilder
     *            The builder for the SQL to be updated
     */
    public abstract void applyExistsRowToSQL(StringBuilder sqlBuilder);

    /**
     * Modify a SELECT SQL statement by adding code that will make it return a maximum number of
     * rows. For SQL Server, this will mean something like "top 25" goes into the SQL.
     *
     * @param sqlBuilder
     *            The SQL builder that will be updated with the max number of rows
     * @param maxRows
     *            The maximum amount of rows to return
     */
    public abstract void applyMaxNumberOfRows(StringBuilder sqlBuilder, int maxRows);

    /**
     * Check to see if a database connection is valid / pingable.
     *
     * @param connection
     *            The connection to be validated
     * @param connectionTimeoutSeconds
     *            The timeout period, in seconds, to be used
     * @return True if the connection is valid, or false otherwise
     */
    public abstract boolean checkConnection(Connection connection, int connectionTimeoutSeconds)
            throws GLDBException;

    /**
     * Convert all database agnostic data types in a string of SQL to the data types that are used
     * by the database. By default the SQL is returned unchanged.
     *
     * @param unconvertedSQL
     *            - The unconverted SQL
     * @return The converted SQL
     */
    public CharSequence convertColumnDataTypesInSQL(final String unconvertedSQL) {
        return unconvertedSQL;
    }

    /**
     * Create a new database connection.
     * <p>
     * This loads the driver manager class given for this database type before connecting.
     *
     * @param connectionURL
     *            The URL for the database server
     * @param user
     *            The user id for the database
     * @param password
     *            The password for the user
     * @return A newly created database connection, or null if the driver class can not be found
     */
    protected Connection createConnection(final String connectionURL, final String user,
            final String password) throws GLDBException {
        Connection result = null;
        try {
            // The driver class is loaded first so DriverManager can find it; a missing driver is
            // logged and null is returned, while a SQL failure is thrown as CreateConnectionError.
            Class.forName(_driverManagerClassName);
            result = DriverManager.getConnection(connectionURL, user, password);
        } catch (final ClassNotFoundException cnfe) {
            GLLog.major("Driver class not found ... is the database driver library available? (URL:"
                    + connectionURL + " Driver Manager:" + _driverManagerClassName + ")");
        } catch (final SQLException sqle) {
            throw new GLDBException(IGLDBEnums.EGLDBException.CreateConnectionError, sqle);
        }
        return result;
    }

    /**
     * @return The default schema database name for this database type
     */
    public abstract String defaultSchemaDBName();

    /**
     * Return the date/time value formatted for use in a SQL statement.
     *
     * @param dateTimeMillis
     *            The date/time value, in milliseconds
     * @param includeTime
     *            True if the time is included, or false if the time is not included
     * @return The formatted date/time string
     */
    public abstract String formatDateForSQL(long dateTimeMillis, boolean includeTime);

    /**
     * Return the 'dateTimeString' contents formatted for use in a SQL statement.
     *
     * @param dateTimeString
     *            The date/time string to be formatted
     * @param isStartDate
     *            True if the date/time is the start of a date range or false if it's the end
     * @return The formatted date/time string
     */
    public abstract String formatDateForSQL(String dateTimeString, boolean isStartDate);

    /**
     * @return The concatenation operator for string concatenation
     */
    public String getConcatenationOperator() {
        return _concatenationOperator;
    }

    /**
     * Obtain a connection URL for the database connection that is specified through the XML data
     * source information. Depending on the database server, the field names may vary.
     *
     * @param dsElement
     *            The XML element containing the data source's properties
     * @return A string containing the complete connection URL
     */
    public abstract String getConnectionURL(GLXMLElement dsElement, final String serverAddress,
            final String port, final String initialDatabaseName) throws GLDBException;

    /**
     * @return The database type
     */
    public IGLDBEnums.EGLDBType getDBType() {
        return _dbType;
    }

    /**
     * Returns the SQL statement needed to drop the primary key for the given table
     *
     * @param table
     *            Which table to drop the PK from
     * @param primaryKeyName
     *            The name of the primary key
     * @return The SQL statement to drop the primary key
     */
    public String getDropPrimaryKeySQL(final IGLTable table, final String primaryKeyName) {
        return "alter table " + table + " drop constraint " + primaryKeyName;
    }

    /**
     * @return The character string to be used for escaped string delimiters in SQL statements
     */
    public String getEscapedStringDelimiter() {
        return _escapedStringDelimiter;
    }

    /**
     * Return the string that will return 'valueIfNull' if the column specified has a null value.
     *
     * @param columnName
     *            The name of the column being tested
     * @param valueIfNull
     *            The value to be returned if the column has a null value
     * @return The null function string to be used
     */
    public String getIsNull(final String columnName, final Object valueIfNull) {
        // With a null function named F this builds "F(Column,<value>)", where the value is
        // formatted as a SQL literal.
        return _nullFunction + "(" + columnName + ","
                + GLDBUtil.formatForSQL(null, valueIfNull).toString() + ")";
    }

    /**
     * @return The character string to be used for string delimiters in SQL statements
     */
    public String getStringDelimiter() {
        return _stringDelimiter;
    }

    /**
     * Return the name of the primary key for the given table.
     *
     * @param dataSource
     *            The data source of the table (not used here)
     * @param table
     *            The table containing the primary key
     * @return "PK" followed by the table name, cut to at most 30 characters
     */
    public String getPrimaryKeyName(final GLDataSource dataSource, final IGLTable table)
            throws GLDBException {
        // The table's string form is used; "PKPetType" fits, while a 35-character table name gives
        // 37 characters, cut to the first 30.
        final String result = "PK" + table;
        return result.length() > 30 ? result.substring(0, 30) : result;
    }

    /**
     * Return true if this database exception one that is known to be a result of a disconnected or
     * dead database connection.
     *
     * @param exception
     *            The throwable to be examined
     * @return True if the database exception indicates a dead database connection, or false if it
     *         doesn't
     */
    public abstract boolean isDisconnectedException(Throwable exception);

    /**
     * Load the column metadata for all tables in the data source.
     *
     * @param dataSource
     *            The data source for which to load all metadata
     */
    abstract void loadAllTableMetaData(GLDataSource dataSource) throws GLDBException;

    /**
     * Obtain table meta data
     *
     * @param dataSource
     *            The data source for the table
     * @param tableName
     *            Which table to obtain column information for
     * @return The meta data for the table
     */
    abstract GLResultSetMetaData loadMetaDataForOneTable(GLDataSource dataSource, String tableName)
            throws GLDBException;

    /**
     * Set the lock timeout for the database connection.
     *
     * @param connection
     *            The data source connection for which the lock timeout will be set
     * @param timeoutSeconds
     *            The lock timeout period, in seconds
     */
    abstract void setLockTimeout(GLConnection connection, int timeoutSeconds);

    @Override
    public String toString() {
        // The enum name is the display form, matching the key used in the registry.
        return _dbType.name();
    }
}
