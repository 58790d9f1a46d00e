package com.lanvivia.glbase.gldb;

import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.glxml.GLXMLAttribute;
import com.lanvivia.glbase.glxml.GLXMLElement;

import java.sql.Connection;

/**
 * This class represents the Oracle database type...
 *
 */
public class GLDBTypeOracle
  extends GLDBType
{
  /**
   * The single shared instance; the constructor is private, so no other instance is created in
   * this class.
   */
  public static GLDBTypeOracle Oracle          = new GLDBTypeOracle();

  private static final int     DefaultOraclePort = 1521;

  /**
   * Constructs the Oracle database type, using the Oracle JDBC driver, the
   * single quote as the string delimiter, "nvl" as the coalesce statement and
   * "||" as the concatenation operator.
   */
  private GLDBTypeOracle()
  {
    // Arguments in order: type enum, JDBC driver class, string delimiter, doubled delimiter,
    // coalesce function and concatenation operator.
    super(IGLDBEnums.EGLDBType.Oracle,
          "oracle.jdbc.driver.OracleDriver",
          "'",
          "''",
          "nvl",
          "||");
  }

  /**
   * A where clause is applied to the SQL string so that it will return one row
   * if any rows match.
   *
   * @param sqlSB
   *          contains the SQL string that the where clause will be added to
   */
  @Override
  @SuppressWarnings("unused")
  public void applyExistsRowToSQL(StringBuilder sqlSB)
  {
    // An existence check is a query capped at one row, so at most one row comes back.
    applyMaxNumberOfRows(sqlSB, 1);
  }

  /**
   * A where clause is applied to the specified SQL string so that it will only
   * return a maximum number of rows.
   *
   * @param sqlSB
   *          contains the SQL string that the where clause will be added to
   * @param maxNumberOfRows
   *          the maximum number of rows to return
   */
  @Override
  @SuppressWarnings("unused")
  public void applyMaxNumberOfRows(StringBuilder sqlSB, int maxNumberOfRows)
  {
    // The search is case-sensitive and needs a space on each side, so only a lower-case " where "
    // is found. Index 0 counts as not found.
    int whereIndex = sqlSB.indexOf(" where ");
    if (whereIndex > 0)
    {
      // The existing condition is wrapped in parentheses so the appended rownum test applies to
      // all of it. For example, "select * from t where a=1 or b=2" with 10 rows becomes "select *
      // from t where (a=1 or b=2) and rownum < 11". Seven is the length of " where ".
      sqlSB.insert(whereIndex + 7, "(");
      sqlSB.append(") and");    //$NON-NLS-1$
    }
    else
    {
      sqlSB.append(" where");
    }
    // rownum is compared with max + 1, so a limit of 1 gives "rownum < 2" and at most one row.
    sqlSB.append(' ' + "rownum < " + (maxNumberOfRows + 1));
  }

  /**
   * Check whether the specified connection is valid and can be used to
   * performs queries. Note: Only a few databases have mechanisms to determine
   * whether or not a connection is valid, and therefore it is acceptable for
   * this method to always return 'true' for such databases.
   * 
   * @param connection
   *          The connection that's to be validated
   * @param timeoutSecs
   *          Indicates how long this method will wait before concluding that
   *          the connection is invalid
   * @return boolean Is the passed-connection valid?
   * @exception GLDBException
   */
  @Override
  public boolean checkConnection(Connection connection, int timeoutSecs)
    throws GLDBException
  {
    // The connection is never probed and timeoutSecs is ignored.
    return true;
  }

  /**
   * Return the name assigned to the 'default' schema for this database...
   *
   * @return String The name of the 'default' schema for this database
   */
  @Override
  @SuppressWarnings("unused")
  public String defaultSchemaDBName()
  {
    return "";
  }

  /**
   * Formats the specified value so that it can be used within an SQL statement
   *
   * @param dateTimeMillis
   *          a date and time in milliseconds
   * @param withQuotesOption
   * @return String A string containing the date and time string that can be
   *         used in an SQL statement
   */
  @Override
  public String formatDateForSQL(long dateTimeMillis,
                                 boolean withQuotesOption)
  {
    // Quotes are added only when asked for; without them the formatted text is returned bare so
    // the caller can place it inside its own literal.
    return (withQuotesOption ? getStringDelimiter() : "") +
      GLUtil.formatDateYYYYMMDDHHMMSS(Long.valueOf(dateTimeMillis)) +
      (withQuotesOption ? getStringDelimiter() : "");
  }

  /**
   * Formats the specified value so that it can be used within an SQL statement
   *
   * @param dateTimeString
   *          a date and time string
   * @param withQuotesOption
   * @return String A string containing the date and time string that can be
   *         used in an SQL statement
   */
  @Override
  public String formatDateForSQL(String dateTimeString,
                                 boolean withQuotesOption)
  {
    // The string is passed through unchanged, with the same quoting rule as the millisecond
    // overload.
    return (withQuotesOption ? getStringDelimiter() : "") +
      dateTimeString + (withQuotesOption ? getStringDelimiter() : "");
  }

  /**
   * Return a string that represents a database 'URL'. The data in this string
   * will be used to connect with the database...
   *
   * @param dsElement
   *          The GLXMLElement that contains data pertaining to the database
   *          that this 'URL' is to represent
   * @param databaseName
   *          The name of the database that the connection will connect to
   * @param user
   *          The user name used to connect to the database
   * @param password
   *          The password used to connect to the database
   * @return String The string that represents the database 'URL'
   * @exception GLDBException
   */
  @Override
  public String getConnectionURL(GLXMLElement dsElement,
                                 String databaseName,
                                 @SuppressWarnings("unused") String user,
                                 @SuppressWarnings("unused") String password)
    throws GLDBException
  {
    // A port of 0 is treated as not configured and replaced by the standard Oracle listener port.
    int port = dsElement.attributeAsInt(IGLDBEnums.EGLDBConfigAttribute.Port);
    if (port == 0)
    {
      port = DefaultOraclePort;
    }

    // When no server address is configured, the local host is used.
    String serverAddress =
      dsElement.attributeAsString(IGLDBEnums.EGLDBConfigAttribute.ServerAddress,
                                  "localhost");

    // Thin-driver form host:port:name. For example, server "db1", port 1521 and database "orcl"
    // give "jdbc:oracle:thin:@db1:1521:orcl".
    String result =
      "jdbc:oracle:thin:@" + serverAddress + ":" + port + ":" + databaseName;
    GLXMLElement propertiesElement =
      dsElement.getFirstChildElementUsingTag(IGLDBEnums.EGLDBConfigElement.ConnectionProperties);
    // Each connection property is appended as ";name=value" in the attribute map's iteration
    // order. User and password are never placed in the URL.
    for (GLXMLAttribute propertyAttribute : propertiesElement.getAttributeMap().values())
    {
      result =
        result + ";" + propertyAttribute.getName() + "=" +
          propertyAttribute.asString();
    }
    return result;
  }

  /**
   * This method is passed an exception returned by an attempt to use a
   * (presumably disconnected) connection, and returns true if the connection
   * is regarded as no longer usable. For Oracle this always returns false.
   *
   * @param throwable
   *          The exception
   * @return boolean Whether or not the connection appears to be disconnected
   *         from the database
   */
  @Override
  public boolean isDisconnectedException(@SuppressWarnings(
    "unused") Throwable throwable)
  {
    return false;
  }

  /**
   * Loads and constructs the metadata for all tables within this database
   * 
   * @param ds
   *          The data source that the metadata is to be loaded for
   *
   * @exception GLDBException
   */
  @Override
  void loadAllTableMetaData(@SuppressWarnings("unused") GLDataSource ds)
    throws GLDBException
  {
  }

  /**
   * Loads the metadata for the specified table...
   *
   * @param dataSource
   * @param tableName
   * @return GLResultSetMetaData
   * @throws GLDBException
   */
  @Override
  GLResultSetMetaData
    loadMetaDataForOneTable(@SuppressWarnings("unused") GLDataSource dataSource,
                            @SuppressWarnings("unused") String tableName)
     throws GLDBException
  {
    return null;
  }

  /**
   * Sets the lock timeout value for current transaction in the specified
   * connection
   * 
   * @param connection
   *          The connection for which the value is to be set
   * @param lockTimeoutMillis
   */
  @Override
  void setLockTimeout(@SuppressWarnings("unused") GLConnection connection,
                      @SuppressWarnings("unused") int lockTimeoutMillis)
  {
  }
}
