package com.lanvivia.glbase.gldb;

/**<p>This interface is implemented by classes that represent stored procedure parameters.</p>
 */
@SuppressWarnings("nls")
public interface IGLStoredProcPar {}
