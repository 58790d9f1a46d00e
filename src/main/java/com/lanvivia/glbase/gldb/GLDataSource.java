package com.lanvivia.glbase.gldb;

import com.google.common.collect.Maps;
import com.lanvivia.glbase.gldb.IGLDBEnums.EGLDBConfigAttribute;
import com.lanvivia.glbase.gldb.IGLDBEnums.EGLDBException;
import com.lanvivia.glbase.gllib.GLConfig;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.gllib.IGLLibEnums.EGLLogLevel;
import com.lanvivia.glbase.glxml.GLXMLElement;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;

/**
 * Class GLDataSource forms the foundation of the {@link GLDB} database
 * classes.
 * 
 */
public class GLDataSource
{
    /**
     * Created lazily by createDataSources; case-insensitive, so "Main" and
     * "main" name the same data source. Reset to null by closeAll.
     */
    private static Map<String, GLDataSource> _dataSourceMap = null;
    /**
     * The first data source created becomes the default unless a later one carries the Default
     * attribute; execSQL may replace it with the alternate after a disconnect.
     */
    private static GLDataSource _defaultDataSource = null;
    /**
     * Set before creation starts, so a second initialize call does nothing even if the first
     * created no data sources.
     */
    private static boolean _initialized = false;
    private final String _alternateDataSourceName;
    /** The connection pool for this data source. */
    private GLConnectionPool _connectionPool;

    /**
     * The xml element that contains the configuration for this data
     * source.
     */
    private final GLXMLElement _dsElement;

    /**
     * The repository used to hold all schema/metadata information about
     * this data source.
     */
    private GLMetaDataRepository _metaDataRepository;

    /**
     * The unique to this application, used to identify this data
     * source.
     */
    private final String _name;
    /**
     * True only when an alternate name is configured; cleared while metadata reloads so a failing
     * reload cannot trigger a switch.
     */
    private boolean _switchToAlternate;

    /** Used to allow 1 thread to switch to the alternate data source. */
    private final Lock _switchingToAlternateDSLock;

    /**
     * For XMLDB databases, This contains the filename of the XML file
     * that contains the schema definitions for the tables defined for
     * it.
     */
    private String _xmldbSchemaFilename;

    // Used to eliminate the debugging noise that is irrelevant to our
    // use of the database classes
    static
    {
        // Runs once when the class loads, before any data source is created, so the prefixes are
        // in place for the first connection's logging.
        GLLog.addDoNotLogPrefix("com.mysql");
        GLLog.addDoNotLogPrefix("com.lanvivia.glbase.gldb.GLConnection");
        GLLog.addDoNotLogPrefix("com.lanvivia.glbase.gldb.GLDataSource");
        GLLog.addDoNotLogPrefix("com.lanvivia.glbase.gldb.GLResult");
        GLLog.addDoNotLogPrefix("net.sourceforge");
        GLLog.addDoNotLogPrefix("sourceforge");
    }

    /**
     * Checks to see if the caught {@link GLDBException} indicates that
     * the database connection is no longer valid (such as the server
     * was reset). If it does not, the {@link GLDBException} is rethrown
     * to the caller. Otherwise the first thread to hit the failed
     * connection switches to the alternate data source, while other
     * threads wait on the lock.
     * 
     * @param dataSource
     *            The data source that resulted in an exception.
     * @param dbe
     *            The caught exception.
     * @return The data source to use next.
     * @throws GLDBException
     *             Errors encountered during the processing.
     */
    private static GLDataSource checkAlternateDataSource(final GLDataSource dataSource, final GLDBException dbe)
            throws GLDBException
    {
        // Any failure other than a lost connection goes straight back to the caller with no
        // switch.
        if (!dataSource.getDBType().isDisconnectedException(dbe.getOriginalThrowable()))
        {
            throw dbe;
        }
        // The first thread to fail gets the lock without waiting and becomes the switcher. The
        // lock is fair and the switcher releases it once the alternate has been looked up.
        final boolean switchingToAlternate = dataSource._switchingToAlternateDSLock.tryLock();
        // Looked up before branching, so waiting threads get the same alternate as the switching
        // thread, or null if none is configured.
        final GLDataSource result = dataSource.getAlternateDataSource();
        if (switchingToAlternate)
        {
            dataSource._switchingToAlternateDSLock.unlock();
            if (result == null)
            {
                GLLog.major("Error attempting to switch to the alternate data source", dbe);
                throw new GLDBException(EGLDBException.ExecSQLError, "No alternate data source specified", dbe);
            }
            GLLog.major(new StringBuilder("Switching to the alternate data source:").append(result.getName())
                    .toString());
        }
        else
        {
            // Later threads block here until the holder releases the lock, then release it
            // themselves and move on to the alternate.
            dataSource._switchingToAlternateDSLock.lock(); // Block till
            // the switching
            // thread
            // has
            // switched
            dataSource._switchingToAlternateDSLock.unlock();
        }
        return result;
    }

