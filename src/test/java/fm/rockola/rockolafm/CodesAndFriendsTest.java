/*
 * Drives the codes-and-friends screen and the player's share face against the local backend and
 * Twitter servers. Each test launches a returning user onto the player and opens the codes screen
 * from there. It then changes the user's server record directly and reopens the screen to see what
 * the app shows. Dialogs, panels and toasts are awaited with waitFor, since server calls finish on
 * worker threads. Twitter sharing runs the real sign-in activity, and the account found by the
 * stored token records every status sent.
 */
package fm.rockola.rockolafm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.List;

import backend.BackendServer;
import fm.rockola.R;
import fm.rockola.rockolafm.activity.player.FavoritesPlayer;
import fm.rockola.rockolafm.activity.promotions.CodesAndFriends;
import fm.rockola.rockolafm.modelo.Model;
import fm.rockola.rockolafm.modelo.NetworkStatus;
import fm.rockola.rockolafm.social.Twitter.PrepareRequestTokenActivity;
import twitter.TwitterServer;

/** J25-J30, J10, J11: promo and friend codes, and sharing a code or the playing song. */
public class CodesAndFriendsTest extends AppTest {

	/**
	 * Set by codes() and reused by reopen().
	 */
	private FavoritesPlayer player;
	private BackendServer.User user;

	/** A returning user, stations in his first slots, on the codes screen opened from the player. */
	private CodesAndFriends codes(int... stations) {
		// Only the first station is in place at launch; the rest are written to the server
		// afterwards.
		player = playerWith(stations[0]);
		user = server.lastUser();
		// The i-th extra station goes into server slot i, so codes(101, 102, 301) fills three
		// slots.
		for (int i = 1; i < stations.length; i++)
			user.slots.get(i).stationId = stations[i];
		return reopen();
	}

	private CodesAndFriends reopen() {
		// Taps the player's codes button and waits for the screen it starts.
		player.codigosamigos(null);
		return follow(player);
	}

	/** Waits for the panel that the friend-code status chooses. */
	private static View panel(CodesAndFriends codes, int id) {
		View panel = codes.findViewById(id);
		// Waits until the panel is visible, then requires the overlay to be hidden as well.
		waitFor(() -> panel.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, codes.findViewById(R.id.transparentLayout).getVisibility());
		return panel;
	}

