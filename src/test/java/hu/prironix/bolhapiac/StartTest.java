/*
 * Checks what the app shows on start and from its menu under Robolectric. It covers the welcome
 * screen leading to the inbox, the alert when no network is up, each menu entry's screen, and the
 * stream that lists received and sent items together. Items are put in the database directly, and
 * each test reads the resulting views, started activities, dialogs and toasts.
 */
package hu.prironix.bolhapiac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestBase {

	@Test
	public void startShowsWelcomeCreatesTableRegistersAndOpensInbox() {
		MainActivity main = launch(MainActivity.class, null);
		assertEquals(0, db().getItemCount());
		// Robolectric only records the started service, so this checks that MainActivity asked for
		// registration without the service running.
		assertEquals(RegistrationIntentService.class.getName(),
				shadowOf(main).getNextStartedService().getComponent().getClassName());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		main.findViewById(R.id.WelcomeLayout).performClick();
		next(main, InboxActivity.class);
	}

	@Test
	public void startWithoutNetworkAlerts() {
		Context app = RuntimeEnvironment.getApplication();
		// A null active network makes the app see no connection at start.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		launch(MainActivity.class, null);

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.alert_network), shadowOf(alert).getTitle());
		assertEquals(app.getString(R.string.alert_network_up), shadowOf(alert).getMessage());
	}

	@Test
	public void menuEntriesOpenTheirScreens() {
		MenuActivity menu = launch(MenuActivity.class, null);
		ListView list = (ListView) menu.findViewById(R.id.listViewMenu);
		// The order must match the menu adapter's rows, since row i is clicked and screens[i] is
		// expected.
		Class<?>[] screens = { MessageActivity.class, StreamActivity.class, InboxActivity.class,
				OutboxActivity.class, ClubcardActivity.class, InfoActivity.class };
		assertEquals(screens.length, list.getAdapter().getCount());
		for (int i = 0; i < screens.length; i++) {
			shadowOf(list).performItemClick(i);
			// asSubclass turns the Class<?> into the Activity type that next expects.
			android.app.Activity screen = next(menu, screens[i].asSubclass(android.app.Activity.class));
			if (i == 0) {
				assertEquals(menu.getString(R.string.message_admin), ((TextView) screen.findViewById(R.id.textMessage)).getText().toString());
				// The first entry opens a message screen prefilled with the admin message and rid
				// 144.
				assertEquals("144", screen.getIntent().getStringExtra("rid"));
			}
		}
	}

	@Test
	public void streamListsReceivedAndSentTogether() {
		store(140, 3, "Fair on Saturday", 0, "", "", "");
		store(140, 13, "See you there", 1, "", "", "");
		StreamActivity stream = launch(StreamActivity.class, null);
		ListView list = (ListView) stream.findViewById(R.id.listViewStream);
		assertEquals(2, list.getAdapter().getCount());
		View sent = list.getAdapter().getView(1, null, list);
		assertEquals("See you there", ((TextView) sent.findViewById(R.id.rowText)).getText().toString());
		// The long-click listener must report the click as handled for the reply row.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, sent, 1, 0));

		// Clicking the reply at row 1 opens the message sharing its rid 140, read-only since the
		// input box is hidden.
		shadowOf(list).performItemClick(1);
		MessageActivity original = next(stream, MessageActivity.class);
		assertEquals("Fair on Saturday", ((TextView) original.findViewById(R.id.textMessage)).getText().toString());
		assertEquals(View.GONE, original.findViewById(R.id.editTextMessage).getVisibility());
	}

	@Test
	public void emptyStreamSaysSo() {
		StreamActivity stream = launch(StreamActivity.class, null);
		assertEquals(stream.getString(R.string.list_empty), ShadowToast.getTextOfLatestToast());
	}
}