    /**
     * Closes all the data sources, used when the system is being shut
     * down.
     * 
     * @throws GLDBException
     *             Errors encountered during the processing.
     */
    static void closeAll() throws GLDBException
    {
        // Calling this twice is harmless; the second call finds the map null and does nothing.
        if (_dataSourceMap != null)
        {
            for (final GLDataSource dataSource : _dataSourceMap.values())
            {
                dataSource.close();
            }
            // Nulling the map lets the next getDataSource rebuild it from configuration.
            _dataSourceMap = null;
            _defaultDataSource = null;
        }
    }

    /**
     * Creates the known {@link GLDataSource} instances, that is, for
     * each of the xml data source elements found in the provided xml
     * element.
     * 
     * @param dataSourcesElement
     *            The xml element containing the definitions for all
     *            data sources that can be created.
     */
    private static void createDataSources(final GLXMLElement dataSourcesElement)
    {
        // Only builds once; later calls leave an existing map untouched.
        if (_dataSourceMap == null)
        {
            _dataSourceMap = Maps.newTreeMap(String.CASE_INSENSITIVE_ORDER);
            int createCount = 0;
            int inactiveCount = 0;
            for (final GLXMLElement dataSourceElement : dataSourcesElement.getChildElementMap().values())
            {
                if (dataSourceElement.attributeAsBoolean(EGLDBConfigAttribute.Active))
                {
                    try
                    {
                        // The constructor registers itself in _dataSourceMap, so the new instance
                        // does not need to be kept here.
                        new GLDataSource(dataSourceElement);
                    }
                    catch (final GLDBException dbe)
                    {
                        GLLog.major(new StringBuilder("Failed to create data source:")
                                .append(dataSourceElement.toString()).toString(), dbe);
                    }
                    // Counted even when construction threw, so createCount counts attempts, not
                    // successes. A map left empty by failures does not raise the critical log.
                    ++createCount;
                }
                else
                {
                    ++inactiveCount;
                }
            }
            if (createCount == 0)
            {
                GLLog.critical(new StringBuilder("No data sources were created (").append(inactiveCount)
                        .append(" inactive").append(" datasources were found)").toString());
            }
        }
    }

    /**
     * Executes the provided SQL and returns the number of effected rows
     * and/or provides a {@link GLResultSet} instance to access a
     * returned data set. The methods executes any SELECT by default. If
     * the statement produces no output then the SQL statement is an
     * DDL/UPDATE/INSERT/DELETE, unless the statement produced no
     * results, such as what happens when a SELECT is executed on an
     * empty table.
     * 
     * @param dataSource
     *            The reference to the data source on which the
     *            execution should take place, or null if to be executed
     *            against the default database.
     * @param sql
     *            The SQL that should be executed.
     * @param resultSet
     *            Optional {@link GLResultSet} to be updated to refer to
     *            the returned data set.
     * @return For DDL/UPDATE/INSERT/DELETE statements the number of
     *         rows effected, -1 otherwise.
     * @throws GLDBException
     *             Errors encountered during the processing.
     */
    public static int execSQL(final GLDataSource dataSource, final CharSequence sql, final GLResultSet resultSet)
            throws GLDBException
    {
        // Stays -1 unless the pool returns a count, matching the "not DDL/DML" return value.
        int result = -1;
        if (sql.length() == 0)
        {
            // Empty SQL returns 0 without reaching the pool, so a null default data source does
            // not raise an error here.
            return 0;
        }
        GLDataSource localDataSource = dataSource == null ? getDefaultDataSource() : dataSource;
        boolean execSQLSucceeded = false;
        do
        {
            // A null here means there is no default, or checkAlternateDataSource returned no
            // alternate; both end the retry loop with ReconnectInterrupted.
            if (localDataSource == null)
            {
                throw new GLDBException(EGLDBException.ReconnectInterrupted);
            }
            try
            {
                result = localDataSource._connectionPool.execSQL(sql, resultSet);
                execSQLSucceeded = true;
            }
            catch (final GLDBException dbe)
            {
                if (!localDataSource._switchToAlternate)
                {
                    // Without an alternate name, failures are never retried.
                    throw dbe; // Switching to the alternate data source
                    // is not enabled
                }
                localDataSource = checkAlternateDataSource(localDataSource, dbe);
                // A null argument, or the default passed explicitly, retargets the default, so
                // later calls with null also use the alternate.
                if (localDataSource != null && (dataSource == null || dataSource == getDefaultDataSource()))
                {
                    _defaultDataSource = localDataSource;
                }
            }
        }
        while (!execSQLSucceeded);
        return result;
    }

