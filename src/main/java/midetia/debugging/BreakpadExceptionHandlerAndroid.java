/*
 * Returns the root data folder as the dump folder, which is null until
 * FileManagerAndroid.setRootDataFolder runs.
 */
package midetia.debugging;

import ixtanix.filing.FileManagerAndroid;

public class BreakpadExceptionHandlerAndroid {

	public static String getBreakpadDumpFolder() {
		return FileManagerAndroid.getRootDataFolder();
	}

}
