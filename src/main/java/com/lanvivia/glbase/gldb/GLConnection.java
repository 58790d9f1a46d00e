package com.lanvivia.glbase.gldb;

import com.google.common.collect.Maps;
import com.lanvivia.glbase.gldb.IGLDBEnums.EGLDBException;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.gllib.GLUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * The GLConnection class has information about a database connection.
 */
class GLConnection
{
    private static int _nextConnectionID = 0;

    private int _callingCheck;
    private Connection _connection;
    private final int _connectionID;
    private final GLConnectionPool _connectionPool;
    private CharSequence _reservationContext;
    private long _reservationTimeMillis;
    private Map<GLStoredProc, GLCallableStatement> _callableStatementMap;
    private int _numberOfUses;
    private boolean _reserved;
    private Thread _usingThread;

    /**
     * Close the connection. This puts the connection back into the pool of
     * connections so that it can be used again.
     * 
     * Note that this does not actually close the JDBC connection.
     *
     * @throws GLDBException
     */
    void close() throws GLDBException
    {
        try
        {
            if (_usingThread != null)
            {
                // The thread is cleared first, so a second close does nothing.
                _usingThread = null;
                try
                {
                    _connection.clearWarnings();
                    if (!_connection.getAutoCommit())
                    {
                        // Pending work is committed on return to the pool when auto-commit is off,
                        // so the next user does not inherit an open transaction.
                        _connection.commit();
                    }
                }
                finally
                {
                    // The connection goes back to the pool even when the commit fails (as on a
                    // dropped connection), with a fresh random check value.
                    _connectionPool.unreserveConnection(this, generateCallingCheck());
                }
            }
        }
        catch (final SQLException sqle)
        {
            throw new GLDBException(EGLDBException.ConnectionCloseError, sqle);
        }
    }

    /**
     * Close the JDBC connection (and any open callable statements).
     * 
     * @throws GLDBException
     */
    void closeJDBCConnection() throws GLDBException
    {
        try
        {
            if (_callableStatementMap != null)
            {
                for (final GLCallableStatement callableStatement: _callableStatementMap.values())
                {
                    // Callable statements are closed before the connection they were prepared on.
                    callableStatement.closeJDBCCallableStatement();
                }
            }
            _connection.close();
        }
        catch (final SQLException sqle)
        {
            throw new GLDBException(EGLDBException.ConnectionCloseError, sqle);
        }
    }

    void connect() throws GLDBException
    {
        final String url = _connectionPool.getConnectionURL();
        final String user = _connectionPool.getUser();
        final String password = _connectionPool.getPassword();
        _connection = _connectionPool.getDBType().createConnection(url, user, password);
        GLLog.infoSummary("Connected to database:" +
                          _connectionPool.getName() +
                          " (connection ID:" +
                          _connectionID +
                          ")");
        // The lock timeout is applied on every connect, including reconnects.
        _connectionPool.getDBType().setLockTimeout(this, _connectionPool.getLockTimeoutMillis());
    }

    /**
     * Execute a SQL statement where no result set will be returned.
     *
     * @param sqlCommand
     *            The SQL command to be executed.
     * @return The number of records updated.
     * @throws GLDBException
     *             This class is used for all errors or warnings detected while
     *             communicating with the database.
     */
    int executeSQL(final CharSequence sqlCommand) throws GLDBException
    {
        return executeSQL(sqlCommand, null);
    }

    /**
     * Execute a SQL statement.
     *
     * @param sqlCommand
     *            The SQL command to be executed.
     * @param resultSet
     *            If not null, the result set that results from the SQL. The
     *            result set represents the data returned from the database.
     * @return The number of records updated. The number updated is
     *         undetermined if a result set was requested so 0 is returned.
     * @throws GLDBException
     *             This class is used for all errors or warnings detected while
     *             communicating with the database.
     */
    int executeSQL(final CharSequence sqlCommand, final GLResultSet resultSet) throws GLDBException
    {
        // Stays -1 only if no attempt completed; a completed attempt always overwrites it.
        int result = -1;
        boolean retry = false;
        do
        {
            try
            {
                if (resultSet == null)
                {
                    result = executeStatement(sqlCommand);
                }
                else
                {
                    resultSet.executeUsingConnection(this, sqlCommand);
                    result = 0;
                }
                retry = false;
            }
            catch (final GLDBException dbe)
            {
                // A disconnect is retried once after reconnecting; a second disconnect, or any
                // other error, is rethrown.
                if (_connectionPool.getDBType().isDisconnectedException(dbe.getOriginalThrowable()) && !retry)
                {
                    _connectionPool.reconnect(this);
                    retry = true;
                }
                else
                {
                    throw dbe;
                }
            }
        }
        while (retry);
        return result;
    }

    private int executeStatement(final CharSequence sqlStatement) throws GLDBException
    {
        try
        {
            final Statement statement = _connection.createStatement();
            int result;
            try
            {
                result = statement.executeUpdate(sqlStatement.toString());
            }
            finally
            {
                statement.close();
            }
            return result;
        }
        catch (final SQLException sqle)
        {
            throw new GLDBException(EGLDBException.StatementExecutionError, sqle);
        }
    }

