package com.lanvivia.glbase.gldbinterfaceserver;

import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.gllib.GLRangeSet;
import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.glnet.GLServerSocket;

public class GLDBInterfaceServer {
   /**
    * Create a server using the specified parameters
    * @param serverType
    *           = the name identifying the server type
    * @param ports
    *           = a range set of ports for the server
    */
   public GLDBInterfaceServer(final String serverType, final String ports) {
      try {
         GLServerSocket.create(serverType, "com.lanvivia.glbase.gldbinterfaceserver", "DBIS", false, false, new GLRangeSet(ports), 20000L, 200000, 1000, 10000, 100000, 0L, 0L, false);
      }
      catch (final Error e) {
         GLLog.critical("Error in GLDBInterfaceServer", e);
         GLUtil.sleepAndExit(3000);
      }
      catch (final Exception e) {
         GLLog.critical("Error in GLDBInterfaceServer", e);
         GLUtil.sleepAndExit(3000);
      }
   }
}
