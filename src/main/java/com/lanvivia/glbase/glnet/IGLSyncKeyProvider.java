/*
 * Contract for deriving a String sync key from a GLEvent.
 */
package com.lanvivia.glbase.glnet;

import com.lanvivia.glbase.glevent.GLEvent;

public interface IGLSyncKeyProvider {

	String extractSyncKey(final GLEvent event);
}
