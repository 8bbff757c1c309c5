/*
 * Launches the app and prints the class of the first screen it reaches. It then walks that
 * screen's view tree depth first, printing every non-empty text of a visible view.
 */
package fm.rockola.rockolafm;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The launch example: the app starts against the backend's stand-in as on a phone, and the first
 * screen it reaches is printed.
 */
public class Launch extends AppTest {

	@Test
	public void firstScreen() {
		Activity screen = launch();
		System.out.println("First screen: " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
	}

	private static void print(View view) {
		// An invisible view ends the walk for its whole subtree, so texts inside hidden containers
		// are not printed.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}

}
