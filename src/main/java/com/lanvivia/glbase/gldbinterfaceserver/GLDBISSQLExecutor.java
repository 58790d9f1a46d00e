package com.lanvivia.glbase.gldbinterfaceserver;

import com.google.common.collect.Maps;
import com.lanvivia.glbase.gldb.GLDBException;
import com.lanvivia.glbase.gldb.GLDBUtil;
import com.lanvivia.glbase.gldb.GLResultSet;
import com.lanvivia.glbase.gldb.GLResultSetMetaData;
import com.lanvivia.glbase.gldbinterfaceserver.GLDBISEnums.EGLDBISAttribute;
import com.lanvivia.glbase.gldbinterfaceserver.GLDBISEnums.EGLDBISSQLType;
import com.lanvivia.glbase.glevent.GLEvent;
import com.lanvivia.glbase.glevent.IGLEventReceiver;
import com.lanvivia.glbase.gllib.GLConfig;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.glnet.IGLNetEnums.EGLNetElement;
import com.lanvivia.glbase.glxml.GLXMLElement;
import com.lanvivia.glbase.glxml.GLXMLException;
import com.lanvivia.glbase.glxml.GLXMLUtil;

import java.util.Collections;
import java.util.Map;

/**
 * Process SQL requests from a single client
 *
 */
public class GLDBISSQLExecutor implements IGLEventReceiver {
   private static int _defaultMaxDataLength;
   private static int _defaultNumberOfRowsToFetch;

   /**
    * Create the executor of one client, which keeps that client's result sets.
    * @param maxMessageLength
    *           = the maximum length of a message
    * @return the new executor
    */
   static GLDBISSQLExecutor create(final int maxMessageLength) {
      return new GLDBISSQLExecutor(maxMessageLength);
   }

   private int                        _maxMessageLength;
   private Map<String, GLResultSet> _resultSetMap;

   private GLDBISSQLExecutor(final int maxMessageLength) {
      _maxMessageLength = maxMessageLength;
      final GLXMLElement configElement = GLConfig.getTopConfigElement();
      _defaultMaxDataLength = configElement.attributeAsInt(EGLDBISAttribute.DefaultMaxDataLength, maxMessageLength);
      _defaultNumberOfRowsToFetch = configElement.attributeAsInt(EGLDBISAttribute.DefaultNumberOfRowsToFetch, Integer.MAX_VALUE);
      _resultSetMap = Collections.synchronizedMap(Maps.<String, GLResultSet>newTreeMap());
   }

   /**
    * Close the result sets that the client left open.
    * @throws GLDBException
    *            on a JDBC exception
    */
   void closeResultSets() throws GLDBException {
      for (final GLResultSet resultSet : _resultSetMap.values()) {
         resultSet.close();
      }
      _resultSetMap.clear();
   }

   /**
    * This method receives an event from the client socket and handles it.
    * @param event
    *           = the event handled
    * @return true
    */
   @Override
   public boolean processEvent(final GLEvent event) {
      final StringBuilder response = (StringBuilder)event.getResponseObject();
      final GLXMLElement requestElement = event.getEventXML().getFirstElementUsingTag(EGLNetElement.Request);
      try {
         processSQLRequest(response, requestElement);
      }
      catch (final Exception e) { // Many exceptions are expected including GLDBException & GLXMLException
         response.append("<Exception");
         try {
            GLXMLUtil.formatAttribute(response, EGLDBISAttribute.Type, e.getClass().getSimpleName());
            GLXMLUtil.formatAttribute(response, EGLDBISAttribute.Message, e.getMessage());
            response.append("/>");
         }
         catch (final GLXMLException xmle) { // Should never get here
            response.append("<Exception Type='XMLException'");
            response.append(" Message='").append(xmle.getMessage()).append("'/>");
         }
      }
      if (response.length() > 0) {
         GLLog.debug(new StringBuilder("SQL response:").append(response).toString());
         ((GLDBISFromClient)event.getEventObject()).write(response);
      }
      return true;
   }

