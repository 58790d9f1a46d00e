/*
 * Contract for handling a GLAdminRequest, with a StringBuilder for result text.
 */
package com.lanvivia.glbase.glnet;

public interface IGLAdminRequestReceiver {

	IGLNetEnums.EGLAdminRequestResult processAdminRequest(final GLAdminRequest request, final StringBuilder result);
}
