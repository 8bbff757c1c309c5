// Stand-in for the Facebook SDK's session store: there is no Facebook session to restore here.
package fm.rockola.rockolafm.social.Facebook;

import android.content.Context;

public class SessionStore {

	public static boolean restore(Facebook session, Context context) {
		return false;
	}

}
