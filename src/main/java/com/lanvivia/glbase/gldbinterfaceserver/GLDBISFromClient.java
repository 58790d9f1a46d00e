/*
 * Serves one connected client of a database interface server. On connection it builds an event
 * thread pool whose size comes from the top configuration element. On disconnection it shuts that
 * pool down and closes any result sets the client left open. Each received message is parsed as a
 * Request, and its Context is echoed into an open Response tag that is stored on the event. SQL
 * requests are then handed to the pool together with this client's executor and this object.
 * Parsing failures produce an Exception response that is written at once, and write always appends
 * the closing Response tag before sending.
 */
package com.lanvivia.glbase.gldbinterfaceserver;

import com.lanvivia.glbase.gldbinterfaceserver.GLDBISEnums.EGLDBISAttribute;
import com.lanvivia.glbase.gldbinterfaceserver.GLDBISEnums.EGLDBISRequestType;
import com.lanvivia.glbase.glevent.GLEvent;
import com.lanvivia.glbase.glevent.GLEventThreadPool;
import com.lanvivia.glbase.gllib.GLConfig;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.glnet.IGLNetEnums;
import com.lanvivia.glbase.glnet.IGLNetEnums.EGLNetElement;
import com.lanvivia.glbase.glnet.GLServerFromClient;
import com.lanvivia.glbase.glxml.GLXML;
import com.lanvivia.glbase.glxml.GLXMLElement;
import com.lanvivia.glbase.glxml.GLXMLException;
import com.lanvivia.glbase.glxml.GLXMLUtil;

public class GLDBISFromClient extends GLServerFromClient {

  /**
   * Used when the top configuration element has no NumberOfSQLThreads attribute.
   */
  private static final int DefaultNumberOfSQLThreads = 10;

  /**
   * Created by the connect event, so submitting at message time relies on that event having
   * arrived first.
   */
  private GLEventThreadPool _eventThreadPool;
  /**
   * Created lazily by the first message, so it is still null if the client disconnects without
   * sending anything, which the disconnect branch checks.
   */
  private GLDBISSQLExecutor _sqlExecutor;

  @Override
  protected boolean processEventOther(final GLEvent event) {
    if (event.getEventType() == IGLNetEnums.ETConnected) {
      final GLXMLElement getConfigElement = GLConfig.getTopConfigElement();
      final int numberOfSQLThreads =
          getConfigElement.attributeAsInt(EGLDBISAttribute.NumberOfSQLThreads,
                                          DefaultNumberOfSQLThreads);
      _eventThreadPool = new GLEventThreadPool(numberOfSQLThreads);
    } else if (event.getEventType() == IGLNetEnums.ETDisconnected) {
      // The requests already handed to the pool finish first; then the result sets that the
      // client left open are closed.
      try {
        _eventThreadPool.shutdown();
        if (_sqlExecutor != null) {
          _sqlExecutor.closeResultSets();
        }
      } catch (final Exception e) {
        GLLog.major("Failed to close the result sets of a disconnected client", e);
      }
    }
    return false;
  }

  @Override
  protected boolean processMessageReceived(final GLEvent event) {
    if (_sqlExecutor == null) {
      // The size passed is half the socket's maximum message length, for example 4000 for a limit
      // of 8000.
      _sqlExecutor = GLDBISSQLExecutor.create(getSocket().getMaxMessageLength() / 2);
    }
    final StringBuilder response = new StringBuilder(200);
    String context = null;
    try {
      final GLXML eventXML = event.getEventXML();
      final GLXMLElement requestElement = eventXML.getFirstElementUsingTag(EGLNetElement.Request);
      final String requestTypeString = requestElement.attributeAsString(EGLDBISAttribute.Type);
      final EGLDBISRequestType requestType = EGLDBISRequestType.lookup(requestTypeString);
      // Context is kept outside the try so the error path can echo it; if parsing fails before
      // this line it stays null.
      context = requestElement.attributeAsString(EGLDBISAttribute.Context);
      response.append("<Response");
      GLXMLUtil.formatAttribute(response, EGLDBISAttribute.Context, context);
      response.append(">");
      // For SQL requests the open Response tag is not written here; it travels on the event into
      // the pool.
      event.setResponseObject(response);
      switch (requestType) {
        case SQL:
          _eventThreadPool.submit(event, _sqlExecutor, this);
          break;
        // Unrecognized types are only logged, and no response is written; a null lookup result
        // would instead make the switch throw NullPointerException, which the catch turns into an
        // Exception response.
        default:
          GLLog.major(new StringBuilder("Unrecognized request type in:").append(
              eventXML.toString()).toString());
          break;
      }
    } catch (final Exception e) {
      try {
        // Drops any partly built output so the error response starts from an empty builder.
        response.setLength(0);
        response.append("<Response");
        GLXMLUtil.formatAttribute(response, EGLDBISAttribute.Context, context);
        response.append(">");
        response.append("<Exception");
        GLXMLUtil.formatAttribute(response, EGLDBISAttribute.Type, e.getClass().getSimpleName());
        GLXMLUtil.formatAttribute(response, EGLDBISAttribute.Message, e.getMessage());
        response.append("/>");
      } catch (final GLXMLException xmle) {
        // Fallback used when formatting the attributes itself fails; it is assembled by hand
        // without the formatting helper.
        response.setLength(0);
        response.append(new StringBuilder("<Response Context='").append(context).append("'>")
            .toString());
        response.append("<Exception Type='XMLException'");
        response.append(" Message='").append(xmle.getMessage()).append("'/>");
      }
      // Only error responses are written from this method.
      write(response);
    }
    return true;
  }

  /**
   * Callers pass an unterminated Response, since the closing tag is added here exactly once per
   * call.
   */
  public void write(final StringBuilder response) {
    response.append("</Response>");
    super.write(response);
  }
}
