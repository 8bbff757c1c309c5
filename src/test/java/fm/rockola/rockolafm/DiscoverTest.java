/*
 * Drives the discovery screen end to end against the backend server that AppTest runs. Each test
 * launches the app, follows the started activities into Recomended2 and then into the Emisora
 * preview, and checks views, the Model singleton and the server's user record. A private stack of
 * activity controllers mirrors the system back stack, so next() and back() pause, stop, restart
 * and destroy screens in the order a phone would. Tests must move between screens through these
 * two methods, or the stack falls out of step with the app. Other helpers find tiles and list
 * rows, type search terms and wait for results, because loading finishes later and every check is
 * awaited with waitFor.
 */
package fm.rockola.rockolafm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.List;

import backend.BackendServer;
import fm.rockola.R;
import fm.rockola.rockolafm.activity.emisoras.Emisora;
import fm.rockola.rockolafm.activity.player.FavoritesPlayer;
import fm.rockola.rockolafm.activity.tab.Recomended2;
import fm.rockola.rockolafm.modelo.Model;
import fm.rockola.rockolafm.modelo.NetworkStatus;
import fm.rockola.rockolafm.view.LoaderImageButton;

/** J19-J23: recommendations and channels, search, the preview, the mix and saving into a slot. */
public class DiscoverTest extends AppTest {

	/**
	 * Controllers of the screens opened by next(), with the screen in front at the head; back()
	 * pops it. The stack starts empty, so the first next() has nothing to pause.
	 */
	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

	/** Opens the screen the app asked for last, as the phone does: the one below stops, or goes if it finished. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T next() {
		// Takes the most recently started activity's intent from the application shadow.
		// getNextStartedActivity consumes it, so each started screen is followed only once.
		Intent intent = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		ActivityController<? extends Activity> top = screens.peek(), next;
		try {
			// Builds the activity class named in the intent's component and hands it that intent,
			// so the new screen sees the extras it was started with; an unknown class fails the
			// test.
			next = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		// The screen below is paused before the new one is set up, matching the order in which the
		// old screen leaves the foreground before the new one is created.
		if (top != null)
			top.pause();
		// setup() takes the new screen through create, start and resume.
		next.setup();
		// A screen that finished itself while launching the next one is stopped, destroyed and
		// dropped from the stack. Otherwise it only stops and stays below, so back() can later
		// restart it.
		if (top != null && top.get().isFinishing())
			screens.pop().stop().destroy();
		else if (top != null)
			top.stop();
		screens.push(next);
		return (T) next.get();
	}

	/** The top screen finished: it goes, and the one below comes back. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T back() {
		// back() is only for a screen that has called finish(). Calling it for a screen that
		// stayed open fails here instead of silently popping a live screen.
		assertTrue(screens.peek().get().isFinishing());
		screens.pop().pause().stop().destroy();
		// The screen now on top goes through restart and resume, so its onRestart and onResume
		// code runs as it would on a phone.
		return (T) screens.peek().restart().resume().get();
	}

	private Recomended2 discover() {
		start();
		// The discovery screen is taken to be the next activity that the app starts after launch.
		return next();
	}

	private static List<LoaderImageButton> tiles(Activity screen, int row) {
		ViewGroup group = screen.findViewById(row);
		// The child count includes views that are not tiles, which is why canales2 passes this
		// wait with a single tile. A row that never passes two children makes the wait fail.
		waitFor(() -> group.getChildCount() > 2);
		List<LoaderImageButton> tiles = new ArrayList<>();
		// Keeps only LoaderImageButton children, so labels such as the TextView at index 2 of the
		// recommendations row are skipped; tile index 0 is therefore the first tile, not the first
		// child.
		for (int i = 0; i < group.getChildCount(); i++)
			if (group.getChildAt(i) instanceof LoaderImageButton)
				tiles.add((LoaderImageButton) group.getChildAt(i));
		return tiles;
	}

	private static ImageButton button(LoaderImageButton tile) {
		// The tile's first child is the pressable image button. Its drawable stays null until the
		// image loads, which is what the tests wait on.
		return (ImageButton) tile.getChildAt(0);
	}

	/** A completed press on a tile. */
	private static void tap(LoaderImageButton tile) {
		// Dispatches a down and then an up at (0,0) with zero times, so the press goes through the
		// button's touch handling rather than a direct performClick.
		button(tile).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		button(tile).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** The preview, once its station info, cover and song are there and its buttons unlock. */
	private Emisora preview() {
		Emisora preview = next();
		// Only the overlay's visibility is awaited; a preview that never hides it makes this wait
		// fail.
		waitFor(() -> preview.findViewById(R.id.transparentLayout).getVisibility() == View.GONE);
		return preview;
	}

	private Emisora openTile(Recomended2 discover, int index) {
		// Opens the tile at that index in the recommendations row and returns the preview it
		// starts.
		tap(tiles(discover, R.id.Recomendation).get(index));
		return preview();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The rows of the results list as shown: names, the more-results row by its text. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		// The adapter is checked on every pass, so a list without one yields no rows rather than
		// failing. getView with no convert view builds each row fresh.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Result rows carry their name in R.id.text, while the more-results row is a bare
			// TextView and is read directly.
			rows.add(((TextView) (row instanceof TextView ? row : row.findViewById(R.id.text))).getText().toString());
		}
		return rows;
	}

