/*
 * Covers the favourites player's slot handling: expired slots and expired content, payment for
 * extra slots, filling a slot through the discovery and station screens, the codes and settings
 * screens, and the exit. Each test builds a returning user on the backend server with user(),
 * adjusts slot fields there, launches the app and presses views or dialog buttons. follow moves
 * the test onto whichever activity was started. Assertions compare the server's slot records with
 * the Model singleton's copies, and network() replaces the phone's reported connection for the
 * offline cases.
 */
package fm.rockola.rockolafm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import backend.BackendServer;
import fm.rockola.R;
import fm.rockola.billing.Payment;
import fm.rockola.rockolafm.activity.emisoras.Emisora;
import fm.rockola.rockolafm.activity.player.FavoritesPlayer;
import fm.rockola.rockolafm.activity.promotions.CodesAndFriends;
import fm.rockola.rockolafm.activity.tab.Config2;
import fm.rockola.rockolafm.activity.tab.Recomended2;
import fm.rockola.rockolafm.base.BaseActivity;
import fm.rockola.rockolafm.modelo.Model;
import fm.rockola.rockolafm.service.PlayerService;
import fm.rockola.rockolafm.util.ActionExecuter;
import fm.rockola.rockolafm.view.LoaderImageButton;

/** J14-J18: slots that expired, buying and filling slots, moving between screens and the exit. */
public class SlotsTest extends AppTest {

	/**
	 * One day in milliseconds, used to date slots in the past or ahead of their end.
	 */
	static final long DAY = 86400000L;

	/** A returning user: slot 1 holds 101, the others as the test sets them on the server. */
	BackendServer.User user() {
		BackendServer.User user = server.newUser();
		user.slots.get(0).stationId = 101;
		// The launched app picks up this user through the personal number, so its slots are the
		// ones set here.
		HostApplication.personalNumber = user.personalNumber;
		return user;
	}

	/** A returning user whose second slot holds 102 and expired yesterday. */
	BackendServer.Slot expiredSecondSlot() {
		BackendServer.Slot slot = user().slots.get(1);
		slot.stationId = 102;
		// Slot and content both expired a day ago, which the player shows as a slot to renew.
		slot.expirationDate = slot.contentExpirationDate = new Date(System.currentTimeMillis() - DAY);
		return slot;
	}

	/** The phone's network (the stand-in server stays reachable on this machine). */
	static void network(NetworkInfo info) {
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
	}

	static Intent started() {
		// peekNextStartedActivity leaves the intent queued; null means nothing was started.
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling the main looper runs what the click posted before the test checks the outcome.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void anExpiredSlotOffersRenewalThroughPayment() {
		BackendServer.Slot slot = expiredSecondSlot();
		FavoritesPlayer player = (FavoritesPlayer) launch();
		// expired2 marks the second tab as expired right at launch.
		assertEquals(View.VISIBLE, player.findViewById(R.id.expired2).getVisibility());
		player.slot2(null);
		AlertDialog renew = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(player.getString(R.string.player_renovar), message());
		// Showing the renewal dialog marks the slot as viewed on the server.
		waitFor(() -> slot.viewed);
		press(renew, DialogInterface.BUTTON_POSITIVE);
		Intent payment = started();
		assertEquals(Payment.class.getName(), payment.getComponent().getClassName());
		// The payment intent carries the id of the slot to renew.
		assertEquals(slot.id, payment.getIntExtra("slot", 0));
		follow(player);
		// The payment screen ends with its initial error toast, and the slot stays expired on the
		// server and in the Model.
		assertEquals(player.getString(R.string.compras_error_inicial), ShadowToast.getTextOfLatestToast());
		assertTrue(slot.isExpired());
		assertTrue(Model.getInstance().slots.get(1).isExpired());
	}

	@Test
	public void expiredContentEmptiesTheSlotForANewStation() {
		BackendServer.User user = user();
		BackendServer.Slot slot = user.slots.get(1);
		slot.stationId = 102;
		// Only the content date is past; the slot itself is still valid.
		slot.contentExpirationDate = new Date(System.currentTimeMillis() - DAY);
		FavoritesPlayer player = (FavoritesPlayer) launch();
		player.slot2(null);
		assertEquals(player.getString(R.string.player_contenidocaducado), message());
		// The player empties the slot locally and shows the assign panel; the server slot loses
		// its station once it is marked viewed.
		assertEquals(0, Model.getInstance().slots.get(1).getStationId());
		assertEquals(View.VISIBLE, player.findViewById(R.id.playerNewSlot).getVisibility());
		assertEquals(player.getString(R.string.player_tab_asignar),
				((TextView) player.findViewById(R.id.button_tab_central)).getText().toString());
		waitFor(() -> slot.viewed);
		assertEquals(0, slot.stationId);
	}

	@Test
	public void aTabPastTheOwnedSlotsOpensPaymentAndBuysNothing() {
		BackendServer.User user = user();
		FavoritesPlayer player = (FavoritesPlayer) launch();
		// The user owns three slots, so the fourth tab opens payment without a slot extra.
		player.slot4(null);
		Intent payment = started();
		assertEquals(Payment.class.getName(), payment.getComponent().getClassName());
		assertFalse(payment.hasExtra("slot"));
		follow(player);
		assertEquals(player.getString(R.string.compras_error_inicial), ShadowToast.getTextOfLatestToast());
		// Neither the server nor the Model gains a slot.
		assertEquals(3, user.slots.size());
		assertEquals(3, Model.getInstance().slots.size());
	}

	@Test
	public void theCentralTabFillsTheSelectedSlot() {
		BackendServer.User user = user();
		FavoritesPlayer player = (FavoritesPlayer) launch();
		player.slot2(null);
		// From the empty slot 2, newplayer finishes the player and opens the discovery screen.
		player.newplayer(null);
		assertTrue(player.isFinishing());
		Recomended2 discover = follow(player);
		LoaderImageButton tile = waitFor(() -> tile(discover.getWindow().getDecorView()));
		View button = tile.getChildAt(0);
		// A down and up touch on the first tile's button opens that station's screen.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		Emisora station = follow(discover);
		int stationId = Integer.parseInt(Model.getInstance().currentStationView.getStationId());
		// Waits for the station to be flagged volatile, and settle runs pending work before
		// guardar.
		waitFor(() -> Model.getInstance().currentVolatileStation);
		settle();
		// guardar stores the station in the selected slot 2 (index 1) on the server, then returns
		// to the player.
		station.guardar(null);
		waitFor(() -> user.slots.get(1).stationId == stationId);
		assertTrue(follow(station) instanceof FavoritesPlayer);
		assertEquals(stationId, Model.getInstance().slots.get(1).getStationId());
	}

	@Test
	public void theCodesAndTheSettingsOpenFromThePlayerAndTheirExitEndsTheApp() {
		user();
		FavoritesPlayer player = (FavoritesPlayer) launch();
		player.codigosamigos(null);
		CodesAndFriends codes = follow(player);
		codes.volver(null);
		assertTrue(codes.isFinishing());
		player.configuracion(null);
		Config2 settings = follow(player);
		settings.volver(null);
		// After settings is paused, no receiver of a BaseActivity inner class stays registered.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(settings);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.noneMatch(r -> r.getBroadcastReceiver().getClass().getEnclosingClass() == BaseActivity.class));

		player.configuracion(null);
		settings = follow(player);
		// Not being task root, salir finishes settings with result code 46 instead of killing the
		// process; the kill comes only when the player resumes.
		shadowOf(settings).setIsTaskRoot(false);
		shadowOf(settings).clickMenuItem(R.id.salir);
		assertTrue(settings.isFinishing());
		assertEquals(46, shadowOf(settings).getResultCode());
		assertFalse(player.isFinishing());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(player);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void theExitStopsPlaybackAndDownloads() {
		user();
		// A connected Wi-Fi network lets the offline pop-up start station downloads.
		network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED));
		FavoritesPlayer player = (FavoritesPlayer) launch();
		player.slot1(null);
		player.playStation(null);
		PlayerService music = Model.getInstance().global.getPlayerService();
		waitFor(() -> !music.paused());
		player.popUpOffline(null);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// The downloaders are copied so they can still be checked after the exit.
		List<ActionExecuter> downloads = new ArrayList<>(Model.getInstance().stationDownloaders);
		assertFalse(downloads.isEmpty());

		// salir on the player kills the process, pauses the music, drops the foreground
		// notification and force-stops every download.
		shadowOf(player).clickMenuItem(R.id.salir);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(music.paused());
		assertNull(shadowOf(music).getLastForegroundNotification());
		for (ActionExecuter download : downloads)
			assertTrue(download.isForceStop());
	}

