/*
 * A client-to-server subclass whose overrides handle nothing: other events and received messages
 * both return false, and no sync key is extracted, so null is returned.
 */
package com.lanvivia.glbase.gldbinterfaceserver;

import com.lanvivia.glbase.glevent.GLEvent;
import com.lanvivia.glbase.glnet.GLClientToServer;

public class GLDBISToServer extends GLClientToServer {
   @Override
   protected boolean processEventOther(final GLEvent event) {
      return false;
   }

   @Override
   protected boolean processMessageReceived(final GLEvent event) {
      return false;
   }

   @Override
   public String extractSyncKey(final GLEvent event) {
      return null;
   }
}
