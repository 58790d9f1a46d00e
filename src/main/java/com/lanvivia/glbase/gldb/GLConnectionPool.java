package com.lanvivia.glbase.gldb;

import com.google.common.collect.Lists;
import com.lanvivia.glbase.gldb.IGLDBEnums.EGLDBConfigAttribute;
import com.lanvivia.glbase.gldb.IGLDBEnums.EGLDBException;
import com.lanvivia.glbase.gldb.IGLDBEnums.EGLDBType;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.glxml.GLXMLElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;

/**
 *	This class is used to manage a collection of GLConnection objects.
 */
class GLConnectionPool
{
	// The blocking queue is used to reserve/unreserve connections.
	private LinkedBlockingQueue<GLConnection> _availableConnectionQueue;
	private List<GLConnection>	_connectionList;	// all connections
	private int					_connectionTimeoutMillis;
	private String				_connectionURL;
	private GLDataSource		_dataSource;		// parent data source
	private GLDBType			_dbType;			// database type object
	private String				_dbTypeName;
	private long				_initialConnections;
	// Specified as part of the DataSource tag in the DB config node.
	//	The default value is -1.
	private int					_lockTimeoutMillis;
	private long				_maxConnections;
	private int					_maxUsesPerConnection;
	private String				_name;				// DB data source name
	private String				_password;			// database password
	private int					_reconnectAttemptSeconds;// connection attempt retry window (in seconds)
	private int					_reconnectIntervalMillis;// time interval between reconnection attempts
	private Lock				_reconnectLock;		// lock used for all database reconnections
	private String				_user;				// database user

	/**
	 *	Constructor
	 */
	GLConnectionPool(GLDataSource dataSource, GLXMLElement dsElement)
	{
		// A failure while loading config or opening initial connections is only logged, so the
		// pool can be left with an empty connection list and later calls fail when reserving.
		try
		{
			_dataSource = dataSource;
			//	sets property values
			loadConfigValues(dsElement);

			// Synchronized because reserve, unreserve and reconnect paths add and remove
			// connections from different threads; iteration still needs an explicit lock on the
			// list.
			_connectionList = Collections.synchronizedList(new
				ArrayList<GLConnection>());

			_availableConnectionQueue = new LinkedBlockingQueue<GLConnection>();

			// Fair lock, so threads waiting to reconnect get the lock in arrival order and no
			// caller is starved during a long outage.
			_reconnectLock = new ReentrantLock(true);

			for (int numberOfConnections = 0;
				 	(numberOfConnections < _initialConnections);
				 	numberOfConnections++)
				createConnection();
		}
		catch (GLDBException dbe)
		{
			GLLog.major("Error creating connection pool", dbe);
		}
	}	//	GLConnectionPool

	/**
	 *	Disconnects all JDBC objects for all connections in the pool.
	 *
	 *	@throws		GLDBException
	 */
	void closeAllJDBCConnections() throws GLDBException
	{
		for (GLConnection connection : _connectionList)
			connection.closeJDBCConnection();
	}	//	closeAllJDBCConnections

	/**
	 *	This method creates one connection and makes it available for
	 *		reservation, retrying up to 10 times if adding it is interrupted.
	 */
	private void createConnection() throws GLDBException
	{
		boolean connectionAdded = false;
		int numberOfAttempts = 0;

		do
		{
			numberOfAttempts ++;
			// Every connection is added to the full list before the queue, so the size check
			// against the maximum counts it even while it waits to be queued.
			GLConnection connection = new GLConnection(this);
			_connectionList.add(connection);
			//	adds this connection object to the queue of connection
			//		objects available for reservation
			try
			{
				_availableConnectionQueue.put(connection);
				connectionAdded = true;
			}
			catch (InterruptedException ie)
			{
				// The failed connection is dropped from the list before the recursive retry so the
				// list does not hold a connection that can never be reserved.
				_connectionList.remove(connection);
				createConnection();
			}
		}
		while (!connectionAdded && (numberOfAttempts < 10));
	}	//	createConnection

