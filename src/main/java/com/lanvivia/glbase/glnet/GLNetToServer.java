/*
 * Client connection that drives a health check over the inherited client socket. An
 * ETSendStatusCheck event writes a StatusCheckReq request, a received Response whose MessageType
 * is StatusCheckResp marks the check as answered, and an ETStatusCheckFailed event reconnects.
 * Sync replies are matched by the SyncKey attribute of the first Response element.
 */
package com.lanvivia.glbase.glnet;

import com.lanvivia.glbase.glevent.GLEvent;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.glxml.GLXMLElement;
import com.lanvivia.glbase.glxml.GLXMLException;
import com.lanvivia.glbase.glxml.GLXMLUtil;

public class GLNetToServer extends GLClientToServer {
   public static final int MaxBufferedNumberOfMessages = 1000;
   public static final int MaxBufferedTotalBytes = 100000;
   public static final int MaxMessageLength = 2000;
   public static final int MessageBufferSize = 50000;
   public static final int SyncTimeoutMillis = 20000;
   /**
    * Shared by every instance, so message tags increase across all connections in the process.
    */
   private static volatile int _nextMessageTag;

   @Override
   public String extractSyncKey(final GLEvent event) {
      final GLXMLElement responseElement =
         event.getEventXML().getFirstElementUsingTag(IGLNetEnums.EGLNetElement.Response);
      final String result =
         responseElement
            .attributeAsString(GLNetFromClient.EGLNetFromClientAttribute.SyncKey);
      return result;
   }

   /**
    * Returns true for every event, including types it does not handle.
    */
   @Override
   protected boolean processEventOther(final GLEvent event) {
      boolean result = true;
      GLLog.debug("Non-client event received:" + event.getEventType().getName());
      if (event.getEventType() == IGLNetEnums.ETConnected) {
         result = true;
      } else if (event.getEventType() == IGLNetEnums.ETSendStatusCheck) {
         sendStatusCheck();
         result = true;
      } else if (event.getEventType() == IGLNetEnums.ETStatusCheckFailed) {
         reconnect();
         result = true;
      }
      return result;
   }

   /**
    * Matches StatusCheckResp case-insensitively and returns false for every message, status-check
    * responses included.
    */
   @Override
   protected boolean processMessageReceived(final GLEvent event) {
      boolean result = false;
      GLLog.debug("Client received:" + event.getEventXML().toString());
      final GLXMLElement responseElement =
         event.getEventXML().getFirstElementUsingTag(IGLNetEnums.EGLNetElement.Response);
      if (responseElement.attributeAsString(IGLNetEnums.EGLNetAttribute.MessageType)
         .equalsIgnoreCase("StatusCheckResp")) {
         setStatusCheckResponseReceived(true);
      }
      return false;
   }

   /**
    * Does nothing while disconnected, so a check requested before connect is dropped. An XML
    * formatting error is logged and no request is written.
    */
   private void sendStatusCheck() {
      if (isConnected()) {
         try {
            final StringBuilder sb = new StringBuilder();
            sb.append("<Request");
            GLXMLUtil.formatAttribute(sb, IGLNetEnums.EGLNetAttribute.MessageType,
               "StatusCheckReq");
            GLXMLUtil.formatAttribute(sb, IGLNetEnums.EGLNetAttribute.MessageTag,
               _nextMessageTag++);
            sb.append("/>");
            write(sb);
         } catch (final GLXMLException xmle) {
            GLLog.major("Could not send status check", xmle);
         }
      }
   }
}
