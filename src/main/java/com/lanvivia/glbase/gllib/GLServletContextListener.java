/*
 * On the first servlet context start-up, reads the "gl" context init parameter and passes it,
 * wrapped in an Args element, to GLUtil.initializeProgram; destruction does nothing.
 */
package com.lanvivia.glbase.gllib;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class GLServletContextListener implements ServletContextListener
{
	private static volatile boolean _initialized;

	@Override
	public void contextDestroyed(final ServletContextEvent sce)
	{
		// - no shutdown/cleanup to do
	} // method

	@Override
	public void contextInitialized(final ServletContextEvent sce)
	{
		// The static flag makes any later start-up in the same class loader skip initialisation.
		if (!_initialized)
		{
			_initialized = true;

			final ServletContext ctx = sce.getServletContext();
			final String defaultContextPath = ctx.getInitParameter("gl");
			GLUtil.initializeProgram(null, null, null, "<Args " + defaultContextPath + "/>");
		} // if
	} // method
} // class