	private static AlertDialog dialogSaying(int text) {
		String message = RuntimeEnvironment.getApplication().getString(text);
		// Matches only the latest dialog, and only while it is a showing AlertDialog with exactly
		// this message; anything else means "keep waiting".
		return waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d instanceof AlertDialog && d.isShowing()
					&& message.equals(shadowOf((AlertDialog) d).getMessage().toString()) ? (AlertDialog) d : null;
		});
	}

	/** The codes screen on the friends panel, which shows my friend code and the share buttons. */
	private CodesAndFriends friendsPanel() {
		// The friend is created before codes(), so the user that codes() keeps is the one the
		// player launched with.
		BackendServer.User friend = server.newUser();
		codes(101);
		// An entered code with one use is enough for the friends panel.
		user.enteredFriendCode = friend.friendCode;
		user.friendUses = 1;
		CodesAndFriends codes = reopen();
		panel(codes, R.id.friendsLayout);
		return codes;
	}

	/** Runs the sign-in screen that a Twitter tap opened, as the phone would, to its end. */
	private TwitterServer.Account signIn(Activity from) {
		IntentForResult signIn = shadowOf(from).getNextStartedActivityForResult();
		// The Twitter tap must start sign-in with request code 101.
		assertEquals(101, signIn.requestCode);
		Activity screen = Robolectric.buildActivity(PrepareRequestTokenActivity.class, signIn.intent).setup().get();
		// The screen finishes once the token exchange with the Twitter server is done.
		waitFor(screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// The account is looked up by the oauth_token the app stored.
		return twitter.account(Model.getInstance().global.getDatabaseService().getConfigWithName("oauth_token"));
	}

	/**
	 * Taps Twitter, runs the sign-in that opens, taps again and sends the prefilled tweet; the
	 * "sent" toast shows. Gives the account that signed in.
	 */
	private TwitterServer.Account signInAndTweet(Activity screen, Runnable tap, String text) {
		tap.run();
		TwitterServer.Account account = signIn(screen);
		// Once signed in, the same tap opens the tweet dialog instead of sign-in.
		tap.run();
		tweetDialog(text).findViewById(R.id.btEnviar).performClick();
		String sent = screen.getString(R.string.publicar_twitter_enviado);
		waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
		return account;
	}

	/** The tweet dialog that a Twitter tap opens once signed in, prefilled with the text. */
	private static Dialog tweetDialog(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(text, ((EditText) dialog.findViewById(R.id.tweetText)).getText().toString());
		return dialog;
	}

	private static void promo(CodesAndFriends codes, String code) {
		((EditText) codes.findViewById(R.id.promoCode)).setText(code);
		// Calls the button handler directly, with no view.
		codes.insertPromoCode(null);
	}

	@Test
	public void theFriendCodeStatusChoosesThePanel() {
		// With no entered friend code, the no-friends panel shows.
		panel(codes(101), R.id.noFriendsLayout);

		user.enteredFriendCode = server.newUser().friendCode;
		user.friendUses = 2;
		CodesAndFriends codes = reopen();
		panel(codes, R.id.friendsLayout);
		assertEquals(user.friendCode, ((TextView) codes.findViewById(R.id.textNumber)).getText().toString());
		ImageView photos = (ImageView) codes.findViewById(R.id.imagePhotos);
		// Two uses choose the two-friends picture.
		assertEquals(R.drawable.twofriends, shadowOf(photos.getDrawable()).getCreatedFromResId());

		user.friendUses = 5;
		// Five uses switch the screen to the congratulations panel.
		panel(reopen(), R.id.congratsLayout);
	}

	@Test
	public void aPromoCodeAddsASlotAndGoesToThePlayer() {
		CodesAndFriends codes = codes(101);
		promo(codes, "EXTRASLOT");
		dialogSaying(R.string.codigosamigos_promocionvalido).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The new user starts with three slots, so a valid EXTRASLOT gives four, in the model and
		// in the local table alike.
		assertEquals(4, Model.getInstance().slots.size());
		assertEquals(4, Model.getInstance().global.getDatabaseService().getAllSlots().size());
		// Confirming the dialog returns to the player.
		assertTrue(follow(codes) instanceof FavoritesPlayer);
	}

	@Test
	public void eachPromoCodeErrorShowsItsMessage() {
		CodesAndFriends codes = codes(101);
		promo(codes, "NOSUCHCODE");
		dialogSaying(R.string.global_codigoinexistente).dismiss();
		promo(codes, "SPENTCODE");
		dialogSaying(R.string.global_codigoutilizado).dismiss();
		promo(codes, "EXTRASLOT");
		dialogSaying(R.string.codigosamigos_promocionvalido).dismiss();
		// The same code a second time gives the same-user message.
		promo(codes, "EXTRASLOT");
		dialogSaying(R.string.global_codigousadomismousuario).dismiss();

		BackendServer.Slot fifth = new BackendServer.Slot();
		fifth.id = 99;
		// All three dates are a day ahead, so the fifth slot counts as live and the slots are
		// full.
		fifth.creationDate = fifth.expirationDate = fifth.contentExpirationDate = new Date(System.currentTimeMillis() + 86400000L);
		user.slots.add(fifth);
		promo(codes, "ONLYONE");
		dialogSaying(R.string.global_slotsocupados).dismiss();
		// The refused code leaves the model at four slots.
		assertEquals(4, Model.getInstance().slots.size());
	}

	@Test
	public void aPromoCodeForBusySlotsGoesIntoTheChosenSlot() {
		// Three stations occupy all three slots, so the promotion must ask which slot to replace.
		CodesAndFriends codes = codes(101, 102, 301);
		promo(codes, "GIFTRADIO");
		Dialog choice = waitFor(() -> ShadowDialog.getLatestDialog());
		assertEquals("\"Sunny Juice Sessions\"", ((TextView) choice.findViewById(R.id.textPromotion)).getText().toString());
		assertEquals(Model.getInstance().slots.get(2).getName(), ((TextView) choice.findViewById(R.id.mixText3)).getText().toString());
		View accept = choice.findViewById(R.id.buttonAceptar);
		// Accept stays disabled until a slot is chosen, and slots 4 and 5 are hidden for a
		// three-slot user.
		assertFalse(accept.isEnabled());
		assertEquals(View.GONE, choice.findViewById(R.id.slot4).getVisibility());
		assertEquals(View.GONE, choice.findViewById(R.id.slot5).getVisibility());

		// Choosing slot 2 marks it and makes it server slot index 1.
		choice.findViewById(R.id.slot2).performClick();
		assertEquals(View.VISIBLE, choice.findViewById(R.id.select2).getVisibility());
		accept.performClick();
		dialogSaying(R.string.codigosamigos_promocionvalido);
		// The gift station 203, of type 2, replaces station 102 on the server and in the model.
		assertEquals(203, user.slots.get(1).stationId);
		assertEquals(2, user.slots.get(1).slotTypeId);
		assertEquals(203, Model.getInstance().slots.get(1).getStationId());
	}

	@Test
	public void findPromoCodesOpensTheConfiguredPage() {
		codes(101).getPromos(null);
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// The page is the configured server address plus promos.html.
		assertEquals(server.getUrl() + "promos.html", page.getDataString());
	}

	@Test
	public void aFriendsCodeShowsTheFriendsViewAndAWrongOneItsMessage() {
		CodesAndFriends codes = codes(101);
		BackendServer.User friend = server.newUser();
		EditText field = (EditText) codes.findViewById(R.id.friendsText);
		field.setText("NOSUCHFRIEND");
		// An unknown code and the user's own code each show their own message.
		codes.getFriendCode(null);
		dialogSaying(R.string.global_amigonoexiste).dismiss();
		field.setText(user.friendCode);
		codes.getFriendCode(null);
		dialogSaying(R.string.global_error).dismiss();

		field.setText(friend.friendCode);
		codes.getFriendCode(null);
		dialogSaying(R.string.codigosamigos_amigovalido).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		panel(codes, R.id.friendsLayout);
		assertEquals(user.friendCode, ((TextView) codes.findViewById(R.id.textNumber)).getText().toString());
		// The entered code counts as a use for the friend, not for this user, so the user's panel
		// shows no friends picture.
		assertNull(((ImageView) codes.findViewById(R.id.imagePhotos)).getDrawable());
		assertEquals(1, friend.friendUses);
		assertEquals(friend.friendCode, user.enteredFriendCode);
	}

	@Test
	public void myCodeIsSharedThroughTheChooserAndFacebook() {
		CodesAndFriends codes = friendsPanel();
		codes.compartir(null);
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text embeds the user's own friend code.
		assertEquals(codes.getString(R.string.codigosamigos_compartir_text, user.friendCode), send.getStringExtra(Intent.EXTRA_TEXT));

		codes.facebook(null);
		AlertDialog feed = waitFor(() -> (AlertDialog) ShadowDialog.getLatestDialog());
		assertTrue(shadowOf(feed).getMessage().toString().startsWith(
				codes.getString(R.string.codigosamigos_publicarcodigoenfacebook_text, user.friendCode)));
		// Confirms the feed dialog; the test only checks that it can be accepted.
		feed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void myCodeTweetGoesOutWithNothingPlaying() {
		CodesAndFriends codes = friendsPanel();
		String text = codes.getString(R.string.codigosamigos_publicarcodigoentwitter, user.friendCode);
		TwitterServer.Account account = signInAndTweet(codes, () -> codes.twitter(null), text);
		assertEquals(List.of(text), account.statuses);

		codes.twitter(null);
		Dialog dialog = tweetDialog(text);
		// With the Twitter server stopped, this second send fails.
		twitter.stop();
		dialog.findViewById(R.id.btEnviar).performClick();
		settle();
		// The only toast is the first "sent" one, so the failed send adds none.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void withoutConnectionEachCodeActionOnlyWarns() {
		CodesAndFriends codes = codes(101);
		ConnectivityManager manager = (ConnectivityManager) codes.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both the connectivity service and the model report no network, since a screen may check
		// either.
		shadowOf(manager).setActiveNetworkInfo(null);
		Model.getInstance().networkStatus = NetworkStatus.NotReachable;
		((EditText) codes.findViewById(R.id.promoCode)).setText("EXTRASLOT");
		((EditText) codes.findViewById(R.id.friendsText)).setText(server.newUser().friendCode);
		// Each of the six actions must show the no-connection dialog and do nothing else.
		for (Runnable action : new Runnable[] { () -> codes.insertPromoCode(null), () -> codes.getFriendCode(null),
				() -> codes.getPromos(null), () -> codes.compartir(null), () -> codes.facebook(null), () -> codes.twitter(null) }) {
			action.run();
			dialogSaying(R.string.global_necesitasconexion).dismiss();
		}
		settle();
		// The server saw no promo or friend code, and no screen or page was opened.
		assertTrue(user.usedPromoCodes.isEmpty());
		assertNull(user.enteredFriendCode);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void theRewardSlotIsFetchedAndTheAppGoesBack() throws Exception {
		CodesAndFriends codes = codes(101);
		// Four uses already, plus the entered code that keeps this user on the friends path.
		user.enteredFriendCode = server.newUser().friendCode;
		user.friendUses = 4;
		BackendServer.User fifth = server.newUser();
		fifth.token = "fifth";
		// A fifth user enters this user's code straight through the API with token "fifth", which
		// makes five uses.
		try (InputStream in = new URL(server.getUrl() + "api/?token=fifth&action=setFriendCode&code=" + user.friendCode).openStream()) {
			in.readAllBytes();
		}
		codes = reopen();
		panel(codes, R.id.congratsLayout);
		// Fetching the reward slot brings the model to four slots and closes the screen.
		codes.getSlot(null);
		assertEquals(4, Model.getInstance().slots.size());
		assertTrue(codes.isFinishing());
	}

	/** The player's share face, with a song playing. */
	private FavoritesPlayer sharing() {
		FavoritesPlayer player = playerWith(101);
		// Selects the first slot, starts it playing and waits for a current song.
		player.slot1(null);
		player.playStation(null);
		waitFor(() -> Model.getInstance().currentSong != null && Model.getInstance().currentVolatileStation != null);
		player.flip(null);
		// After the flip, child 1 of the flipper is the share face.
		assertEquals(1, ((android.widget.ViewFlipper) player.findViewById(R.id.viewFlipper1)).getDisplayedChild());
		return player;
	}

	@Test
	public void thePlayingSongIsTweetedOnceSignedInUntilTheAccountIsForgotten() {
		FavoritesPlayer player = sharing();
		String text = player.getString(R.string.publicar_twitter_player_text,
				Model.getInstance().currentSong.getTitle(), Model.getInstance().currentSong.getArtistName());
		TwitterServer.Account account = signInAndTweet(player, () -> player.twitter(null), text);

		player.twitter(null);
		// Cancelling keeps the stored credentials, so the next tap opens the dialog again.
		tweetDialog(text).findViewById(R.id.btCancel).performClick();
		player.twitter(null);
		// Deleting asks for confirmation; once confirmed, the next tap has to sign in again.
		tweetDialog(text).findViewById(R.id.btBorrar).performClick();
		dialogSaying(R.string.publicar_twitter_borrarcredenciales).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		player.twitter(null);
		assertEquals(PrepareRequestTokenActivity.class.getName(),
				shadowOf(player).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// Across all these taps, only the first tweet was ever posted.
		assertEquals(List.of(text), account.statuses);
	}

	@Test
	public void thePlayingSongIsSharedOnFacebook() {
		FavoritesPlayer player = sharing();
		player.facebook(null);
		AlertDialog feed = waitFor(() -> (AlertDialog) ShadowDialog.getLatestDialog());
		String song = player.getString(R.string.publicar_facebook_player_name_1,
				Model.getInstance().currentSong.getTitle(), Model.getInstance().currentSong.getArtistName());
		// The feed text starts with the song line followed by the generic second part.
		assertTrue(shadowOf(feed).getMessage().toString().startsWith(song
				+ player.getString(R.string.publicar_facebook_player_name_2_generico)));
	}

}