	/**
	 *	This method returns the number of rows affected by the statement.
	 *
	 *	@param	statement	The SQL statement to be executed.
	 *	@throws	GLDBException
	 */
	int execSQL(CharSequence statement, GLResultSet resultSet)
		throws GLDBException
	{
		GLConnection connection = reserveConnection(statement, 0);
		try
		{
			int result = connection.executeSQL(statement, resultSet);
			//	a statement without a result set is done with its connection; a
			//		result set gives its connection back when it is closed
			if (resultSet == null)
				connection.close();
			return result;
		}
		catch (GLDBException dbe)
		{
			// Any failure closes the reserved connection before rethrowing.
			connection.close();
			throw dbe;
		}
	}	//	execSQL

	/**
	 *	Executes a stored procedure.
	 *	@param	storedProc	the stored procedure to call
	 *	@param	pars		parameter values
	 *	@return				stored procedure result with IN/OUT parameter
	 *							values
	 */
	GLCallableStatement execStoredProc(GLStoredProc storedProc, Object... pars)
		throws GLDBException
	{
		GLConnection connection =
			reserveConnection(storedProc.toString(), 0);
		try
		{
			return connection.executeStoredProc(storedProc, pars);
		}
		catch (GLDBException dbe)
		{
			connection.close();
			throw dbe;
		}
	}	//	execStoredProc

	/**
	 *	Executes a query through a stored procedure.
	 *	@param	storedProc	the stored procedure to call
	 *	@param	pars		parameter values
	 *	@return				stored procedure result with IN/OUT parameter
	 *							values and the result set
	 */
	GLCallableStatement execStoredProcQuery(GLStoredProc storedProc,
		Object... pars) throws GLDBException
	{
		GLConnection connection =
			reserveConnection(storedProc.toString(), 0);
		try
		{
			return connection.executeStoredProcQuery(storedProc, pars);
		}
		catch (GLDBException dbe)
		{
			connection.close();
			throw dbe;
		}
	}	//	execStoredProcQuery

	/**
	 *	Returns a list of connection identifying information.
	 */
	List<String> getConnectionInfoList()
	{
		List<String> result = Lists.newArrayList();
		// The synchronized list needs a manual lock for iteration, otherwise a concurrent add or
		// remove could break the loop.
		synchronized (_connectionList)
		{
			for (GLConnection connection : _connectionList)
				result.add(connection.toString());
		}
		return result;
	}	//	getConnectionInfoList

	/**
	 *	Returns the connection URL
	 */
	String getConnectionURL()
	{
		return _connectionURL;
	}	//	getConnectionURL

	/**
	 *	Returns the data source object.
	 */
	GLDataSource getDataSource()
	{
		return _dataSource;
	}	//	getDataSource

	/**
	 *	Returns the DBType object.
	 */
	GLDBType getDBType()
	{
		return _dbType;
	}	//	getDBType

	/**
	 *	Returns the lock timeout value
	 */
	public int getLockTimeoutMillis()
	{
		return _lockTimeoutMillis;
	}	//	getLockTimeoutMillis

	/**
	 *	Returns the name
	 */
	String getName()
	{
		return _name;
	}	//	getName

	/**
	 *	Returns the password
	 */
	String getPassword()
	{
		return _password;
	}	//	getPassword

	/**
	 *	Returns the user ID
	 */
	String getUser()
	{
		return _user;
	}	//	getUser

