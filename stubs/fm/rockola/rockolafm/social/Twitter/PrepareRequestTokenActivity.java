// Stand-in for the Twitter sign-in screen: Twitter can't be reached here, so it ends at once
// without a token and the app stays signed out.
package fm.rockola.rockolafm.social.Twitter;

import android.app.Activity;
import android.os.Bundle;

public class PrepareRequestTokenActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}

}
