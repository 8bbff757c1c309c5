// Stand-in for the store's billing screen, which can't be had here: it answers unpaid, buys and
// renews nothing, and leaves the slots as the server gave them.
package fm.rockola.billing;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;
import fm.rockola.R;

public class Payment extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Toast.makeText(this, R.string.compras_error_inicial, Toast.LENGTH_LONG).show();
		setResult(RESULT_CANCELED);
		finish();
	}

}