	@Test
	public void aLockedSlotKeepsItsContentAndAnEarlierContentExpiryAsksFirst() {
		BackendServer.User user = user();
		BackendServer.Slot first = user.slots.get(0);
		// Slot 1's content now expires 15 days before the slot, so replacing it asks for
		// confirmation first.
		first.contentExpirationDate = new Date(first.expirationDate.getTime() - 15 * DAY);
		user.slots.get(1).stationId = 203;
		// Slot type 2 locks slot 2: newplayer only shows the locked message and starts nothing.
		user.slots.get(1).slotTypeId = 2;
		FavoritesPlayer player = (FavoritesPlayer) launch();
		player.slot2(null);
		player.newplayer(null);
		assertEquals(player.getString(R.string.player_contenidobloqueado), message());
		assertNull(started());

		player.slot1(null);
		player.newplayer(null);
		assertEquals(player.getString(R.string.player_borrarcontenido), message());
		// Declining keeps the player open; accepting below opens discovery and finishes the
		// player.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertNull(started());
		assertFalse(player.isFinishing());
		player.newplayer(null);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(follow(player) instanceof Recomended2);
		assertTrue(player.isFinishing());
	}

	@Test
	public void withoutAConnectionNothingIsBoughtRenewedOrChanged() {
		BackendServer.Slot slot = expiredSecondSlot();
		FavoritesPlayer player = (FavoritesPlayer) launch();
		// The connection drops: the app reads the status that Welcome and GlobalService cached.
		network(null);
		// Without this refresh the player would still see the connection it had at launch.
		Model.getInstance().networkStatus = Model.getInstance().global.getNetworkStatus();

		// Offline, buying, renewing, changing content and opening codes each show a connection
		// message and start no activity.
		player.slot4(null);
		assertEquals(player.getString(R.string.player_sinconexionparacomprar), message());
		player.slot2(null);
		// Confirming the renewal dialog leads to the no-connection-for-renewal message.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(player.getString(R.string.player_sinconexionpararenovar), message());
		player.newplayer(null);
		assertEquals(player.getString(R.string.global_necesitasconexion), message());
		player.codigosamigos(null);
		assertEquals(player.getString(R.string.global_necesitasconexion), message());
		assertNull(started());
		assertTrue(slot.isExpired());
	}

	static LoaderImageButton tile(View view) {
		// Depth-first search for the first LoaderImageButton in the tree. It returns null when
		// there is none, so waitFor keeps polling until the tiles load.
		if (view instanceof LoaderImageButton)
			return (LoaderImageButton) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			LoaderImageButton found = tile(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}
}
