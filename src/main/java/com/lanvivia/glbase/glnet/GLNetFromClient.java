/*
 * Answers client requests on the server side: a StatusCheckReq gets an immediate StatusCheckResp
 * echoing the request's MessageTag, and any other request gets a Response echoing its SyncKey and
 * Value after a one-second-argument sleep. On each connect it queues a delayed Disconnect event to
 * itself and closes the connection when that event arrives.
 */
package com.lanvivia.glbase.glnet;

import com.lanvivia.glbase.glevent.GLEvent;
import com.lanvivia.glbase.glevent.GLEventType;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.glxml.GLXMLElement;
import com.lanvivia.glbase.glxml.IGLXMLAttributeEnum;

public class GLNetFromClient extends GLServerFromClient {
   enum EGLNetFromClientAttribute implements IGLXMLAttributeEnum {
      SyncKey, Value
   }
   private final static GLEventType ETDisconnect = GLEventType.create("Disconnect");

   public GLNetFromClient() {
   }

   @Override
   protected boolean processEventOther(final GLEvent event) {
      final boolean result = true;

      GLLog.debug("Non-client event received:" + event.getEventType().getName());
      if (event.getEventType() == IGLNetEnums.ETConnected) {
         // Schedules ETDisconnect on this handler's own event thread, so the close happens later
         // on that thread.
         getEventThread().addEventAfterTime(ETDisconnect, null, null, null, null, 0, 0, 20, 0);
      } else if (event.getEventType() == ETDisconnect) {
         close();
      }
      return true;
   }

   @Override
   protected boolean processMessageReceived(final GLEvent event) {
      GLLog.debug("Server received:" + event.getEventXML().toString());
      final GLXMLElement requestElement = event.getEventXML().getFirstElementUsingTag(IGLNetEnums.EGLNetElement.Request);
      if (requestElement.attributeAsString(IGLNetEnums.EGLNetAttribute.MessageType).equalsIgnoreCase("StatusCheckReq")) {
         write("<Response " + IGLNetEnums.EGLNetAttribute.MessageType + "='StatusCheckResp' " + IGLNetEnums.EGLNetAttribute.MessageTag + "='"
               + requestElement.attributeAsString(IGLNetEnums.EGLNetAttribute.MessageTag) + "'/>");
      } else {
         // The sleep blocks this handler's event thread, holding back the reply and any queued
         // events.
         GLUtil.sleep(1000);
         // Example: Request SyncKey='7' Value='abc' yields <Response SyncKey='7' Value='abc'/>.
         write("<Response SyncKey='" + requestElement.attributeAsString(EGLNetFromClientAttribute.SyncKey) + "'" + " Value='"
               + requestElement.attributeAsString(EGLNetFromClientAttribute.Value) + "'/>");
      }
      return true;
   }
}
