package com.lanvivia.glbase.gldb;

import com.lanvivia.glbase.glnet.GLAdminRequest;
import com.lanvivia.glbase.glnet.IGLAdminRequestReceiver;
import com.lanvivia.glbase.glnet.IGLNetEnums;

/**
 *	This class implements the IGLAdminRequestReceiver for GLDBAdmin
 *		requests, although none are currently supported, so it returns
 *		EGLAdminRequestResult.NotProcessed for all requests.
 */
public class GLDBAdmin implements IGLAdminRequestReceiver
{
	/**
	 *	Processes an admin request.
	 *	@param	adminRequest	the admin request object
	 *	@param	responseSB		the StringBuilder that can be filled with the
	 *								response string
	 *	@return					response code
	 */
	@Override
	public IGLNetEnums.EGLAdminRequestResult processAdminRequest(
		GLAdminRequest adminRequest, StringBuilder responseSB)
	{
		// No requests are handled here; every request gets NotProcessed, and responseSB is left
		// unchanged.
		return IGLNetEnums.EGLAdminRequestResult.NotProcessed;
	}	//	processAdminRequest

}	//	class GLDBAdmin