   /**
    * Form a Close response
    * @param response
    *           = where the response is formatted
    * @param resultSetID
    *           = the ID of the result set to close
    * @throws GLDBException
    *            on a JDBC exception
    * @throws GLXMLException
    *            on an XML formatting exception - should never get this
    */
   private void processSQLClose(final StringBuilder response, final String resultSetID) throws GLDBException, GLXMLException {
      final GLResultSet resultSet = _resultSetMap.remove(resultSetID);
      if (resultSet != null) {
         resultSet.close();
      }
      response.append("<Close/>");
   }

   /**
    * Form a Delete response
    * @param response
    *           = where the response is formatted
    * @param sql
    *           = the SQL command received
    * @throws GLDBException
    *            on a JDBC exception
    * @throws GLXMLException
    *            on an XML formatting exception - should never get this
    */
   private void processSQLDelete(final StringBuilder response, final String sql) throws GLDBException, GLXMLException {
      final int numberOfRows = GLDBUtil.execSQL(sql);
      response.append("<Delete");
      GLXMLUtil.formatAttribute(response, EGLDBISAttribute.NumberOfRows, numberOfRows);
      response.append("/>");
   }

   /**
    * Form an Insert response
    * @param response
    *           = where the response is formatted
    * @param sql
    *           = the SQL command received
    * @throws GLDBException
    *            on a JDBC exception
    * @throws GLXMLException
    *            on an XML formatting exception - should never get this
    */
   private void processSQLInsert(final StringBuilder response, final String sql) throws GLDBException, GLXMLException {
      final int numberOfRows = GLDBUtil.execSQL(sql);
      response.append("<Insert");
      GLXMLUtil.formatAttribute(response, EGLDBISAttribute.NumberOfRows, numberOfRows);
      response.append("/>");
   }

   /**
    * Form a Select response
    * @param response
    *           = where the response is formatted
    * @param sqlType
    *           = the type of the SQL request
    * @param resultSetID
    *           = the ID of the result set being used
    * @param maxDataLength
    *           = the maximum length of the data
    * @param numberOfRowsToFetch
    *           = the maximum # of rows to fetch
    * @throws GLDBException
    *            on a JDBC exception
    * @throws GLXMLException
    *            on an XML formatting exception - should never get this
    */
   private void processSQLNext(final StringBuilder response, final EGLDBISSQLType sqlType, final String resultSetID, final int maxDataLength,
         final int numberOfRowsToFetch) throws GLDBException, GLXMLException {
      GLLog.debug("Start");
      int numberOfRows = 0;
      boolean eof = true;
      final GLResultSet resultSet = _resultSetMap.get(resultSetID);
      // Taken before the rows are read, because a result set that closes at EOF drops its metadata
      final GLResultSetMetaData metaData = ((sqlType == EGLDBISSQLType.Select) && (resultSet != null)) ? resultSet.getMetaData() : null;
      if (resultSet != null) {
         response.append("<![CDATA[");
         for (; (numberOfRows < numberOfRowsToFetch) && (response.length() < _maxMessageLength) && (response.length() < maxDataLength)
               && resultSet.next(); ++numberOfRows) {
            resultSet.getRowAsCSV(response);
            response.append("\n");
         }
         response.append("]]>");
         eof = !resultSet.getResultSetIsOpen();
         if (eof) {
            _resultSetMap.remove(resultSetID);
            resultSet.close();
         }
      }
      GLLog.debug("After select");
      response.append("<Select");
      GLXMLUtil.formatAttribute(response, EGLDBISAttribute.ResultSetID, resultSetID);
      if ((sqlType == EGLDBISSQLType.Select) && (resultSet != null)) {
         response.append(" ").append(EGLDBISAttribute.ColumnMetaData).append("='");
         metaData.appendAllColumnsMetaData(response, "(", ")", ";", ",");
         response.append("'");
      }
      GLXMLUtil.formatAttribute(response, EGLDBISAttribute.NumberOfRows, numberOfRows);
      GLXMLUtil.formatAttribute(response, EGLDBISAttribute.EOF, eof);
      response.append("/>");
      GLLog.debug((resultSet == null) ? "null result set" : resultSet.getSQL());
   }

