/*
 * Drives device registration and incoming pushes through the app under Robolectric. It checks the
 * server's token list, the saved settings, the item database, notifications and the screens a
 * tapped notification opens. register runs RegistrationIntentService's intent handling by hand,
 * and push calls MyGcmListenerService's onMessageReceived directly. Fetching after registration
 * ends in the background, so tests wait for MainActivity's start progress bar to turn GONE before
 * reading the database.
 */
package hu.prironix.bolhapiac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends AppTestBase {

	private static void register() {
		Robolectric.buildIntentService(RegistrationIntentService.class).create().handleIntent();
	}


	@Test
	public void registrationSendsTokenAndFetchesNewMessagesOnce() throws Exception {
		// One item is stored first, so the count of 3 after registration means two more were
		// fetched, one of them rid 142 stored with type 2.
		store(140, 3, "Already here", 0, "", "", "");
		final MainActivity main = launch(MainActivity.class, null);
		final View progress = main.findViewById(R.id.progressBarStart);

		register();
		String token = settings().getString(CommonUtilities.PREFS_ITEM_TOKEN, "");
		assertTrue(server.tokens.contains(token));
		assertTrue(settings().getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false));
		waitFor(() -> progress.getVisibility() == View.GONE);
		assertEquals(3, db().getItemCount());
		assertEquals(2, db().getWhereItems("rid=142").get(0).getType());

		// Showing the bar again lets waitFor see the second fetch end instead of passing at once;
		// the unchanged count of 3 shows fetched items are not stored twice.
		progress.setVisibility(View.VISIBLE);
		register();
		waitFor(() -> progress.getVisibility() == View.GONE);
		assertEquals(3, db().getItemCount());
	}

	@Test
	public void registrationWithServerDownStoresNothing() throws Exception {
		serverDown();
		MainActivity main = launch(MainActivity.class, null);
		final View progress = main.findViewById(R.id.progressBarStart);
		register();
		// The default of true makes this pass only if false was actually saved.
		assertFalse(settings().getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true));
		waitFor(() -> progress.getVisibility() == View.GONE);
		assertEquals(0, db().getItemCount());
	}

	private static void push(String title, String rid) {
		Bundle data = new Bundle();
		data.putString("title", title);
		data.putString("rid", rid);
		Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived("organisers", data);
	}

	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void pushStoresNotifiesAndOpensTheMessage() {
		store(100, 3, "Older message", 0, "", "", "");
		push("New poll", "142");
		DBItems poll = db().getWhereItems("rid=142").get(0);
		assertEquals(2, poll.getType());

		Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals("New poll", shadowOf(notification).getContentText().toString());
		// Tapping is imitated by launching the inbox with the intent saved in the notification's
		// PendingIntent; the vote screen receives the item's database ID, not its rid.
		InboxActivity inbox = launch(InboxActivity.class,
				shadowOf(notification.contentIntent).getSavedIntent());
		VoteActivity vote = next(inbox, VoteActivity.class);
		assertEquals(String.valueOf(poll.getID()), vote.getIntent().getStringExtra("id"));
		assertEquals(View.VISIBLE, vote.findViewById(R.id.buttonSendVote).getVisibility());

		// deleted from the inbox before the notification is tapped: the inbox stays open
		db().deleteItem(poll);
		inbox = launch(InboxActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
		assertNull(shadowOf(inbox).getNextStartedActivity());
	}

	@Test
	public void pushOfStoredOrBadRidDoesNothing() {
		// Rid 142 is already stored and x1 is not a number, so neither push adds an item or posts
		// a notification.
		store(142, 2, "Poll", 0, "", "", "");
		push("Again", "142");
		push("Bad", "x1");
		assertEquals(1, db().getItemCount());
		assertEquals(0, shadowOf(notifications()).size());
	}
}