    /**
     * Executes the provided stored procedure, returning an optional
     * result set.
     * 
     * @param dataSource
     *            The reference to the data source on which the
     *            execution should take place, or null if to be executed
     *            against the default database.
     * @param storedProc
     *            Specifies the stored procedure to be executed.
     * @param pars
     *            The parameters supplied to the stored procedure.
     * @return Reference to a {@link GLCallableStatement} object if the
     *         procedure produces any results.
     * @throws GLDBException
     *             Errors encountered during the processing.
     */
    static GLCallableStatement execStoredProc(final GLDataSource dataSource, final GLStoredProc storedProc,
            final Object... pars) throws GLDBException
    {
        GLCallableStatement result = null;
        // No null check, unlike execSQL; with no default data source the first call throws
        // NullPointerException. Failures are retried only when _switchToAlternate is set, and a
        // null alternate ends the loop with result still null.
        GLDataSource localDataSource = dataSource == null ? getDefaultDataSource() : dataSource;
        do
        {
            try
            {
                result = localDataSource._connectionPool.execStoredProc(storedProc, pars);
                localDataSource = null; // No exception occurred so stop now
            }
            catch (final GLDBException dbe)
            {
                if (!localDataSource._switchToAlternate)
                {
                    throw dbe;
                }
                localDataSource = checkAlternateDataSource(localDataSource, dbe);
            }
        }
        while (localDataSource != null);
        return result;
    }

    /**
     * Executes the provided stored procedure, returning an optional
     * result set.
     * 
     * @param dataSource
     *            The reference to the data source on which the
     *            execution should take place, or null if to be executed
     *            against the default database.
     * @param storedProc
     *            Specifies the stored procedure to be executed.
     * @param pars
     *            The variable list of parameters and their values
     *            supplied to the stored procedure.
     * @return Reference to a {@link GLCallableStatement} object if the
     *         procedure produces any results.
     * @throws GLDBException
     *             Errors encountered during the processing.
     */
    static GLCallableStatement execStoredProcQuery(final GLDataSource dataSource, final GLStoredProc storedProc,
            final Object... pars) throws GLDBException
    {
        GLCallableStatement result = null;
        // Same retry rules as execStoredProc: a lost connection moves to the alternate, and a
        // missing alternate returns null.
        GLDataSource localDataSource = dataSource == null ? getDefaultDataSource() : dataSource;
        do
        {
            try
            {
                result = localDataSource._connectionPool.execStoredProcQuery(storedProc, pars);
                localDataSource = null; // No exception occurred so stop now
            }
            catch (final GLDBException dbe)
            {
                if (!localDataSource._switchToAlternate)
                {
                    throw dbe;
                }
                localDataSource = checkAlternateDataSource(localDataSource, dbe);
            }
        }
        while (localDataSource != null);
        return result;
    }

    /**
     * Returns a reference to the data source with the given name.
     * 
     * @param name
     *            Identifies the data source that is to be returned.
     * @return The requested data source if found. If the name is blank,
     *         the default data source is returned if it exists.
     * @throws GLDBException
     *             Errors encountered during the processing.
     */
    public static GLDataSource getDataSource(final String name) throws GLDBException
    {
        return getDataSource(name, true);
    }

