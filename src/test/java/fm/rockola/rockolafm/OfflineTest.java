/*
 * Tests storing stations for offline play. Each test creates a returning user on the test server
 * with the given slot stations, sets the network to Wi-Fi, mobile or none, launches into
 * FavoritesPlayer, and then drives the offline dialog, the renewal sequence or the config switch.
 * Results are read from GlobalService's station status, Model's downloader list and the files
 * under the storage path. Receivers registered with listen() observe broadcasts as they happen,
 * and confirm() accepts the latest dialog and idles the looper so that its action takes effect.
 */
package fm.rockola.rockolafm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import backend.BackendServer;
import fm.rockola.R;
import fm.rockola.rockolafm.activity.player.FavoritesPlayer;
import fm.rockola.rockolafm.activity.tab.Config2;
import fm.rockola.rockolafm.modelo.Model;
import fm.rockola.rockolafm.modelo.NetworkStatus;
import fm.rockola.rockolafm.modelo.Song;
import fm.rockola.rockolafm.service.ActionManager;
import fm.rockola.rockolafm.service.DatabaseService;
import fm.rockola.rockolafm.service.GlobalService;

/** J12, J13, J24: stations made available offline, kept fresh on Wi-Fi, and played without a connection. */
public class OfflineTest extends AppTest {

	private static final long HOUR = 3600000L;

	/** A returning user with these stations in the first slots, on Wi-Fi or on the mobile network. */
	private FavoritesPlayer player(boolean wifi, int... stationIds) {
		BackendServer.User user = server.newUser();
		// Slots fill in order: with stations 101 and 102, slot 0 gets 101 and slot 1 gets 102.
		for (int i = 0; i < stationIds.length; i++)
			user.slots.get(i).stationId = stationIds[i];
		HostApplication.personalNumber = user.personalNumber;
		// The network is set before launch so the app sees it from the start.
		network(wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE);
		FavoritesPlayer player = (FavoritesPlayer) launch();
		// Calls slot1 on the player before the test acts on it.
		player.slot1(null);
		return player;
	}

	/** Makes the phone's active network one of this type, or none for -1. */
	private static void network(int type) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type clears the active network; any other type installs a connected
		// NetworkInfo of that type.
		shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static GlobalService global() {
		return Model.getInstance().global;
	}

	private static boolean offline(int stationId) {
		return global().getStationStatus(stationId) == 2;
	}

