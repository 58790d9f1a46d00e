/*
 * Client-side handle for a query run on the database interface server. Constructing one sends an
 * SQL Request carrying a result-set ID unique within the process and a row count. Calling next
 * sends further Requests with the same ID and the SQL text "next" to fetch more rows. Requests go
 * over the given connection, or, when none is given, over one static default connection that the
 * first such instance creates with itself passed in. processEvent reads the Select element's EOF
 * attribute from incoming XML but does not keep the value.
 */
package com.lanvivia.glbase.gldbinterfaceserver;

import com.lanvivia.glbase.gldbinterfaceserver.GLDBISEnums.EGLDBISAttribute;
import com.lanvivia.glbase.gldbinterfaceserver.GLDBISEnums.EGLDBISElement;
import com.lanvivia.glbase.gldbinterfaceserver.GLDBISEnums.EGLDBISRequestType;
import com.lanvivia.glbase.glevent.GLEvent;
import com.lanvivia.glbase.glevent.IGLEventReceiver;
import com.lanvivia.glbase.glnet.GLClientToServer;
import com.lanvivia.glbase.glxml.GLXMLElement;
import com.lanvivia.glbase.glxml.GLXMLException;
import com.lanvivia.glbase.glxml.GLXMLUtil;

import java.util.concurrent.atomic.AtomicInteger;

public class GLDBISResultSet implements IGLEventReceiver {

  /**
   * Created once, by the first constructor call that passes no connection, and then shared by
   * every later instance created without one.
   */
  private static GLClientToServer _defaultDBISClientToServer;
  /**
   * Incremented before use, so IDs start at 1 and grow by one per instance across the whole
   * process.
   */
  private static final AtomicInteger _lastResultSetID = new AtomicInteger(0);

  private GLClientToServer _dbisClientToServer;
  /**
   * One builder per instance, cleared and refilled for each request.
   */
  private StringBuilder _requestSB;
  /**
   * Last requested row count; next() without an argument repeats it.
   */
  private int _numberOfRowsToFetch;
  private int _resultSetID;
  private CharSequence _sql;

  private GLDBISResultSet(final GLClientToServer dbisClientToServer,
                          final CharSequence sql,
                          final int numberOfRowsToFetch) throws GLXMLException {
    if (dbisClientToServer == null && _defaultDBISClientToServer == null) {
      _defaultDBISClientToServer = GLClientToServer.create("DefaultDBIS", this);
    }
    _dbisClientToServer =
        dbisClientToServer == null ? _defaultDBISClientToServer : dbisClientToServer;
    _sql = sql;
    _numberOfRowsToFetch = numberOfRowsToFetch;
    // The server keeps the rows under the ID that the select sends, and next asks for that ID.
    _resultSetID = _lastResultSetID.incrementAndGet();
    _requestSB = new StringBuilder(50);
    _requestSB.append("<Request");
    GLXMLUtil.formatAttribute(_requestSB, EGLDBISAttribute.Type, EGLDBISRequestType.SQL.toString());
    GLXMLUtil.formatAttribute(_requestSB, EGLDBISAttribute.ResultSetID, _resultSetID);
    GLXMLUtil.formatAttribute(_requestSB, EGLDBISAttribute.SQL, sql);
    GLXMLUtil.formatAttribute(_requestSB, EGLDBISAttribute.NumberOfRowsToFetch, _numberOfRowsToFetch);
    _requestSB.append("/>");
    // The select is sent from the constructor, so create both builds and runs the query, and a
    // formatting error reaches the caller before any object is returned.
    _dbisClientToServer.write(_requestSB);
  }

  public static GLDBISResultSet create(final CharSequence sql, final int numberOfRowsToFetch)
                                                                                      throws GLXMLException {
    return create(null, sql, numberOfRowsToFetch);
  }

  public static GLDBISResultSet create(final GLClientToServer dbisClientToServer,
                                       final CharSequence sql,
                                       final int numberOfRowsToFetch) throws GLXMLException {
    return new GLDBISResultSet(dbisClientToServer, sql, numberOfRowsToFetch);
  }

  public CharSequence getSQL() {
    return _sql;
  }

  public void next() throws GLXMLException {
    next(_numberOfRowsToFetch);
  }

  public void next(final int numberOfRowsToFetch) throws GLXMLException {
    // The new count is remembered: next(50) followed by next() asks for 50 rows both times.
    _numberOfRowsToFetch = numberOfRowsToFetch;
    _requestSB.setLength(0);
    _requestSB.append("<Request");
    GLXMLUtil.formatAttribute(_requestSB, EGLDBISAttribute.Type, EGLDBISRequestType.SQL.toString());
    GLXMLUtil.formatAttribute(_requestSB, EGLDBISAttribute.ResultSetID, _resultSetID);
    // The literal "next", together with the same ID, marks a continuation of this result set
    // rather than new SQL.
    GLXMLUtil.formatAttribute(_requestSB, EGLDBISAttribute.SQL, "next");
    GLXMLUtil.formatAttribute(_requestSB, EGLDBISAttribute.NumberOfRowsToFetch, _numberOfRowsToFetch);
    _requestSB.append("/>");
    _dbisClientToServer.write(_requestSB);
  }

  @Override
  public boolean processEvent(final GLEvent event) {
    // Events without XML are ignored.
    if (event.getEventXML() != null) {
      final GLXMLElement selectElement =
          event.getEventXML().getFirstElementUsingTag(EGLDBISElement.Select);
      // The EOF value is read here but not stored or returned.
      selectElement.attributeAsBoolean(EGLDBISAttribute.EOF);
    }
    // Reports every event as handled, whatever its content.
    return true;
  }

}