	private static List<String> search(Recomended2 discover, String terms, int rows) {
		ListView list = discover.findViewById(R.id.list);
		((EditText) discover.findViewById(R.id.searchBox)).setText(terms);
		// Setting the text starts the search. The wait returns only once the list shows exactly
		// that many rows, so a wrong count fails the wait instead of returning stale rows; for
		// example, "harbor" with 2 returns once both results are shown.
		return waitFor(() -> rows(list).size() == rows ? rows(list) : null);
	}

	private static String dialogMessage() {
		// Waits for an alert dialog to exist, then reads its message. Callers reset
		// ShadowAlertDialog between checks so that an earlier dialog is not read again.
		return shadowOf(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog())).getMessage().toString();
	}

	/** The recommendation lists that arrived. */
	private static long recommendationLists() {
		// Counts the broadcasts recorded with that action. Each saved recommendation list adds
		// one, so the count goes to 1 and then to 2 when start-up runs a second time.
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(intent -> "fm.biit.biitfm.service.GlobalService.RECOMENDED_SAVED_SAVED".equals(intent.getAction())).count();
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void recommendationsAndChannelsShowWithImagesAndATileOpensItsPreview() {
		Recomended2 discover = discover();
		waitFor(() -> recommendationLists() == 1);
		// the start-up runs again: its list replaces the row, which the screen shows again on resume
		Model.getInstance().global.initApplication();
		waitFor(() -> recommendationLists() == 2);
		// Pending work finishes first; the pause and resume then make the screen redraw from the
		// second list before its tiles are counted.
		settle();
		screens.peek().pause().resume();
		List<LoaderImageButton> recommended = tiles(discover, R.id.Recomendation);
		assertEquals(7, recommended.size());
		assertEquals(2, tiles(discover, R.id.canales).size());
		assertEquals(1, tiles(discover, R.id.canales2).size());
		ViewGroup row = discover.findViewById(R.id.Recomendation);
		assertEquals("Orchard Engine", ((TextView) row.getChildAt(2)).getText().toString());
		assertEquals(200, row.getChildAt(0).getLayoutParams().width); // 100 dp at density 2
		// Waits for the second channel tile and the first recommendation to load their images
		// before pressing.
		waitFor(() -> button(tiles(discover, R.id.canales).get(1)).getDrawable() != null && button(recommended.get(0)).getDrawable() != null);

		tap(recommended.get(0));
		Emisora preview = preview();
		// Tapping the first tile makes station 103 the current station and loads its bitmap, and
		// the preview shows the tile's label.
		assertEquals("103", Model.getInstance().currentStationView.getStationId());
		assertNotNull(Model.getInstance().stationBitmap);
		assertEquals("Orchard Engine", text(preview, R.id.textView1));
	}

	@Test
	public void searchListsResultsWithChannelIconsOrTheNoResultsPanelAndAResultOpensItsPreview() {
		Recomended2 discover = discover();
		ListView list = discover.findViewById(R.id.list);
		assertEquals(Arrays.asList("Tin Harbor", "Harbor and Grove"), search(discover, "harbor", 2));
		// The typeStation icon is hidden on the harbor result and shown on the lounge result.
		assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.typeStation).getVisibility());
		assertEquals(Arrays.asList("Late Night Lounge"), search(discover, "lounge", 1));
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.typeStation).getVisibility());
		// A search with no match empties the list and shows the noResults panel; the next search
		// with results hides it again.
		search(discover, "zzz", 0);
		waitFor(() -> discover.findViewById(R.id.noResults).getVisibility() == View.VISIBLE);
		search(discover, "harbor", 2);
		assertEquals(View.GONE, discover.findViewById(R.id.noResults).getVisibility());
		// An ampersand in the terms narrows the results to the one station that contains it.
		assertEquals(Arrays.asList("Harbor and Grove"), search(discover, "harbor & grove", 1));
		// Empty terms clear the list.
		search(discover, "", 0);

		search(discover, "tin", 1);
		// A null view at position 0 is enough to fire the list's click listener for the first
		// result.
		list.performItemClick(null, 0, 0);
		Emisora preview = preview();
		// A preview opened from search carries the search extra set to true.
		assertTrue(preview.getIntent().getBooleanExtra("search", false));
		assertEquals("Tin Harbor", text(preview, R.id.textView1));
	}

	@Test
	public void theMoreResultsRowStaysWhileTheServerHasMoreAndPagesTheSearch() throws Exception {
		// Copies the catalogue and adds thirty stations, Echo 1 to Echo 30, with ids 401 to 430
		// and type 1, so that a search for "echo" spans more than one page.
		JSONObject catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/catalogue.json")), "UTF-8"));
		JSONArray stations = catalogue.getJSONArray("stations");
		for (int i = 1; i <= 30; i++)
			stations.put(new JSONObject().put("id", 400 + i).put("type", 1).put("name", "Echo " + i));
		File file = File.createTempFile("catalogue", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), catalogue.toString().getBytes("UTF-8"));
		// The running server is replaced by one built while the property names the temporary
		// catalogue. The property is cleared in finally, so later servers start with the default
		// catalogue.
		server.stop();
		System.setProperty("backend.catalogue", file.getPath());
		try {
			server = new BackendServer(0, SECRET);
		} finally {
			System.clearProperty("backend.catalogue");
		}
		// HostApplication writes serverUrl into the settings on start, so it has to point at the
		// new server before discover() launches the app.
		HostApplication.serverUrl = server.getUrl();

		Recomended2 discover = discover();
		ListView list = discover.findViewById(R.id.list);
		String more = discover.getString(R.string.buscar_verrestoresultados);
		// The first page shows 25 stations plus the more-results row, 26 rows in all, with that
		// row at index 25.
		List<String> rows = search(discover, "echo", 26);
		assertEquals(more, rows.get(25));
		// Clicking the more-results row replaces Model's search object. Waiting on a changed
		// reference, rather than on rows, avoids reading the first page again.
		Object before = Model.getInstance().search;
		list.performItemClick(null, 25, 0);
		waitFor(() -> Model.getInstance().search != before);
		// All 30 stations then show and the more-results row is gone; Echo 30 is the last row.
		rows = waitFor(() -> rows(list).size() == 30 ? rows(list) : null);
		assertFalse(rows.contains(more));
		assertEquals("Echo 30", rows.get(29));
	}

	@Test
	public void withoutAConnectionResultsAndTilesOfStationsNotStoredAreRefused() {
		Recomended2 discover = discover();
		search(discover, "harbor", 2);
		ConnectivityManager connectivity = (ConnectivityManager) discover.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both the connectivity shadow and Model's networkStatus are set to no connection, so
		// every connection check the app makes sees none.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Model.getInstance().networkStatus = NetworkStatus.NotReachable;
		String needed = discover.getString(R.string.global_necesitasconexion);

		((ListView) discover.findViewById(R.id.list)).performItemClick(null, 0, 0);
		assertEquals(needed, dialogMessage());
		// The reset stops the second dialogMessage() call from returning the first dialog.
		ShadowAlertDialog.reset();
		tap(tiles(discover, R.id.Recomendation).get(0));
		assertEquals(needed, dialogMessage());
		settle();
		// After settling, neither refused press has started an activity.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void thePreviewShowsTheStationItsSimilarStationsAndCoverAndPlaysIt() {
		Emisora preview = openTile(discover(), 0);
		assertEquals("Orchard Engine", text(preview, R.id.textView1));
		// The loaded station info gives the URL name, which is the station name lowercased and
		// hyphenated here.
		assertEquals("orchard-engine", Model.getInstance().currentStationInfo.getUrlName());
		// Similar stations are joined with commas and the text ends with ", etc...".
		assertEquals("Pale Semaphore, Juno Ashgrove, etc...", text(preview, R.id.textRelated));
		// MixBitmaps[0] turns true once the cover has loaded. The play button is clickable then,
		// and playback starts without any press.
		waitFor(() -> Model.getInstance().MixBitmaps[0]);
		assertTrue(preview.findViewById(R.id.play).isClickable());
		waitFor(() -> Model.getInstance().global.isPlaying());
		assertEquals("Orchard Engine", Model.getInstance().currentSong.getArtistName());
	}

	@Test
	public void aMixTakesUpToFourStationsRefusesOneAlreadyInItStepsBackAndCancels() {
		Recomended2 discover = discover();
		// Pressing mix on the first recommendation's preview finishes it and returns to the same
		// discovery screen, now showing the textMezclar label.
		openTile(discover, 0).findViewById(R.id.mix).performClick();
		assertSame(discover, back());
		assertEquals(View.VISIBLE, discover.findViewById(R.id.textMezclar).getVisibility());
		// Tapping the station already in the mix brings up a refusal dialog instead of opening a
		// preview.
		tap(tiles(discover, R.id.Recomendation).get(0));
		assertEquals("Emisora ya en la mezcla", dialogMessage());

		// The second tile makes a mix of two stations, and the preview then shows the mix title
		// and the mix and save labels.
		Emisora preview = mixIn(discover, 1, 2);
		assertEquals(discover.getString(R.string.global_mezcla), text(preview, R.id.textView1));
		assertEquals(discover.getString(R.string.wizzard_mezclar), text(preview, R.id.mix));
		assertEquals(discover.getString(R.string.wizzard_guardar), text(preview, R.id.play));
		preview.findViewById(R.id.mix).performClick();
		back();
		discover.findViewById(R.id.buttonVolver).performClick(); // one step back: the mix as it was
		preview = preview();
		// Stepping back restores the two-station mix in both numMix and the volatile station.
		assertEquals(2, Model.getInstance().numMix);
		assertEquals(2, Model.getInstance().currentVolatileStation.getStations().size());
		preview.findViewById(R.id.mix).performClick();
		back();
		// The third and fourth tiles raise the mix to three and then four stations. At four, the
		// mix button shows the full label and is disabled.
		mixIn(discover, 3, 3).findViewById(R.id.mix).performClick();
		back();
		preview = mixIn(discover, 4, 4);
		assertEquals(discover.getString(R.string.wizzard_mezclarfull), text(preview, R.id.mix));
		assertFalse(preview.findViewById(R.id.mix).isEnabled());

		// button1 asks for confirmation. Accepting cancels the mix: the preview finishes, numMix
		// and mixesIds are cleared and playback stops.
		preview.findViewById(R.id.button1).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A final copy is needed because preview is reassigned, and a lambda can only capture
		// effectively final locals.
		Emisora last = preview;
		waitFor(() -> last.isFinishing());
		assertEquals(0, Model.getInstance().numMix);
		assertTrue(Model.getInstance().mixesIds.isEmpty());
		assertFalse(Model.getInstance().global.isPlaying());
	}

	/** Opens a recommendation in mix mode; the server's mix then holds that many stations. */
	private Emisora mixIn(Recomended2 discover, int index, int stations) {
		Emisora preview = openTile(discover, index);
		waitFor(() -> Model.getInstance().currentVolatileStation.getStations().size() == stations);
		return preview;
	}

	@Test
	public void savingPutsThePreviewedStationInTheSelectedSlotAndThePlayerPlaysIt() {
		// Pressing play on the second tile's preview saves station 105 into slot 0, both in Model
		// and in the server's user record, and opens FavoritesPlayer, which plays it and stays
		// open.
		openTile(discover(), 1).findViewById(R.id.play).performClick();
		FavoritesPlayer player = next();
		assertEquals(105, Model.getInstance().slots.get(0).getStationId());
		assertEquals(105, server.lastUser().slots.get(0).stationId);
		waitFor(() -> Model.getInstance().global.isPlaying());
		assertEquals("Ninefold Choir", Model.getInstance().currentSong.getArtistName());
		assertFalse(player.isFinishing());
	}

	@Test
	public void saveRefusesAStationAlreadyInASlotAndReportsAFailedSave() {
		// A returning user whose second slot already holds 103. Setting personalNumber before
		// start() makes the app start as that user.
		BackendServer.User user = server.newUser();
		user.slots.get(1).stationId = 103;
		HostApplication.personalNumber = user.personalNumber;
		start();
		FavoritesPlayer player = next();
		// newplayer on the player starts the discovery screen, which next() then opens.
		player.newplayer(null);
		Recomended2 discover = next();
		search(discover, "orchard", 1);
		((ListView) discover.findViewById(R.id.list)).performItemClick(null, 0, 0);
		Emisora preview = preview();
		preview.findViewById(R.id.play).performClick();
		// Saving 103 again is refused with the repeated-content message, and slot 0 on the server
		// stays at 0.
		assertEquals(discover.getString(R.string.wizzard_contenidorepetido), dialogMessage());
		assertEquals(0, user.slots.get(0).stationId);

		ShadowAlertDialog.reset();
		// Slot 0's expiry on the server is moved into the past, so the next save is reported with
		// the generic error and the app's slot 0 stays at 0.
		user.slots.get(0).expirationDate = new Date(System.currentTimeMillis() - 1000);
		// Back on the preview finishes it, and back() returns to the discovery screen.
		preview.onBackPressed();
		back();
		openTile(discover, 0).findViewById(R.id.play).performClick();
		assertEquals(discover.getString(R.string.global_error_generico), dialogMessage());
		assertEquals(0, Model.getInstance().slots.get(0).getStationId());
	}
}
