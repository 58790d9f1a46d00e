/*
 * Standalone test driver for the glnet package: main initializes the program, then the constructor
 * opens the admin server socket and runs test, which reads the top config element and runs the
 * status-check scenario. Exceptions from a scenario are logged rather than propagated, so the
 * process keeps running.
 */
package com.lanvivia.glbase.glnet;

import com.lanvivia.glbase.glevent.GLEvent;
import com.lanvivia.glbase.gllib.GLConfig;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.gllib.GLRangeSet;
import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.gllib.IGLProgram;
import com.lanvivia.glbase.glxml.GLXMLElement;

public class GLNetMain {
   /**
    * Minimal program descriptor handed to GLUtil.initializeProgram; it reports false for
    * command-line help.
    */
   private static class GLNetProgram implements IGLProgram {
      @Override
      public boolean displayCommandLineHelp() {
         return false;
      }
   }

   private GLNetMain() {
      GLAdminFromClient.createServerSocket();
      test();
   }

   public static void main(final String... args) {
      GLUtil.initializeProgram(new GLNetProgram(), null, null, args);
      new GLNetMain();
   }

   void test() {
      try {
         final GLXMLElement configElement = GLConfig.getTopConfigElement();
         testStatusCheck(configElement);
      } catch (final Exception exc) {
         GLLog.major(exc);
      }
   }

   /**
    * With no ServerPorts configured this acts as a client: it creates the NetTest1 connection,
    * sleeps 2 s, then sends one synchronous request with sync key 0. Otherwise it starts a
    * listener on those ports. Either way it then waits 10 s.
    */
   void testLoopback(final GLXMLElement configElement) throws Exception {
      final String serverPorts =
         configElement.attributeAsString(IGLNetEnums.EGLNetAttribute.ServerPorts);

      if (serverPorts.isEmpty()) {
         final GLClientToServer netTest1ClientToServer =
            GLClientToServer.create("NetTest1", null);
         GLUtil.sleep(2000);

         int messageCount = 0;
         for (int i = 0; i < 1; i++) {
            final GLEvent responseGLEvent =
               netTest1ClientToServer.writeSync("<Request SyncKey='0' Value='RequestValue'/>", "0");
            GLLog.debug("+++++ Sync response:" + responseGLEvent);
         }
      } else {
         @SuppressWarnings("unused") final GLServerSocket netTestServerSocket =
            GLServerSocket.create(GLUtil.getProgramName(), GLUtil.getPackageName(), GLUtil
               .getProgramName(), false, false, new GLRangeSet(serverPorts), 0, 4000, 100, 2000,
               100000, 0, 0, false);
      }
      GLUtil.sleep(10000);
   }

   /**
    * Starts a server whose type, message tag and from-client class prefix all come from the
    * program name, with accept time 0 so the 2000 ms default applies. It then creates a
    * StatusCheck client and blocks for 9,999,999 ms, roughly 2.8 hours.
    */
   void testStatusCheck(final GLXMLElement configElement) throws Exception {
      final String serverPorts =
         configElement.attributeAsString(IGLNetEnums.EGLNetAttribute.ServerPorts);
      @SuppressWarnings("unused") final GLServerSocket netTestServerSocket =
         GLServerSocket.create(GLUtil.getProgramName(), GLUtil.getPackageName(), GLUtil
            .getProgramName(), false, false, new GLRangeSet(serverPorts), 0, 4000, 100, 2000,
            100000, 0, 0, false);
      @SuppressWarnings("unused") final GLClientToServer netTest1ClientToServer =
         GLClientToServer.create("StatusCheck", null);
      GLUtil.sleep(9999999);
   }

   void testTelnet(final GLXMLElement configElement) throws Exception {
   }
}
