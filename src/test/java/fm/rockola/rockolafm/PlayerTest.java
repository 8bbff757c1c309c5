/*
 * Drives the favourites player activity against the backend server: each test puts a station on a
 * slot, presses player buttons, then checks the views, the shared Model singleton, the global
 * service and the server's user record. The helpers playing and waitForSong set the field player
 * and poll until playback and the controls reach the awaited state. A test must therefore call one
 * of them, or playerWith, before it reads player or global(). Skip counts are read back from the
 * database by personal number, and the last two tests call canSkip directly instead of pressing
 * buttons.
 */
package fm.rockola.rockolafm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import backend.BackendServer;
import fm.rockola.R;
import fm.rockola.rockolafm.activity.player.FavoritesPlayer;
import fm.rockola.rockolafm.modelo.Model;
import fm.rockola.rockolafm.modelo.Song;
import fm.rockola.rockolafm.service.DatabaseService;
import fm.rockola.rockolafm.service.GlobalService;
import fm.rockola.rockolafm.service.PlayerService;
import fm.rockola.rockolafm.util.SongSkipControl;
import fm.rockola.rockolafm.view.LoaderImageView;

/** J4-J9: the favourites player plays a slot, pauses, skips within the limit and takes opinions. */
public class PlayerTest extends AppTest {

	/**
	 * Set by playing or by the direct playerWith call in each test; every view helper reads
	 * through it.
	 */
	private FavoritesPlayer player;

	/** A returning user's first slot holds the station; the first entry shows it inactive, then play. */
	private Song playing(int stationId) {
		player = playerWith(stationId);
		// Selecting slot 1 only shows the inactive panel; the assertion proves playback has not
		// started by itself before playStation.
		player.slot1(null);
		assertEquals(View.VISIBLE, player.findViewById(R.id.PlayerInactive).getVisibility());
		player.playStation(null);
		// A null previous song means any song that starts counts, once the next button is
		// clickable again.
		return waitForSong(null);
	}

	/** Waits until another song than the given one plays and the controls are unlocked. */
	private Song waitForSong(Song before) {
		// The lambda yields null until the service plays, the Model's current song differs by
		// reference from before and the next button accepts clicks; then it yields that song,
		// which waitFor hands back. Waiting on clickability keeps a test from acting while the
		// controls are still locked.
		return waitFor(() -> global().isPlaying() && Model.getInstance().currentSong != before
				&& player.findViewById(R.id.NextButton).isClickable() ? Model.getInstance().currentSong : null);
	}

	private static GlobalService global() {
		return Model.getInstance().global;
	}