	/**
	 *	Loads configuration values into this object.
	 *	@param	dsElement	the GLXMLElement containing config values
	 */
	private boolean loadConfigValues(GLXMLElement dsElement) throws GLDBException
	{
		boolean result = true;
		try
		{
			_dbTypeName = dsElement.attributeAsString(EGLDBConfigAttribute.Type);
			_dbType = GLDBType.getDBType(EGLDBType.lookup(_dbTypeName));
			if (_dbType == null)
			{
				GLLog.critical("Support for the database type:" +
					_dbTypeName + " is not recognized");
				String dbTypeNameList = "";
				for (EGLDBType dbType : GLDBType.allDBTypeNames())
					dbTypeNameList += (dbTypeNameList.isEmpty() ? "" : ",") +
						dbType.name();
				GLLog.critical("Available types are:" + dbTypeNameList);
				// An unknown database type stops the process after a five second pause, because no
				// connection URL can be built without it.
				GLUtil.sleepAndExit(5000);
			}
			_connectionTimeoutMillis = dsElement.attributeAsInt(
			  EGLDBConfigAttribute.ConnectionTimeoutMillis, 1000);

			_initialConnections =
				dsElement.attributeAsLong(
					EGLDBConfigAttribute.InitialConnections);
			// An absent or zero value falls back to 5 initial connections.
			if (_initialConnections == 0L)
				_initialConnections = 5L;
			_lockTimeoutMillis =
				dsElement.attributeAsInt(EGLDBConfigAttribute.LockTimeoutMillis,
					-1);
			_maxConnections =
				dsElement.attributeAsLong(EGLDBConfigAttribute.MaxConnections);
			// An absent or zero maximum becomes the initial count plus 5, e.g. 5 initial gives a
			// maximum of 10.
			if (_maxConnections == 0L)
				_maxConnections = _initialConnections + 5L;
			_maxUsesPerConnection =
				dsElement.attributeAsInt(EGLDBConfigAttribute.MaxUsesPerConnection,
					500);
			_name = dsElement.attributeAsString(EGLDBConfigAttribute.Name);
			if (StringUtils.isBlank(_name))
				_name = dsElement.getTag();
			_password = dsElement.attributeAsString(EGLDBConfigAttribute.Password);
			_reconnectAttemptSeconds = dsElement.attributeAsInt(
				EGLDBConfigAttribute.ReconnectAttemptSeconds, 30);
			_reconnectIntervalMillis = dsElement.attributeAsInt(
				EGLDBConfigAttribute.ReconnectIntervalMillis, 1000);
			_user = dsElement.attributeAsString(EGLDBConfigAttribute.User);
			//
			//	This call must follow the setting of all properties that are used
			//		to assemble the connection URL
			//
			_connectionURL = _dbType.getConnectionURL(dsElement, _name, _user,
				_password);
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Every config error, including a bad attribute value, is rethrown as an SQL-type
			// GLDBException.
			throw new GLDBException(EGLDBException.SQL, e);
		}
	}	//	loadConfigValues

	/**
	 *	An attempt will be made to reconnect to the database, until the
	 *		reconnection attempt timeout period elapses.
	 *
	 *	@return				true if the reconnection succeeded
	 *	@throws	GLDBException
	 */
	boolean reconnect(GLConnection connection) throws GLDBException
	{
		boolean result = false;
		try
		{
			// Only one thread reconnects at a time; others wait here, interruptibly, until it
			// finishes.
			_reconnectLock.lockInterruptibly();
			try
			{
				long endOfReconnectMillis =
					System.currentTimeMillis() +
						_reconnectAttemptSeconds * 1000;
				do
				{
					try
					{
						connection.connect();
						result = true;
					}
					catch (GLDBException dbe)
					{
						// Only errors the database type reports as disconnects are retried; any
						// other error ends the attempt at once.
						if (_dbType.isDisconnectedException(
								dbe.getOriginalThrowable()))
						{
							GLLog.major("Database connection failed ... " +
								"attempting to reconnect in " +
								_reconnectIntervalMillis + " milliseconds (" +
								dbe.toString() + ")");
							Thread.sleep(_reconnectIntervalMillis);
						}
						else
							throw dbe;
					}
				}
				while (!result &&
						 (System.currentTimeMillis() <= endOfReconnectMillis));
			}
			finally
			{
				// Released in finally so an error or interrupted sleep never leaves other
				// reconnecting threads blocked.
				_reconnectLock.unlock();
			}
		}
		catch (InterruptedException ie)
		{
			throw new GLDBException(EGLDBException.ReconnectInterrupted);
		}
		return result;
	}	//	reconnect

