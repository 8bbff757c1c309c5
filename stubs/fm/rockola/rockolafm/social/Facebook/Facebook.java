// Stand-in for the Facebook SDK, which can't be reached here: its feed dialog only shows the
// post's name and description; "Publicar" completes with no post id, "Cancelar" cancels.
package fm.rockola.rockolafm.social.Facebook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(Exception e);

		void onError(Exception e);

		void onCancel();
	}

	/**
	 * The app id is dropped and null is accepted, where the SDK's constructor keeps the id and
	 * throws IllegalArgumentException on null.
	 */
	public Facebook(String appId) {
	}

	public void dialog(Context context, String action, final DialogListener listener, Bundle parameters) {
		new AlertDialog.Builder(context)
				.setTitle(action)
				.setMessage(parameters.getString("name") + "\n" + parameters.getString("description"))
				.setPositiveButton("Publicar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onComplete(new Bundle());
					}
				})
				.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				})
				.show();
	}

}