    /**
     * Execute a stored procedure.
     *
     * @param storedProc
     *            The stored procedure to be executed.
     * @param pars
     *            The procedures parameters. These must match the procedure
     *            parameters.
     * @return The GLCallableStatement object that is used to create JDBC
     *         statements.
     * @throws GLDBException
     *             This class is used for all errors or warnings detected while
     *             communicating with the database.
     */
    GLCallableStatement executeStoredProc(final GLStoredProc storedProc, final Object... pars) throws GLDBException
    {
        // Lookups never return null here because findCallableStatement creates missing entries, so
        // the error branch is not reached.
        final GLCallableStatement result = findCallableStatement(storedProc);
        if (result == null)
        {
            throw new GLDBException(EGLDBException.StoredProcError);
        }
        result.execute(pars);
        return result;
    }

    /**
     * Execute a stored procedure that has a query.
     *
     * @param storedProc
     *            The stored procedure to be executed.
     * @param pars
     *            The procedures parameters. These must match the procedure
     *            parameters.
     * @return The GLCallableStatement object that is used to create JDBC
     *         statements.
     * @throws GLDBException
     *             This class is used for all errors or warnings detected while
     *             communicating with the database.
     */
    GLCallableStatement executeStoredProcQuery(final GLStoredProc storedProc, final Object... pars) throws GLDBException
    {
        final GLCallableStatement result = findCallableStatement(storedProc);
        if (result == null)
        {
            throw new GLDBException(EGLDBException.StoredProcError);
        }
        result.executeQuery(pars);
        return result;
    }

    private GLCallableStatement findCallableStatement(final GLStoredProc storedProc) throws GLDBException
    {
        GLCallableStatement result;
        // The statement map is created on first use, so a connection that never runs stored
        // procedures allocates none.
        if (_callableStatementMap == null)
        {
            _callableStatementMap = Maps.newHashMap();
            result = null;
        }
        else
        {
            result = _callableStatementMap.get(storedProc);
        }

        if (result == null)
        {
            // One callable statement is cached per stored procedure and reused on later calls.
            result = new GLCallableStatement(storedProc, this);
            _callableStatementMap.put(storedProc, result);
        }

        return result;
    }

    private int generateCallingCheck()
    {
        // Values range from 0 up to Integer.MAX_VALUE, depending on GLUtil.getRandomInt.
        _callingCheck = GLUtil.getRandomInt(Integer.MAX_VALUE);
        return _callingCheck;
    }

    int getCallingCheck()
    {
        return _callingCheck;
    }

    Connection getConnection()
    {
        return _connection;
    }

    int getConnectionID()
    {
        return _connectionID;
    }

    int getNumberOfUses()
    {
        return _numberOfUses;
    }

    long getReservationTimeMillis()
    {
        return _reserved ? _reservationTimeMillis : 0;
    }

    String getUsingThreadName()
    {
        // The thread name is read only while reserved; close clears the thread before the pool
        // unreserves, so a call in that window can throw NullPointerException.
        return _reserved ? _usingThread.getName() : "---";
    }

    GLConnection(final GLConnectionPool connectionPool) throws GLDBException
    {
        _connectionPool = connectionPool;
        // The ID counter is static and unsynchronized, so connections created on several threads
        // at once may share an ID.
        _connectionID = _nextConnectionID++;
        connect();
    }

    CallableStatement prepareCall(final GLCallableStatement callableStatement) throws GLDBException
    {
        try
        {
            final CallableStatement result = _connection.prepareCall(callableStatement.getStoredProc().prepareSQL(),
                                                                     ResultSet.TYPE_FORWARD_ONLY,
                                                                     ResultSet.CONCUR_READ_ONLY);
            return result;
        }
        catch (final SQLException sqle)
        {
            throw new GLDBException(EGLDBException.PreparedStatementError,
                                    "Stored procedure:" + callableStatement.toString(),
                                    sqle);
        }
    }

    GLCallableStatement refreshStoredProc(final GLStoredProc storedProc) throws GLDBException
    {
        // The cached statement is closed and removed so the next lookup prepares it afresh.
        unprepare(storedProc);
        return findCallableStatement(storedProc);
    }

    void reserve(final CharSequence reservationContext)
    {
        // The use count grows on every reservation and is never reset.
        ++_numberOfUses;
        _reserved = true;
        _reservationContext = reservationContext;
        _reservationTimeMillis = System.currentTimeMillis();
        _usingThread = Thread.currentThread();
    }

    @Override
    public String toString()
    {
        final String reservationInfo = _reserved ? (" reserved at:" +
                                                    DateFormatUtils.format(_reservationTimeMillis,
                                                                           "yyyyMMdd_HHmmss_SSS") +
                                                    " by:" +
                                                    getUsingThreadName() +
                                                    " (" +
                                                    _reservationContext +
                                                    ")") : " not reserved";
        return "ID:" + _connectionID + reservationInfo;
    }

    private void unprepare(final GLStoredProc storedProc) throws GLDBException
    {
        if (_callableStatementMap != null)
        {
            final GLCallableStatement callableStatement = _callableStatementMap.get(storedProc);
            if (callableStatement != null)
            {
                callableStatement.closeJDBCCallableStatement();
            }
            // Removed even when no cached statement existed, which is harmless.
            _callableStatementMap.remove(storedProc);
        }
    }

    void unreserve()
    {
        _reserved = false;
    }

}
