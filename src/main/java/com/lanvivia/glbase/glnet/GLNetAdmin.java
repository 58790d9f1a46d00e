package com.lanvivia.glbase.glnet;

public class GLNetAdmin implements IGLAdminRequestReceiver {
   /**
    * Default handling of admin requests: nothing is processed here; a sub-class may override this method.
    */
   @Override
   public IGLNetEnums.EGLAdminRequestResult processAdminRequest(final GLAdminRequest adminRequest, final StringBuilder responseSB) {
      return IGLNetEnums.EGLAdminRequestResult.NotProcessed;
   }
}
