/*
 * Lists whether skipping a song is forbidden, allowed, or allowed with warning.
 */
package fm.rockola.rockolafm.util;

public enum SongSkipControl {
	
	SongSkipForbidden, 
	SongSkipAllowed, 
	SongSkipAllowedWithWarning
	
	
}
