/*
 * Describes a single cleanup action. Helper runs a collection of them in iteration order, logging
 * and swallowing any Throwable so that one failing callback does not stop the rest. A null
 * collection is ignored.
 */
package de.obvetec.forms.type;

import java.util.Collection;

import org.apache.log4j.Logger;

public interface CleanupCallback {

	public void cleanup();

	static class Helper {

		private static final Logger logger = Logger.getLogger( CleanupCallback.class );

		public static void executeCallbacks( final Collection<CleanupCallback> callbacks ) {
			if( callbacks != null ) {
				for( CleanupCallback deleteCallback : callbacks ) {
					try {
						deleteCallback.cleanup();
					} catch( Throwable t ) {
						logger.warn( t.getMessage(), t );
					}
				}
			}
		}
	}
}