    /**
     * Returns a reference to the data source with the given name.
     * 
     * @param name
     *            Identifies the data source that is to be returned.
     * @param throwException
     *            To throw {@link GLDBException} if the named dataSource
     *            is unknown.
     * @return The requested data source if found. If the name is blank,
     *         the default data source is returned if it exists.
     * @throws GLDBException
     *             Errors encountered during the processing.
     */
    static GLDataSource getDataSource(final String name, final boolean throwException) throws GLDBException
    {
        try
        {
            if (_dataSourceMap == null)
            {
                // The first lookup reads the "DataSources" configuration element if initialize was
                // never called.
                createDataSources(GLConfig.getConfigElement("DataSources"));
            }
            // A blank name, including null or whitespace, selects the default. Other names are
            // matched case-insensitively.
            final GLDataSource result = StringUtils.isBlank(name) ? _defaultDataSource : _dataSourceMap.get(name);
            if (result == null)
            {
                GLLog.critical(new StringBuilder("Unknown database:")
                        .append(StringUtils.isBlank(name) ? "<default>" : name).toString());
                if (throwException)
                {
                    throw new GLDBException(EGLDBException.MissingDataSourceDefinitions);
                }
            }
            return result;
        }
        catch (final Exception e)
        {
            // Wraps every failure, including the MissingDataSourceDefinitions thrown just above,
            // so callers see it as an SQL exception.
            throw new GLDBException(EGLDBException.SQL, e);
        }
    }

    /**
     * Returns the set of the name of all known data sources.
     * 
     * @return The names of all known data sources.
     */
    public static Set<String> getDataSourceNameSet()
    {
        if (_dataSourceMap == null)
        {
            // Returns an empty set without creating the map, so later lookups still load the
            // sources from configuration.
            return Collections.emptySet();
        }
        // Returns the live key view, so it reflects later additions and removals.
        return _dataSourceMap.keySet();
    }

    /**
     * Returns a reference to the default data source.
     * 
     * @return The default data source, or null if there is none.
     */
    public static GLDataSource getDefaultDataSource()
    {
        return _defaultDataSource;
    }

    /**
     * Returns a reference to a {@link GLResultSetMetaData} instance for
     * the named table.
     * 
     * @param tableName
     *            The name of the table to retrieve the metadata for.
     * @return Reference to a {@link GLResultSetMetaData} instance for
     *         the named table.
     * @throws GLDBException
     *             Errors encountered during the processing.
     */
    public static GLResultSetMetaData getTableResultSetMetaData(final String tableName) throws GLDBException
    {
        return getTableResultSetMetaData((GLDataSource)null, tableName);
    }

    /**
     * Returns a reference to a {@link GLResultSetMetaData} instance for
     * the named table.
     * 
     * @param dataSource
     *            The reference to the data source on which the
     *            execution should take place, or null if to be executed
     *            against the default database.
     * @param tableName
     *            The name of the table to retrieve the metadata for.
     * @return Reference to a {@link GLResultSetMetaData} instance for
     *         the named table.
     * @throws GLDBException
     *             Errors encountered during the processing.
     */
    public static GLResultSetMetaData getTableResultSetMetaData(final GLDataSource dataSource, final String tableName)
            throws GLDBException
    {
        final GLDataSource ds = dataSource == null ? getDefaultDataSource() : dataSource;
        // Throws NullPointerException when no data source is given and no default exists.
        return ds.getTableMetaData(tableName);
    }

    /** Creates the data sources, once only. */
    public static void initialize(final GLXMLElement dataSourcesElement)
    {
        if (!_initialized)
        {
            // Set first so that a re-entrant call during creation does not start a second build.
            _initialized = true;
            createDataSources(dataSourcesElement);
        }
    }

    /**
     * Sets the lock timeout of the default data source.
     * 
     * @param lockTimeoutMillis
     *            The timeout time for locking records, in milliseconds.
     * @return The number of milliseconds that was previously in use.
     */
    public static int setLockTimeoutMillis(final int lockTimeoutMillis)
    {
        return setLockTimeoutMillis(null, lockTimeoutMillis);
    }

