// Stand-in for the Facebook SDK's dialog listener base: errors and cancels are ignored, and
// each caller says what onComplete does.
package fm.rockola.rockolafm.social.Facebook;

public abstract class BaseDialogListener implements Facebook.DialogListener {

	public void onFacebookError(Exception e) {
	}

	public void onError(Exception e) {
	}

	public void onCancel() {
	}

}