	/**
	 *	This method returns an available GLConnection object, waiting for
	 *		one if all connections are in use.
	 *
	 *	@return	A reserved GLConnection object
	 *	@throws	GLDBException	if no connection became available in time
	 */
	private GLConnection reserveConnection(CharSequence statement,
		int timeoutMillis) throws GLDBException
	{
		GLConnection result = null;
		//	if debug logging, get a list of GLConnection objects in the
		//		available queue
		if (GLLog.getLogDebugIsOn())
		{
			GLConnection[] connections =
				_availableConnectionQueue.toArray(new GLConnection[0]);
			String connectionInfo = "";
			for (GLConnection connection : connections)
				connectionInfo += connection.getConnectionID() + ";";
		}
		//	no wait, if possible
		result = _availableConnectionQueue.poll();
		if (result == null)
		{
			//	the timeout is the specified timeout or, if none was given,
			//		the connection timeout
			long pollTimeoutMillis =
				(timeoutMillis == 0) ? _connectionTimeoutMillis : timeoutMillis;
			long timeoutTimeMillis =
				System.currentTimeMillis() + pollTimeoutMillis;
			do
			{
				// The pool grows by one connection per pass while below the maximum, so a burst of
				// waiting threads may each add one.
				if (_connectionList.size() < _maxConnections)
					createConnection();
				try
				{
					// Each poll may wait the whole timeout, so the total wait can exceed the
					// deadline by up to one poll period.
					result = _availableConnectionQueue.poll(pollTimeoutMillis,
						TimeUnit.MILLISECONDS);
				}
				catch (InterruptedException ie)
				{
					//	swallow this
				}
			}
			while ((result == null) &&
					System.currentTimeMillis() < timeoutTimeMillis);
			if (result == null)
			{
				GLLog.major("Wait for connection timed out - poll timeout:" +
					pollTimeoutMillis);
				// On timeout every connection is logged to show what is holding the pool before
				// the exception is thrown.
				for (String connectionInfo : getConnectionInfoList())
					GLLog.major(connectionInfo);
				throw new GLDBException(
					EGLDBException.ErrorGettingConnectionObject);
			}
		}
		//	reserve it and set statement that this connection is executing
		result.reserve(statement);
		return result;
	}	//	reserveConnection

	/**
	 *	Sets the lock timeout in milliseconds
	 */
	public int setLockTimeoutMillis(int lockTimeoutMillis)
	{
		int result = _lockTimeoutMillis;
		_lockTimeoutMillis = lockTimeoutMillis;
		// Null before the constructor builds the list, so a call during config loading only stores
		// the value.
		if (_connectionList != null)
		{
			for (GLConnection connection : _connectionList)
				_dbType.setLockTimeout(connection, _lockTimeoutMillis);
		}
		return result;
	}	//	setLockTimeoutMillis

	/**
	 *	Returns the connection info as a string
	 */
	@Override
	public String toString()
	{
		return _name + " (" + _connectionURL + ")";
	}	//	toString

	/**
	 *	This method puts the specified GLConnection object back into the idle
	 *		pool.
	 *
	 *	@param	connection	The GLConnection object to unreserve
	 *	@throws	GLDBException
	 */
	void unreserveConnection(GLConnection connection, int callingCheck)
		throws GLDBException
	{
		try
		{
			//	insure that only the GLDataSource object that reserved the
			//		GLConnection object can unreserve it
			if (connection.getCallingCheck() != callingCheck)
			{
				GLLog.stackCritical(true, "Invalid calling class");
				throw new GLDBException(EGLDBException.InvalidCallingClass);
			}
			connection.unreserve();
			// A connection used the maximum number of times (500 by default) is closed and
			// replaced rather than reused, keeping the pool the same size.
			if (connection.getNumberOfUses() < _maxUsesPerConnection)
				_availableConnectionQueue.put(connection);
			else
			{
				_connectionList.remove(connection);
				connection.closeJDBCConnection();
				createConnection();
			}
		}
		catch (InterruptedException ie)
		{
			//	just swallow this 'put interrupted' exception
		}
	}	//	unreserveConnection

}	//	class GLConnectionPool