    /**
     * Determines the operation of data access performed for the
     * application, by retrieving the settings from an XML document.
     * 
     * @param dsElement
     *            The xml element containing the settings for the data
     *            source.
     * @throws GLDBException
     *             Errors encountered during the processing.
     */
    private GLDataSource(final GLXMLElement dsElement) throws GLDBException
    {
        _dsElement = dsElement;
        GLLog.infoDetail(new StringBuilder("Create data source:").append(_dsElement.toString()).toString());
        // The attribute value is later dereferenced with isEmpty(), so an unconfigured alternate
        // must come back as an empty string.
        _alternateDataSourceName = _dsElement.attributeAsString(EGLDBConfigAttribute.AlternateDSName);
        _metaDataRepository = new GLMetaDataRepository(this);
        _name = _dsElement.getTag();
        // Registered before the pool and metadata are built, so a source whose construction throws
        // later still stays in the map and may be the default.
        _dataSourceMap.put(_name, this);
        if (_dsElement.attributeAsBoolean(EGLDBConfigAttribute.Default) || _defaultDataSource == null)
        {
            _defaultDataSource = this;
        }
        // Fair, so blocked threads get the lock in arrival order.
        _switchingToAlternateDSLock = new ReentrantLock(true);
        _switchToAlternate = !_alternateDataSourceName.isEmpty();
        createConnectionPool();
        // Runs last because it needs the connection pool.
        reloadTableMetaData();
    }

    /**
     * Sets the lock timeout of the given data source.
     * 
     * @param dataSource
     *            The reference to the data source on which the
     *            execution should take place, or null if to be executed
     *            against the default database.
     * @param lockTimeoutMillis
     *            The timeout time for locking records, in milliseconds.
     * @return The number of milliseconds that was previously in use.
     */
    public static int setLockTimeoutMillis(final GLDataSource dataSource, final int lockTimeoutMillis)
    {
        final GLDataSource ds = dataSource == null ? getDefaultDataSource() : dataSource;
        // Returns the previous timeout reported by the pool.
        return ds._connectionPool.setLockTimeoutMillis(lockTimeoutMillis);
    }

    /**
     * Adds metadata for the given table.
     * 
     * @param table
     *            The table the metadata is to be generated for.
     * @throws GLDBException
     *             Errors encountered during the processing.
     */
    void addColumnMetaDataForTable(final IGLTable table) throws GLDBException
    {
        _metaDataRepository.addColumnMetaDataForTable(table);
    }

    /**
     * Adds metadata for the given table.
     * 
     * @param tableName
     *            Specifies the name of the table the metadata is for.
     * @param metaData
     *            Reference to a {@link GLResultSetMetaData} instance to
     *            register for the named table.
     */
    void addTableMetaData(final String tableName, final GLResultSetMetaData metaData)
    {
        _metaDataRepository.addTableMetaData(tableName, metaData);
    }

    /**
     * Closes the database connections and the metadata repository.
     * 
     * @throws GLDBException
     *             Errors encountered during the processing.
     */
    void close() throws GLDBException
    {
        _connectionPool.closeAllJDBCConnections();
        _metaDataRepository.close();
        // After close, metadata calls on this instance throw NullPointerException.
        _metaDataRepository = null;
    }

    /** Creates the connection pool for this data source. */
    private void createConnectionPool()
    {
        _connectionPool = new GLConnectionPool(this, _dsElement);
        // Only GLXML sources read a schema filename; for other types it stays null.
        if (_connectionPool.getDBType() == GLDBTypeGLXML.GLXML)
        {
            _xmldbSchemaFilename = _dsElement.attributeAsString(EGLDBConfigAttribute.XMLDBSchemaFilename);
            if (StringUtils.isBlank(_xmldbSchemaFilename))
            {
                GLLog.critical("Schema filename attribute is missing from the configuration file");
            }
        }
    }

    /**
     * Executes the provided SQL and returns the number of effected rows
     * and/or provides a {@link GLResultSet} instance to access a
     * returned data set. The methods executes any SELECT by default. If
     * the statement produces no output then the SQL statement is an
     * DDL/UPDATE/INSERT/DELETE, unless the statement produced no
     * results, such as what happens when a SELECT is executed on an
     * empty table.
     * 
     * @param dataSource
     *            The reference to the data source on which the
     *            execution should take place, or null if to be executed
     *            against the default database.
     * @param sql
     *            The SQL that should be executed.
     * @return For DDL/UPDATE/INSERT/DELETE statements the number of
     *         rows effected, -1 otherwise.
     * @throws GLDBException
     *             Errors encountered during the processing.
     */
    static int execSQL(final GLDataSource dataSource, final CharSequence sql) throws GLDBException
    {
        return execSQL(dataSource, sql, null);
    }

