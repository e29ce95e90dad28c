/*
 * Covers the message screens against the local server: inbox and outbox lists, opening a message
 * by its type, deleting, answering a plain message, a meeting and a poll, and sharing. Messages go
 * straight into the database through AppTestBase.store and are opened with the same extras
 * StreamActivity sends. Each answer is checked twice, in the server's recorded answers and as a
 * new row whose type is the received type plus 10.
 */
package hu.prironix.bolhapiac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MessagesTest extends AppTestBase {

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void tellToken() {
		// Answers are sent with this saved token, and each answer the server records begins with
		// it.
		CommonUtilities.writeData(RuntimeEnvironment.getApplication(), CommonUtilities.PREFS_ITEM_TOKEN, "tok1");
	}

	/**
	 * Sets the same extras as StreamActivity, ids as strings, so screens open just as they do from
	 * the lists.
	 */
	private <T extends Activity> T open(Class<T> screen, DBItems item) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
				.putExtra("message", item.getMessage()).putExtra("rid", String.valueOf(item.getRID()))
				.putExtra("id", String.valueOf(item.getID())).putExtra("pid", String.valueOf(item.getParent()))
				.putExtra("img", item.getImg()).putExtra("fb", item.getFacebook()).putExtra("btn", item.getButton());
		return launch(screen, intent);
	}

	private static DBItems stored(int rid, int type) {
		// Takes a raw where clause and fails with an index error when no row matches.
		return db().getWhereItems("rid=" + rid + " and type=" + type).get(0);
	}

	@Test
	public void inboxListsReceivedNewestFirstOpensByTypeAndDeletes() {
		// stored later than the meeting, though sent earlier: the lists go by arrival
		store(141, 1, "Meeting on Friday", 0, "", "", "");
		store(140, 3, "Fair on Saturday", 0, "", "", "");
		store(142, 2, "Which day?<br />Sat<br />Sun", 0, "", "", "");
		// Type 11 is a sent meeting answer, so the inbox leaves it out and lists three rows.
		store(141, 11, "I will be there", 2, "", "", "");
		InboxActivity inbox = launch(InboxActivity.class, null);
		ListView list = (ListView) inbox.findViewById(R.id.listViewInbox);
		assertEquals(3, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		// The first row is the poll, stored last, and its title is the poll label.
		assertEquals(inbox.getString(R.string.list_mode2), ((TextView) first.findViewById(R.id.rowTitle)).getText().toString());
		assertTrue(((TextView) first.findViewById(R.id.rowTime)).getText().toString().matches("2025\\.12\\.0\\d \\d\\d:\\d\\d"));

		// Newest first: the poll, then the plain type 3 message, then the meeting.
		Class<?>[] screens = { VoteActivity.class, MessageActivity.class, MeetActivity.class };
		for (int i = 0; i < screens.length; i++) {
			shadowOf(list).performItemClick(i);
			assertEquals(screens[i].getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
		}

		// the long press is taken, so the tap does not open the message behind the dialog
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, first, 0, 0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(0, db().getWhereItems("rid=142").size());
		// After the poll is deleted, the plain message moves up to position 0.
		shadowOf(list).performItemClick(0);
		assertEquals(MessageActivity.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void emptyInboxAndOutboxSaySo() {
		store(140, 3, "Only received", 0, "", "", "");
		// With only a received message stored, the outbox has nothing to list and shows the empty
		// toast.
		launch(OutboxActivity.class, null);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.list_empty), ShadowToast.getTextOfLatestToast());
		db().deleteItem(stored(140, 3));
		// Reset so the inbox's toast is not confused with the one from the outbox.
		ShadowToast.reset();
		launch(InboxActivity.class, null);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.list_empty), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void messageShowsImageAndAnswerIsSentStoredAndInOutbox() throws Exception {
		tellToken();
		store(140, 3, "Fair on Saturday", 0, "market", "", "");
		DBItems received = stored(140, 3);
		final MessageActivity message = open(MessageActivity.class, received);
		final ImageView image = (ImageView) message.findViewById(R.id.imageViewMessage);
		// The message's img value is fetched from the server and shown through ImageLoader.
		waitFor(() -> image.getDrawable() != null);

		((TextView) message.findViewById(R.id.editTextMessage)).setText("Can I bring a table?");
		message.findViewById(R.id.ButtonSend).performClick();
		// Type 13 is the answer to a type 3 message; once that row exists, the reply has been
		// stored.
		waitFor(() -> db().getWhereItems("type=13").size() == 1);
		DBItems answer = stored(140, 13);
		assertEquals("Can I bring a table?", answer.getMessage());
		// The answer's parent is the database id of the received row, which links the two for the
		// outbox.
		assertEquals(received.getID(), answer.getParent());
		// The server records the token, the message's remote id and the answer text.
		assertEquals("tok1|140|Can I bring a table?", String.join("|", server.answers.get(0)));

		OutboxActivity outbox = launch(OutboxActivity.class, null);
		ListView list = (ListView) outbox.findViewById(R.id.listViewOutbox);
		assertEquals(1, list.getAdapter().getCount());
		// The outbox also consumes the long press.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
		shadowOf(list).performItemClick(0);
		// Tapping a sent answer opens the original received message, read-only with its send
		// button hidden.
		MessageActivity original = next(outbox, MessageActivity.class);
		assertEquals("Fair on Saturday", text(original, R.id.textMessage));
		assertEquals(View.GONE, original.findViewById(R.id.ButtonSend).getVisibility());
	}

	@Test
	public void emptyAnswerSendsNothingAndServerDownStoresNothing() throws Exception {
		store(140, 3, "Fair on Saturday", 0, "", "", "");
		MessageActivity message = open(MessageActivity.class, stored(140, 3));
		message.findViewById(R.id.ButtonSend).performClick();
		// A fixed sleep, because no visible result is expected that could be waited for.
		Thread.sleep(200);
		idle();
		assertTrue(server.answers.isEmpty());
		assertNull(ShadowToast.getTextOfLatestToast());

		serverDown();
		((TextView) message.findViewById(R.id.editTextMessage)).setText("Hello");
		message.findViewById(R.id.ButtonSend).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("error:"));
		// Only the received row remains: a failed send stores nothing.
		assertEquals(1, db().getItemCount());
	}

	@Test
	public void shareWithoutFacebookAppOpensTheSharer() {
		store(140, 3, "Fair", 0, "", "https://bolhapiac.example/news/140", "");
		MessageActivity message = open(MessageActivity.class, stored(140, 3));
		View share = message.findViewById(R.id.ButtonFacebook);
		assertEquals(View.VISIBLE, share.getVisibility());
		share.performClick();
		Intent intent = shadowOf(message).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The message's address is put into the web sharer link without encoding.
		assertEquals("https://m.facebook.com/sharer.php?u=https://bolhapiac.example/news/140", intent.getDataString());
	}

	@Test
	public void meetingAnswerIsSentAndShownAsSent() throws Exception {
		tellToken();
		store(141, 1, "Meeting on Friday", 0, "", "", "I will be there");
		DBItems meeting = stored(141, 1);
		// The meeting button needs no typed text: the btn value becomes the stored answer.
		open(MeetActivity.class, meeting).findViewById(R.id.ButtonMeet).performClick();
		waitFor(() -> db().getWhereItems("type=11").size() == 1);
		assertEquals("I will be there", stored(141, 11).getMessage());
		// The server gets an empty answer text for a meeting, while the stored row keeps the
		// button text.
		assertEquals("tok1|141|", String.join("|", server.answers.get(0)));

		MeetActivity again = open(MeetActivity.class, meeting);
		// Once a type 11 row exists for this meeting, the button is hidden and the text says the
		// answer was sent.
		assertEquals(View.GONE, again.findViewById(R.id.ButtonMeet).getVisibility());
		assertTrue(text(again, R.id.textMeet).contains(again.getString(R.string.button_meet_sended)));
	}

	@Test
	public void pollSendsTheChosenIndexOnlyAndShowsVoted() throws Exception {
		tellToken();
		store(142, 2, "Which day?<br />Sat<br />Sun", 0, "", "", "");
		DBItems poll = stored(142, 2);
		VoteActivity vote = open(VoteActivity.class, poll);
		// Pressing send with no option chosen sends nothing.
		vote.findViewById(R.id.buttonSendVote).performClick();
		idle();
		assertTrue(server.answers.isEmpty());

		// a vote that did not get through can be sent again
		serverDown();
		// Option 1 is the second answer line of the poll.
		shadowOf((ListView) vote.findViewById(R.id.listViewPoll)).performItemClick(1);
		vote.findViewById(R.id.buttonSendVote).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// After a failed send the info text stays hidden, so the vote can be sent again.
		assertEquals(View.GONE, vote.findViewById(R.id.pollInfo).getVisibility());
		// startServer starts a new server on a new port, with an empty list of answers.
		startServer();
		vote.findViewById(R.id.buttonSendVote).performClick();
		waitFor(() -> db().getWhereItems("type=12").size() == 1);
		// The stored vote keeps the question and only the chosen line.
		assertEquals("Which day?<br />Sun", stored(142, 12).getMessage());
		// Only the chosen index goes to the server, not the option's text.
		assertEquals("tok1|142|1", String.join("|", server.answers.get(0)));

		VoteActivity again = open(VoteActivity.class, poll);
		assertEquals(again.getString(R.string.poll_info_sended), text(again, R.id.pollInfo));
		// A poll with a stored vote hides its send button and says the vote was sent.
		assertEquals(View.GONE, again.findViewById(R.id.buttonSendVote).getVisibility());
	}
}
