/*
 * Starts the DB interface server from the command line and also carries a small test client that
 * pages through a select. The constructor reads the ports, initializes the data sources from the
 * DataSources config element, and then creates the server under type GLDBIS. The test method
 * connects to a local server, sends one select for result set 1, and waits. Each response reaches
 * processEvent, which requests the next page while rows keep arriving and adds up the response and
 * row counts.
 */
package com.lanvivia.glbase.gldbinterfaceserver;

import com.lanvivia.glbase.gldb.GLDataSource;
import com.lanvivia.glbase.gldbinterfaceserver.GLDBISEnums.EGLDBISAttribute;
import com.lanvivia.glbase.gldbinterfaceserver.GLDBISEnums.EGLDBISElement;
import com.lanvivia.glbase.glevent.GLEvent;
import com.lanvivia.glbase.glevent.IGLEventReceiver;
import com.lanvivia.glbase.gllib.GLConfig;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.gllib.IGLProgram;
import com.lanvivia.glbase.glnet.GLClientToServer;
import com.lanvivia.glbase.glnet.IGLNetEnums.EGLNetAttribute;
import com.lanvivia.glbase.glxml.GLXML;
import com.lanvivia.glbase.glxml.GLXMLElement;

/**
 * An interface between a remote application and a DB
 *
 */
public class GLDBInterfaceServerMain implements IGLEventReceiver {
   /**
    * Program hooks passed to the initializer; only command-line help is customized, showing the
    * default help and returning true.
    */
   private static class GLDBInterfaceServerProgram implements IGLProgram {
      @Override
      public boolean displayCommandLineHelp() {
         GLConfig.displayDefaultCommandLineHelp();
         return true;
      }
   }

   /**
    * Port range used when the top config element has no Ports attribute.
    */
   private static final String   DefaultPorts = "9753-9800";

   public static void main(final String... args) throws Exception {
      GLUtil.initializeProgram(new GLDBInterfaceServerProgram(), null, null, args);
      new GLDBInterfaceServerMain();
   }

   /**
    * Test connection, set in test and reused by processEvent to send the follow-up requests.
    */
   private GLClientToServer _dbisClientToServer;
   /**
    * Post-incremented on every request written, so each request gets a distinct Context.
    */
   private int              _nextContext;
   /**
    * Counts only the responses that carried at least one row.
    */
   private int              _numberOfResponses;
   private int              _rowCount;

   private GLDBInterfaceServerMain() {
      try {
         final String ports = GLConfig.getTopConfigElement().attributeAsString(EGLNetAttribute.Ports, DefaultPorts);
         GLDataSource.initialize(GLConfig.getConfigElement("DataSources"));
         new GLDBInterfaceServer("GLDBIS", ports);
      } // try
      catch (final Error e) {
         GLLog.critical("Error in GLDBInterfaceServerMain", e);
         GLUtil.sleepAndExit(3000);
      } // catch
      catch (final Exception e) {
         GLLog.critical("Error in GLDBInterfaceServerMain", e);
         GLUtil.sleepAndExit(3000);
      } // catch
   }

   void test() {
      final GLXML serversXML = GLXML
            .create("<Servers><DBISTest1 ServerType='GLDBIS' MessageTag='DBIS' Host='localhost' Ports='9753' Reconnect='Y' ConnectTimeout='2000' ConnectMaxAttempts='0' ConnectTimeBetweenAttempts='2000' MaxMessageLength='100000'/></Servers>");
      // Passing this as the receiver routes the server's responses to processEvent.
      _dbisClientToServer = GLClientToServer.create("DBISTest1", serversXML, this);
      GLUtil.sleep(2000);
      _rowCount = 0;
      // Opens result set 1 with a select; every later page is requested from processEvent.
      _dbisClientToServer
            .write(new StringBuilder("<Request Context='").append(_nextContext++).append("'").append(" Type='SQL' SQL='select * from XExchange where NPANXX >= ''9'''").append(" ResultSetID='1'/>").toString());
      GLUtil.sleepAndExit(2000000, false);
   }

   /**
    * Implement the GLClientToServer method to receive the response, check it,
    * and continue until the complete response is received
    * @param event
    *           = an event returned as a result of the DBIS request
    * @return false
    */
   @Override
   public boolean processEvent(final GLEvent event) {
      GLLog.debug(event.toString());
      // Events without XML are only logged.
      if (event.getEventXML() != null) {
         final GLXMLElement selectElement = event.getEventXML().getFirstElementUsingTag(EGLDBISElement.Select);
         // A page with zero rows ends the loop: no next request is sent and the totals are logged
         // instead. For example, pages of 100, 100 and 0 rows leave _numberOfResponses at 2 and
         // _rowCount at 200.
         if (selectElement.attributeAsInt(EGLDBISAttribute.NumberOfRows) > 0) {
            ++_numberOfResponses;
            _rowCount += selectElement.attributeAsInt(EGLDBISAttribute.NumberOfRows);
            // Asks for the next page of the same result set, reading its ID back from the
            // response.
            _dbisClientToServer.write(new StringBuilder("<Request Context='").append(_nextContext++).append("' Type='SQL' SQL='next'").append(" ResultSetID='")
                  .append(selectElement.attributeAsInt(EGLDBISAttribute.ResultSetID)).append("'/>").toString());
         }
         else {
            GLLog.debug(new StringBuilder("_numberOfResponses:").append(_numberOfResponses).append(" _rowCount:").append(_rowCount).toString());
         }
      }
      return false;
   }
}
