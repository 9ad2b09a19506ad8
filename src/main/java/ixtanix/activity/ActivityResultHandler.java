/*
 * Callback given an activity result; generic handlers return true to claim it.
 */
package ixtanix.activity;

import android.content.Intent;

public interface ActivityResultHandler {
	
	public boolean handleResult(int code, int result, Intent data);
	
}
