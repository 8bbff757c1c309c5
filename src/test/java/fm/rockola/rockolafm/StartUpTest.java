/*
 * Runs the app's start-up against the in-process BackendServer and checks which first screen each
 * condition leads to: a new user, a filled slot, an unreachable server, no network, no SD card,
 * and an optional or a mandatory update. Each test first changes the server's or the environment's
 * state, then launches. It then inspects the resulting activity, its error text, the next started
 * intent or the configuration saved in Model.
 */
package fm.rockola.rockolafm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import fm.rockola.R;
import fm.rockola.rockolafm.activity.tab.Recomended2;
import fm.rockola.rockolafm.activity.welcome.InitError;
import fm.rockola.rockolafm.activity.welcome.Welcome;
import fm.rockola.rockolafm.modelo.Model;

/** J1-J3: the app starts, and lands on the right first screen. */
public class StartUpTest extends AppTest {

	@Test
	public void aNewUserWithNoStationLandsOnDiscover() {
		assertTrue(launch() instanceof Recomended2);
		// The personal number the server gave the user it last created or logged in must be the
		// one the app stored in its global config.
		assertEquals(server.lastUser().personalNumber,
				Model.getInstance().global.getConfigWithName("CONFIG_NAME_PERSONAL_NUMBER"));
	}

	@Test
	public void aSlotHoldingAStationLandsOnThePlayer() {
		playerWith(101);
		// Only the model is checked here: slot 0 must carry the station id that playerWith was
		// given.
		assertEquals(101, Model.getInstance().slots.get(0).getStationId());
	}

	@Test
	public void anUnreachableServerShowsTheErrorAndRetryStartsAgain() throws Exception {
		// The port is kept so that a new server can later listen at the same address the app
		// already uses, which lets the retry succeed.
		int port = server.getPort();
		server.stop();
		InitError error = (InitError) launch();
		assertEquals(error.getString(R.string.global_error_generico), error.textError.getText().toString());

		// Same port and secret as before, so the app's signed requests are accepted again.
		server = new BackendServer(port, SECRET);
		error.reintentar(null);
		// the new Welcome takes the place of the old one and of the error screen
		int flags = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getFlags();
		assertTrue((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		Activity welcome = follow(error);
		assertTrue(welcome instanceof Welcome);
		// Welcome finishes start-up against the new server and moves on to Recomended2.
		assertTrue(follow(welcome) instanceof Recomended2);
	}

	@Test
	public void aNewUserWithoutConnectionIsToldToConnectFirst() {
		// With no active network the app must stop before calling the server, so lastUser stays
		// null.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		InitError error = (InitError) launch();
		assertEquals(error.getString(R.string.global_sinconexion), error.textError.getText().toString());
		assertNull(server.lastUser());
	}

	@Test
	public void noSdCardShowsTheErrorThatExits() {
		HostApplication.sdCard = false;
		InitError error = (InitError) launch();
		assertEquals(error.getString(R.string.global_sinsd), error.textError.getText().toString());
		// The intent that opened the error screen must carry exit set to true.
		assertTrue(error.getIntent().getBooleanExtra("exit", false));
	}

	@Test
	public void anOptionalUpdateCanBeDeclined() {
		// The server advertises version 2.0, so start-up shows an update dialog.
		server.marketVersion = "2.0";
		Welcome welcome = start();
		AlertDialog update = waitFor(() -> (AlertDialog) ShadowDialog.getLatestDialog());
		update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Declining the update still records the advertised version in the config as VERSION.
		assertTrue(follow(welcome) instanceof Recomended2);
		assertEquals("2.0", Model.getInstance().global.getConfigWithName("VERSION"));
	}

	@Test
	public void aMandatoryUpdateKeepsTheAppWaiting() {
		server.marketVersion = "2.0";
		// marketRequired set to 1 makes the update mandatory, so the dialog has no visible decline
		// button.
		server.marketRequired = 1;
		start();
		AlertDialog update = waitFor(() -> (AlertDialog) ShadowDialog.getLatestDialog());
		assertFalse(update.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
		// After everything pending has run, no activity was started: start-up stays on the dialog.
		settle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

}