	private static String dialogText() {
		// Assumes the latest dialog is an AlertDialog; the cast fails otherwise.
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	private static int offlineButton(FavoritesPlayer player) {
		// Reads the resource id the button's background was created from, so its state is checked
		// by drawable.
		return shadowOf(player.findViewById(R.id.buttonIsOffline).getBackground()).getCreatedFromResId();
	}

	private byte[] fromServer(String path) throws Exception {
		// Fetches the raw bytes from the test server to compare with what was stored.
		try (InputStream in = new URL(server.getUrl() + path).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void theOfflineButtonStoresTheStationWhichThenPlaysWithoutConnection() throws Exception {
		FavoritesPlayer player = player(true, 101);
		player.popUpOffline(null);
		assertEquals(player.getString(R.string.player_haceroffline), dialogText());
		// The bar's width after each progress update, as the player has just drawn it.
		ArrayList<Integer> bar = new ArrayList<Integer>();
		FrameLayout frame = player.findViewById(R.id.downloadFrame);
		// Each progress broadcast records the width of downloadFrame's first child at that moment.
		listen("fm.biit.biitfm.service.GlobalService.PROGRESS_UPDATE", () -> bar.add(frame.getChildAt(0).getLayoutParams().width));
		confirm();
		// Right after confirming, the button shows the partial drawable. Once the station reaches
		// status 2 and no downloader is left, it shows the complete one.
		assertEquals(R.drawable.bt_offline_offlineparcial, offlineButton(player));
		waitFor(() -> offline(101) && Model.getInstance().stationDownloaders.isEmpty());
		assertEquals(R.drawable.bt_offline_offlinecompleto, offlineButton(player));
		assertTrue(bar.stream().anyMatch(width -> width > 0));
		// The last progress update leaves the bar filling its frame.
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, (int) bar.get(bar.size() - 1));

		// Songs are stored XOR-ed with the API secret over their first 256 KiB; images as they come.
		Song song = global().getDatabaseService().getLocalSongs(101).get(0);
		byte[] wav = fromServer("files/song/" + song.getId() + ".wav");
		byte[] stored = Files.readAllBytes(file(song.getId() + ".rck").toPath());
		assertEquals(wav.length, stored.length);
		assertFalse(Arrays.equals(wav, stored));
		byte[] key = SECRET.getBytes();
		// key[i % key.length] repeats the key, so with a 10-byte secret byte 12 uses key[2]. XOR
		// undoes itself, so applying it again recovers the wav.
		for (int i = 0; i < 262144; i++)
			stored[i] ^= key[i % key.length];
		assertArrayEquals(wav, stored);
		// The station image is stored as s-<id>.jpgrck with its bytes unchanged.
		assertArrayEquals(fromServer("img/station/101.png"), Files.readAllBytes(file("s-101.jpgrck").toPath()));

		player.popUpOffline(null);
		// A second press reports that the station is already offline.
		assertEquals(player.getString(R.string.player_yaesoffline), dialogText());

		// No connection: the slot plays its stored songs, one after another.
		noConnection();
		player.playStation(null);
		Song first = playingOffline();
		// Moves the main looper past the one-minute song length, so the player goes on to the next
		// stored song.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		Song second = waitFor(() -> global().isPlaying() && Model.getInstance().currentSong != first ? Model.getInstance().currentSong : null);
		assertTrue(Model.getInstance().isOffline);
		assertNotEquals(first.getId(), second.getId());
	}

	@Test
	public void aListenedStationIsDownloadedThenTheStalestIsRenewedFirstAndRemovalKeepsSharedSongs() {
		FavoritesPlayer player = player(true, 101, 102);
		DatabaseService db = global().getDatabaseService();
		// A station listened to for umbralMin minutes (none here) is marked by its timer and stored;
		// each finished download starts the next renewal, which takes the other slot station.
		Model.getInstance().umbralMin = 0;
		player.playStation(null);
		waitFor(() -> offline(101) && offline(102) && Model.getInstance().stationDownloaders.isEmpty());
		assertTrue(db.isForcedOfflineStation(101));

		// Both are stale: the one updated longest ago is renewed first, then the other; asked twice,
		// it is downloaded once.
		long now = System.currentTimeMillis();
		db.updateStationWithUpdate(101, now - 10 * HOUR);
		db.updateStationWithUpdate(102, now - 20 * HOUR);
		global().getActionManager().startRenovationSequence();
		global().getActionManager().startRenovationSequence();
		assertEquals(1, Model.getInstance().stationDownloaders.size());
		assertEquals(102, Model.getInstance().stationDownloaders.get(0).getStationId());
		// Both stations end with a last update later than now.
		waitFor(() -> db.getStationWithStationId(101).getLastUpdate() > now);
		assertTrue(db.getStationWithStationId(102).getLastUpdate() > now);

		// A removed station's files go, but not the songs the other offline station still plays.
		HashSet<Integer> other = new HashSet<Integer>();
		for (Song song : db.getSongsWithStationId(102))
			other.add(song.getId());
		Intent removed = new Intent("fm.biit.biitfm.service.GlobalService.STATION_OFFLINE_REMOVED");
		// Sent through GlobalService, so the app's receivers for that action get it.
		global().sendBroadcast(removed.putExtra("stationId", 101));
		waitFor(() -> !file("s-101.jpgrck").exists());
		for (Song song : db.getSongsWithStationId(101))
			assertEquals(other.contains(song.getId()), file(song.getId() + ".rck").exists());
		assertTrue(file("s-102.jpgrck").exists());
		assertEquals(500, global().getStationStatus(101));
		assertTrue(offline(102));
	}

	@Test
	public void theWifiSwitchAsksBeforeStoppingDownloadsAndStartsTheRenewalWhenOn() {
		FavoritesPlayer player = player(true, 101);
		player.configuracion(null);
		Config2 config = follow(player);
		TextView text = config.findViewById(R.id.textView3);
		assertEquals(config.getString(R.string.configuracion_actualizacion), text.getText().toString());
		config.switcher(null);
		assertEquals(config.getString(R.string.configuracion_aviso_novasapermitirwifi), dialogText());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(global().hasWifiallowed());
		config.switcher(null);
		// Accepting turns updates off, after which downloads are disallowed and the label changes.
		confirm();
		assertFalse(global().hasWifiallowed());
		assertFalse(global().fileDownloadIsAllowedBySystem());
		assertEquals(config.getString(R.string.configuracion_aviso_wifinopermitido), text.getText().toString());

		// Marked for offline, but nothing is downloaded while updates are off.
		player.popUpOffline(null);
		confirm();
		settle();
		assertTrue(Model.getInstance().stationDownloaders.isEmpty());
		assertEquals(500, global().getStationStatus(101));
		player.popUpOffline(null);
		assertEquals(player.getString(R.string.player_marcadaoffline), dialogText());

		// Turning the switch back on restores the label and starts the renewal that stores 101.
		config.switcher(null);
		assertEquals(config.getString(R.string.configuracion_actualizacion), text.getText().toString());
		waitFor(() -> offline(101));
	}

	@Test
	public void downloadsWaitForWifiAndDiskSpaceAndEachRenewalQueuesTheFilesOnce() {
		FavoritesPlayer player = player(false, 101);
		// Registers a card with no free or available blocks, so files cannot be stored.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 0, 0);
		DatabaseService db = global().getDatabaseService();
		// On the mobile network, a station marked offline is not downloaded.
		player.popUpOffline(null);
		confirm();
		settle();
		assertFalse(global().fileDownloadIsAllowedBySystem());
		assertTrue(Model.getInstance().stationDownloaders.isEmpty());
		// No download actions were queued for 101 on the mobile network.
		assertEquals(0, db.getCountActions(101));

		// On Wi-Fi with a full card, each renewal queues its song, cover and image downloads again,
		// once each, and they wait.
		network(ConnectivityManager.TYPE_WIFI);
		Model.getInstance().networkStatus = NetworkStatus.ReachableViaWiFi;
		// A single-element array serves as a counter the lambda can change.
		int[] renewals = { 0 };
		listen("fm.biit.biitfm.service.GlobalService.STATION_DOWNLOADED", () -> renewals[0]++);
		global().getActionManager().startRenovationSequence();
		// Waits for at least three renewals, so the files were queued repeatedly.
		waitFor(() -> renewals[0] >= 3);
		// Turning Wi-Fi updates off ends the renewals, so the action count is read while it is
		// stable.
		global().insertConfigWithName("CONFIG_NAME_UPDATE_ON_WIFI", "CONFIG_VALUE_NO");
		waitFor(() -> Model.getInstance().stationDownloaders.isEmpty());
		settle();
		// Two actions per song plus one. For example, 5 songs give 11 actions, which shows that
		// the repeated renewals added no duplicates.
		assertEquals(2 * db.getSongsWithStationId(101).size() + 1, db.getCountActions(101));
		assertEquals(4, global().getStationStatus(101));

		// With room on the card, the next renewal stores them all.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
		global().insertConfigWithName("CONFIG_NAME_UPDATE_ON_WIFI", "CONFIG_VALUE_YES");
		global().getActionManager().startRenovationSequence();
		// With space restored and updates allowed, one renewal stores everything and empties the
		// action queue.
		waitFor(() -> offline(101) && db.getCountActions(101) == 0);
	}

	/** The connection drops halfway through a song: the part is not kept, and the next renewal stores the song whole. */
	@Test
	public void aSongCutOffMidwayIsStoredWholeByTheNextRenewal() throws Exception {
		FavoritesPlayer player = player(true, 101);
		DatabaseService db = global().getDatabaseService();
		// cutSongFiles = 1 makes the server cut one song file off partway.
		server.cutSongFiles = 1;
		player.popUpOffline(null);
		confirm();
		waitFor(() -> offline(101) && Model.getInstance().stationDownloaders.isEmpty());
		long now = System.currentTimeMillis();
		db.updateStationWithUpdate(101, now - 10 * HOUR);
		global().getActionManager().startRenovationSequence();
		waitFor(() -> db.getStationWithStationId(101).getLastUpdate() > now);
		// Every song of the station is stored, and each file matches the server's full length.
		assertEquals(db.getSongsWithStationId(101).size(), db.getLocalSongs(101).size());
		for (Song song : db.getLocalSongs(101))
			assertEquals(fromServer("files/song/" + song.getId() + ".wav").length, file(song.getId() + ".rck").length());
	}

	/** The system stops the download service: it renews nothing more. */
	@Test
	public void aStoppedDownloadServiceRenewsNothing() {
		player(true, 101);
		// Calls onDestroy on the download service directly, as the system would when stopping it.
		global().getActionManager().onDestroy();
		// A renewal broadcast after that changes nothing, so 101 keeps status 500.
		global().sendBroadcast(new Intent(ActionManager.TIME_TO_RENEW).putExtra("stationId", 101));
		settle();
		assertEquals(500, global().getStationStatus(101));
	}

	@Test
	public void aConnectionLostWhileStoringStopsTheDownloadAndLetsTheWifiGo() {
		FavoritesPlayer player = player(true, 101);
		// The connection goes once the station's files are queued, before the first is fetched.
		listen(ActionManager.ACTION_ADD_DATA, OfflineTest::noConnection);
		player.popUpOffline(null);
		confirm();
		waitFor(() -> Model.getInstance().stationDownloaders.isEmpty());
		// The download ends at status 4, and a Wi-Fi lock count of zero shows that no lock is
		// still held.
		assertEquals(4, global().getStationStatus(101));
		assertEquals(0, shadowOf((WifiManager) player.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
	}

	@Test
	public void aSavedMixPlaysOfflineFromItsStoredSongs() {
		// Station 301 is stored offline. The song then played without a connection must be one of
		// its stored songs.
		FavoritesPlayer player = player(true, 301);
		player.popUpOffline(null);
		confirm();
		waitFor(() -> offline(301));
		HashSet<Integer> stored = new HashSet<Integer>();
		for (Song song : global().getDatabaseService().getLocalSongs(301))
			stored.add(song.getId());
		noConnection();
		player.playStation(null);
		assertTrue(stored.contains(playingOffline().getId()));
	}

	private static void listen(String action, Runnable then) {
		// Registers on the application context and never unregisters, so the receiver fires for
		// every later broadcast with that action in the same test.
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				then.run();
			}
		}, new IntentFilter(action));
	}

	private void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void noConnection() {
		network(-1);
		// Both the connectivity shadow and Model's networkStatus are set to no connection.
		Model.getInstance().networkStatus = NetworkStatus.NotReachable;
	}

	private static Song playingOffline() {
		// Returns the current song only once playback runs in offline mode; returning null keeps
		// waitFor waiting.
		return waitFor(() -> global().isPlaying() && Model.getInstance().isOffline ? Model.getInstance().currentSong : null);
	}

	private static File file(String name) {
		// Resolves names under the storage path, where the .rck songs and .jpgrck images are kept.
		return new File(global().getStorageService().getFullPath(name));
	}

}