   /**
    * Process an SQL request, formatting a result in the provided buffer
    * @param response
    *           = where the response is formatted
    * @param requestElement
    *           = the request element
    * @throws GLDBException
    *            on a JDBC exception
    * @throws GLXMLException
    *            on an XML formatting exception - should never get this
    */
   private void processSQLRequest(final StringBuilder response, final GLXMLElement requestElement) throws GLDBException, GLXMLException {
      final String sql = requestElement.attributeAsString(EGLDBISAttribute.SQL);
      int spaceIndex = sql.indexOf(' ');
      if (spaceIndex < 0) {
    	  spaceIndex = sql.length();
      }
      final String resultSetID = requestElement.attributeAsString(EGLDBISAttribute.ResultSetID);
      final int maxDataLength = requestElement.attributeAsInt(EGLDBISAttribute.MaxDataLength, _defaultMaxDataLength);
      final int numberOfRowsToFetch = requestElement.attributeAsInt(EGLDBISAttribute.NumberOfRowsToFetch, _defaultNumberOfRowsToFetch);
      final EGLDBISSQLType sqlType = EGLDBISSQLType.lookup(sql.substring(0, spaceIndex));
      switch (sqlType) {
      case Close:
         processSQLClose(response, resultSetID);
         break;
      case Delete:
         processSQLDelete(response, sql);
         break;
      case Insert:
         processSQLInsert(response, sql);
         break;
      case Next:
         processSQLNext(response, sqlType, resultSetID, maxDataLength, numberOfRowsToFetch);
         break;
      case Select:
         processSQLSelect(response, sql, resultSetID, maxDataLength, numberOfRowsToFetch);
         break;
      case Update:
         processSQLUpdate(response, sql);
         break;
      default:
         break;
      }
   }

   /**
    * Form a Select response
    * @param response
    *           = where the response is formatted
    * @param sql
    *           = the SQL command received
    * @param resultSetID
    *           = the ID of the result set being used
    * @param maxDataLength
    *           = the maximum length of the data
    * @param maxNumberOfSelectRows
    *           = the maximum # of select rows to process
    * @throws GLDBException
    *            on a JDBC exception
    * @throws GLXMLException
    *            on an XML formatting exception - should never get this
    */
   private void processSQLSelect(final StringBuilder response, final String sql, final String resultSetID, final int maxDataLength,
         final int maxNumberOfSelectRows) throws GLDBException, GLXMLException {
      GLResultSet resultSet = _resultSetMap.remove(resultSetID);
      if (resultSet != null) {
         resultSet.close();
      }
      if (sql.contains("XExchange")) {
         GLLog.debug("Start");
      }
      resultSet = GLResultSet.create(sql, true);
      _resultSetMap.put(resultSetID, resultSet);
      processSQLNext(response, EGLDBISSQLType.Select, resultSetID, maxDataLength, maxNumberOfSelectRows);
   }

   /**
    * Form an Update response
    * @param response
    *           = where the response is formatted
    * @param sql
    *           = the SQL command received
    * @throws GLDBException
    *            on a JDBC exception
    * @throws GLXMLException
    *            on an XML formatting exception - should never get this
    */
   private void processSQLUpdate(final StringBuilder response, final String sql) throws GLDBException, GLXMLException {
      final int numberOfRows = GLDBUtil.execSQL(sql);
      response.append("<Update");
      GLXMLUtil.formatAttribute(response, EGLDBISAttribute.NumberOfRows, numberOfRows);
      response.append("/>");
   }
}
