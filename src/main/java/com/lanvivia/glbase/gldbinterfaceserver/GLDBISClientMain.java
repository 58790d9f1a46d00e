package com.lanvivia.glbase.gldbinterfaceserver;

import com.lanvivia.glbase.gldbinterfaceserver.GLDBISEnums.EGLDBISAttribute;
import com.lanvivia.glbase.gldbinterfaceserver.GLDBISEnums.EGLDBISElement;
import com.lanvivia.glbase.glevent.GLEvent;
import com.lanvivia.glbase.glevent.IGLEventReceiver;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.gllib.IGLProgram;
import com.lanvivia.glbase.glnet.GLClientToServer;
import com.lanvivia.glbase.glxml.GLXMLElement;
import com.lanvivia.glbase.glxml.GLXMLUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * A client of the DB interface server, made as GLDBInterfaceServerMain.test() makes one: the
 * "DBISClient" entry of the Servers element names the server, each line read from standard input
 * is sent as the SQL of a request, and each response is logged.
 */
public class GLDBISClientMain implements IGLEventReceiver {
   private static class GLDBISClientProgram implements IGLProgram {
      @Override
      public boolean displayCommandLineHelp() {
         return false;
      }
   }

   public static void main(final String... args) throws Exception {
      GLUtil.initializeProgram(new GLDBISClientProgram(), null, null, args);
      new GLDBISClientMain();
   }

   /**
    * Context numbers start at 0 and rise by one for each request sent, whether from the input loop
    * or from processEvent.
    */
   private GLClientToServer _dbisClientToServer;
   private int              _nextContext;

   private GLDBISClientMain() throws Exception {
      _dbisClientToServer = GLClientToServer.create("DBISClient", this);
      GLUtil.sleep(2000);
      final BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
      // Reads until standard input ends; blank lines send nothing.
      for (String sql = reader.readLine(); sql != null; sql = reader.readLine()) {
         if (!sql.isBlank()) {
            final StringBuilder request = new StringBuilder("<Request Context='").append(_nextContext++).append("' Type='SQL'");
            // The SQL is sent with the blanks around it trimmed.
            GLXMLUtil.formatAttribute(request, EGLDBISAttribute.SQL, sql.trim());
            _dbisClientToServer.write(request.append(" ResultSetID='1'/>"));
            GLUtil.sleep(500);
         }
      }
      // Exit code 0; the exit itself is not logged.
      GLUtil.sleepAndExit(2000, false);
   }

   /**
    * Logs each response; a Select response that brought rows is followed by a next request, as in
    * GLDBInterfaceServerMain.
    */
   @Override
   public boolean processEvent(final GLEvent event) {
      // Events without XML are not logged.
      if (event.getEventXML() != null) {
         GLLog.infoSummary("Response:" + event.getEventObject());
         final GLXMLElement selectElement = event.getEventXML().getFirstElementUsingTag(EGLDBISElement.Select);
         if (selectElement.attributeAsInt(EGLDBISAttribute.NumberOfRows) > 0) {
            // The next request names the ResultSetID that the response reported, so it continues
            // the same result set.
            _dbisClientToServer.write(new StringBuilder("<Request Context='").append(_nextContext++).append("' Type='SQL' SQL='next'").append(" ResultSetID='")
                  .append(selectElement.attributeAsInt(EGLDBISAttribute.ResultSetID)).append("'/>").toString());
         }
      }
      return false;
   }
}