	private static String text(FavoritesPlayer player, int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	private static String latestMessage() {
		// Reads the most recent dialog only, so callers check it right after the action that
		// raised it.
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	private static int playImage(FavoritesPlayer player) {
		// Tells play from pause by the drawable resource the button's image was created from.
		return shadowOf(((ImageButton) player.findViewById(R.id.PlayButton)).getDrawable()).getCreatedFromResId();
	}

	private static int skips() {
		// The count falls when stored skips age out, so it reflects what canSkip last cleaned up.
		return global().countSongSkipsWithPersonalNumber(personalNumber());
	}

	private static String personalNumber() {
		return global().getConfigWithName("CONFIG_NAME_PERSONAL_NUMBER");
	}

	/** The slot lists that arrived (APP_LOADED follows getSlots, which a login starts). */
	private static long slotLists() {
		// Counts every such broadcast since the test began, so callers compare against a count
		// taken earlier.
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(intent -> "fm.biit.biitfm.action.APP_LOADED".equals(intent.getAction())).count();
	}

	@Test
	public void j4ASlotPlaysItsStationAndAnEmptySlotOffersToAssign() {
		Song song = playing(101);
		assertEquals("Lantern Street", text(player, R.id.song));
		assertEquals("Tin Harbor", text(player, R.id.artist));
		assertEquals("Low Tide", text(player, R.id.album));
		assertEquals(View.VISIBLE, player.findViewById(R.id.PlayerActive).getVisibility());
		LoaderImageView cover = player.findViewById(R.id.coverImage);
		// The cover image is the last child of the loader view; visible with a drawable means it
		// finished loading.
		ImageView image = (ImageView) cover.getChildAt(cover.getChildCount() - 1);
		waitFor(() -> image.getVisibility() == View.VISIBLE && image.getDrawable() != null);
		Notification shown = shadowOf(global().getPlayerService()).getLastForegroundNotification();
		// The player service's foreground notification joins artist and title with " - ".
		assertEquals("Tin Harbor - Lantern Street", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// This user's slot 2 holds no station, so the new-slot panel shows and the central tab
		// becomes the assign button.
		player.slot2(null);
		assertEquals(View.VISIBLE, player.findViewById(R.id.playerNewSlot).getVisibility());
		assertEquals(player.getString(R.string.player_tab_asignar), text(player, R.id.button_tab_central));
	}

	@Test
	public void thePlayerOpensOnTheSlotShownLast() {
		BackendServer.User user = server.newUser();
		// The station goes into the third server slot and lastSlot names "2". After launch
		// slotSelected must read 2 and the slot must open inactive.
		user.slots.get(2).stationId = 101;
		HostApplication.personalNumber = user.personalNumber;
		HostApplication.lastSlot = "2";
		player = (FavoritesPlayer) launch();
		assertEquals(2, Model.getInstance().slotSelected);
		assertEquals(View.VISIBLE, player.findViewById(R.id.PlayerInactive).getVisibility());
	}

	@Test
	public void j5PauseAndResumeSwapTheButton() {
		playing(101);
		// While playing, the button shows pause; each playOrPause call flips both the service
		// state and the icon.
		assertEquals(R.drawable.pause_alta, playImage(player));
		player.playOrPause(null);
		assertFalse(global().isPlaying());
		assertEquals(R.drawable.play_alta, playImage(player));
		player.playOrPause(null);
		assertTrue(global().isPlaying());
		assertEquals(R.drawable.pause_alta, playImage(player));
	}

	@Test
	public void j6NextSongsUseSkipsUntilTheLimitKeepsTheSong() throws Exception {
		Song song = playing(101);
		// Six skips fit the limit: each next must bring another song and raise the stored count to
		// i.
		for (int i = 1; i <= 6; i++) {
			player.next(null);
			Song next = waitForSong(song);
			assertNotEquals(song.getId(), next.getId());
			assertEquals(i, skips());
			song = next;
		}
		player.next(null);
		// The seventh next is refused: settle lets the refusal dialog appear, and the song,
		// playback and clickable button stay unchanged.
		settle();
		assertEquals(player.getString(R.string.global_error_llegasteallimite2), latestMessage());
		assertEquals(song, Model.getInstance().currentSong);
		assertTrue(global().isPlaying());
		assertTrue(player.findViewById(R.id.NextButton).isClickable());
	}

	@Test
	public void aSongThatEndsMovesOnWithoutASkip() {
		Song song = playing(101);
		// Running the main looper's work due within 61 s lets the song end on its own; the move
		// that follows must not count a skip.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertNotEquals(song.getId(), waitForSong(song).getId());
		assertEquals(0, skips());
	}

	@Test
	public void j7j8LikeAndRemoveTheLike() throws Exception {
		Song song = playing(101);
		player.like(null);
		waitFor(() -> player.findViewById(R.id.isLikedLayout).getVisibility() == View.VISIBLE);
		assertEquals(player.getString(R.string.player_hecho_megusta_2), latestMessage());
		// Liking shows the liked panel, hides the opinion buttons and adds the song id to the
		// server user's likes.
		assertEquals(View.GONE, player.findViewById(R.id.opinionLayout).getVisibility());
		assertTrue(server.lastUser().likes.contains(song.getId()));

		// noLike reverses all three and also clears the liked flag on the Model's current song.
		player.noLike(null);
		waitFor(() -> player.findViewById(R.id.opinionLayout).getVisibility() == View.VISIBLE);
		assertEquals(player.getString(R.string.player_hecho_quitarmegusta_2), latestMessage());
		assertFalse(server.lastUser().likes.contains(song.getId()));
		assertFalse(Model.getInstance().currentSong.isLiked());
	}

	@Test
	public void j9NeverAgainMovesOnAndUsesASkip() throws Exception {
		Song song = playing(101);
		// dislike moves to another song, records the id in dislikes and counts as one skip.
		player.dislike(null);
		Song next = waitForSong(song);
		assertEquals(player.getString(R.string.player_hecho_nooirmas_2), latestMessage());
		assertNotEquals(song.getId(), next.getId());
		assertTrue(server.lastUser().dislikes.contains(song.getId()));
		assertEquals(1, skips());
	}

	/** A skip that the server can't answer leaves the song playing and the controls usable. */
	@Test
	public void aSkipTheServerCannotAnswerUnlocksTheControls() throws Exception {
		Song song = playing(101);
		// With the server stopped the skip request fails; the controls must unlock,
		// transparentLayout hide and the same song stay current.
		server.stop();
		player.next(null);
		waitFor(() -> player.findViewById(R.id.NextButton).isClickable());
		assertEquals(View.GONE, player.findViewById(R.id.transparentLayout).getVisibility());
		assertEquals(song, Model.getInstance().currentSong);
	}

	/** S1: without a token the slot shows the spinner; the next request logs in again (LOGIN) and the button is back. */
	@Test
	public void aLostSessionLogsInAgainAndThePlayButtonComesBack() throws Exception {
		playing(101);
		// Both the Model token and the player service's auxiliary token are cleared, leaving no
		// session anywhere.
		Model.getInstance().token = null;
		global().getPlayerService().setAuxToken(null);
		player.slot1(null);
		// Reselecting the slot shows noLogin; the next request must log in again before
		// botonacoButton returns and noLogin hides.
		assertEquals(View.VISIBLE, player.findViewById(R.id.noLogin).getVisibility());
		player.next(null);
		waitFor(() -> player.findViewById(R.id.botonacoButton).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, player.findViewById(R.id.noLogin).getVisibility());
	}

	/** The server keeps answering that the station has ended: after its retries the app gives the station up. */
	@Test
	public void aStationTheServerKeepsEndingIsGivenUp() throws Exception {
		playing(101);
		// From here on the server reports end of station for every request; the test passes once
		// the global service broadcasts its station error.
		server.endOfStation = true;
		player.next(null);
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(intent -> "fm.biit.biitfm.service.GlobalService.STATIONERROR".equals(intent.getAction())));
	}

	/** skipLimit 6 per 3600 s: recoverable mode gives one skip back every 600 s, the window all after 3600 s. */
	@Test
	public void recoverableSkipsComeBackOneByOneWhileTheWindowForgetsThemAllAtOnce() {
		playerWith(101);
		PlayerService service = global().getPlayerService();
		DatabaseService db = global().getDatabaseService();
		// The same steps run for both modes; the first pass ends with 0 stored skips, so the
		// second starts clean.
		for (int mode : new int[] { PlayerService.SKIP_MODE_RECOVERABLE, PlayerService.SKIP_MODE_NON__RECOVERABLE }) {
			Model.getInstance().skipMode = mode;
			for (int i = 0; i < 6; i++)
				assertNotEquals(SongSkipControl.SongSkipForbidden, service.canSkip(true));
			assertEquals(SongSkipControl.SongSkipForbidden, service.canSkip(true));
			assertEquals(6, skips());
			// the clock moves on 600 s: the stored skips age
			db.updateSongSkipsDateSubstractIntervalWithPersonalNumber(personalNumber(), 600 * 1000);
			boolean recoverable = mode == PlayerService.SKIP_MODE_RECOVERABLE;
			// canSkip(false) checks without recording. After 600 s the recoverable mode has
			// returned one skip (5 left); the window mode still holds 6 and refuses.
			assertEquals(recoverable, service.canSkip(false) != SongSkipControl.SongSkipForbidden);
			assertEquals(recoverable ? 5 : 6, skips());
			// Total age 3590 s: recoverable has returned 5 steps of 600 s, leaving 1; the 3600 s
			// window has not passed, so 6 remain.
			db.updateSongSkipsDateSubstractIntervalWithPersonalNumber(personalNumber(), 2990 * 1000);
			service.canSkip(false);
			assertEquals(recoverable ? 1 : 6, skips());
			// At 3600 s the window forgets all six and the recoverable mode its last one, so both
			// read 0.
			db.updateSongSkipsDateSubstractIntervalWithPersonalNumber(personalNumber(), 10 * 1000);
			service.canSkip(false);
			assertEquals(0, skips());
		}
	}

	/** bonusTime 720 s: a new login ages the stored skips, so one of six recoverable skips comes back. */
	@Test
	public void aNewLoginGivesTheBonusTime() {
		playerWith(101);
		PlayerService service = global().getPlayerService();
		for (int i = 0; i < 6; i++)
			service.canSkip(true);
		assertEquals(SongSkipControl.SongSkipForbidden, service.canSkip(false));
		long loaded = slotLists();
		global().initApplication();
		// initApplication logs in again; a new slot-list broadcast shows the login has finished.
		waitFor(() -> slotLists() > loaded);
		// The 720 s bonus ages the skips past one 600 s step, so one comes back: allowed, with 5
		// left.
		assertEquals(SongSkipControl.SongSkipAllowed, service.canSkip(false));
		assertEquals(5, skips());
	}
}