    private GLDataSource getAlternateDataSource()
    {
        // A name with no matching data source returns null; getAlternateDataSource is then treated
        // as having no alternate.
        return _dataSourceMap.get(_alternateDataSourceName);
    }

    /**
     * Returns the reference to the {@link GLColumnMetaData} instance for
     * the given column.
     * 
     * @param column
     *            The column the metadata is to be retrieved about.
     * @return The reference to the GLColumnMetaData instance, or null if
     *         the named table and column aren't known.
     */
    public GLColumnMetaData getColumnMetaData(final IGLColumn column)
    {
        return _metaDataRepository.getColumnMetaData(column);
    }

    /**
     * Returns a list of strings containing information on all open
     * jdbc.Connections.
     * 
     * @return List of strings containing connection info.
     */
    public List<String> getConnectionPoolInfoList()
    {
        return _connectionPool.getConnectionInfoList();
    }

    /**
     * Returns the URL for making database connections.
     * 
     * @return The URL for making database connections.
     */
    public String getConnectionURL()
    {
        return _connectionPool == null ? "" : _connectionPool.getConnectionURL();
    }

    /**
     * Returns the database type of this data source.
     * 
     * @return The database type of this data source.
     */
    public GLDBType getDBType()
    {
        return _connectionPool.getDBType();
    }

    /**
     * Returns the name of the data source, as defined by the GLConfig
     * data.
     * 
     * @return The name of the data source.
     */
    public String getName()
    {
        return _name;
    }

    /**
     * Returns the password that is used when making a connection.
     * 
     * @return The password that is used when making a connection.
     */
    public String getPassword()
    {
        return _connectionPool == null ? "" : _connectionPool.getPassword();
    }

    /**
     * Returns the reference to the metaData for the named table.
     * 
     * @param tableName
     *            Specifies the table that the metaData is for.
     * @return The requested GLResultSetMetaData instance.
     * @throws GLDBException
     *             Errors encountered during the processing.
     */
    public GLResultSetMetaData getTableMetaData(final String tableName) throws GLDBException
    {
        return _metaDataRepository.getTableMetaData(tableName);
    }

    /**
     * Returns the filename of the schema definitions for the XMLDB
     * tables used by this data source, if any.
     * 
     * @return The filename of the schema definitions for the XMLDB
     *         tables used by this data source, if any.
     */
    public String getXMLDBSchemaFilename()
    {
        return _xmldbSchemaFilename;
    }

    /**
     * Returns the username that is used when making a connection.
     * 
     * @return The username that is used when making a connection.
     */
    public String getUser()
    {
        return _connectionPool == null ? "" : _connectionPool.getUser();
    }

    /**
     * Requests the metaData for all tables in this data source is to be
     * (re)loaded.
     * 
     * @throws GLDBException
     *             Errors encountered during the processing.
     */
    public void reloadTableMetaData() throws GLDBException
    {
        // Also disables switching for other threads using this data source while the reload runs.
        _switchToAlternate = false; // Make reloadMetaData not trigger a
        // reconnection to the alternate data
        // source if it fails
        final EGLLogLevel oldLogLevel = GLLog.setThreadLogLevel(EGLLogLevel.Major);
        try
        {
            if (_dsElement.attributeAsBoolean(EGLDBConfigAttribute.LoadAllTableMetaData))
            {
                _connectionPool.getDBType().loadAllTableMetaData(this);
            }
        }
        finally
        {
            // Re-derived from configuration instead of saving the earlier value.
            _switchToAlternate = !_alternateDataSourceName.isEmpty();
            GLLog.setThreadLogLevel(oldLogLevel);
        }
    }

    /** @see java.lang.Object#toString() */
    @Override
    public String toString()
    {
        return new StringBuilder(String.valueOf(_name)).append(" (").append(_dsElement.toString()).append(")")
                .toString();
    }
}
