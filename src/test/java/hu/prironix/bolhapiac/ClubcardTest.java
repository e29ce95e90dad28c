/*
 * Drives the club card screens against the local server. Logging in saves the card number and
 * expiry, opening the card shows its image or reports an expired or unknown card, deleting forgets
 * it, registration creates a user who can then log in, and the transaction screen totals a card's
 * purchases. Each helper launches an activity through AppTestBase and runs the main looper until
 * the background request has visibly finished.
 */
package hu.prironix.bolhapiac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ClubcardTest extends AppTestBase {

	/**
	 * The wait watches the progress bar, not a fixed delay, so the reply is handled before the
	 * caller checks dialogs, preferences or the next started activity.
	 */
	private ClubcardActivity login(String user, String pass) throws Exception {
		final ClubcardActivity login = launch(ClubcardActivity.class, null);
		((TextView) login.findViewById(R.id.editTextUsername)).setText(user);
		((TextView) login.findViewById(R.id.editTexPassword)).setText(pass);
		login.findViewById(R.id.ButtonLogin).performClick();
		waitFor(() -> login.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
		return login;
	}

	/**
	 * Gives null when no dialog has been shown since the last ShadowAlertDialog.reset, which lets
	 * callers wait for a fresh dialog.
	 */
	private static String alertMessage() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert == null ? null : shadowOf(alert).getMessage().toString();
	}

	/** Opens the card screen with a saved card and waits for the card image and the expiry check. */
	private ClubcardActivity openCard() throws Exception {
		final ClubcardActivity card = launch(ClubcardActivity.class, null);
		final ImageView image = (ImageView) card.findViewById(R.id.imageClubCard);
		// Either the image arrives or a dialog appears, because an expired or unknown card is
		// reported instead of shown.
		waitFor(() -> image.getDrawable() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
		return card;
	}

	@Test
	public void loginSavesTheCardAndShowsItsImage() throws Exception {
		// Empty fields must not start the card screen.
		ClubcardActivity empty = login("", "");
		assertNull(shadowOf(empty).getNextStartedActivity());

		login("anna", "wrong");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_error), alertMessage());

		ClubcardActivity login = login("anna", "secret");
		// A successful login starts ClubcardActivity again and stores the card number and its
		// expiry in preferences.
		assertEquals(ClubcardActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("BP0001", settings().getString(CommonUtilities.PREFS_ITEM_CLUBCARD, ""));
		assertEquals(4102444800L, settings().getLong(CommonUtilities.PREFS_ITEM_EXPIRE, 0));

		// Reset so that the dialog from the failed login above is not taken for one shown by the
		// card screen.
		ShadowAlertDialog.reset();
		ClubcardActivity card = openCard();
		assertEquals(View.GONE, card.findViewById(R.id.layoutLogin).getVisibility());
		assertTrue(((ImageView) card.findViewById(R.id.imageClubCard)).getDrawable() != null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void expiredOrUnknownCardIsForgotten() throws Exception {
		login("bela", "alma");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.expire_clubcard), alertMessage());
		assertEquals("", settings().getString(CommonUtilities.PREFS_ITEM_CLUBCARD, ""));

		// a card saved while it was valid: the server now tells its expiry
		settings().edit().putString(CommonUtilities.PREFS_ITEM_CLUBCARD, "BP0002").putLong(CommonUtilities.PREFS_ITEM_EXPIRE, 0).apply();
		ShadowAlertDialog.reset();
		openCard();
		waitFor(() -> alertMessage() != null);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.expire_clubcard), alertMessage());
		assertEquals("", settings().getString(CommonUtilities.PREFS_ITEM_CLUBCARD, "x"));

		login("anna", "secret");
		// Removing the user on the server makes the saved card unknown, which must give the
		// invalid-card message rather than the expiry one.
		server.users.remove("anna");
		ShadowAlertDialog.reset();
		openCard();
		waitFor(() -> alertMessage() != null);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.invalid_clubcard), alertMessage());
		assertEquals("", settings().getString(CommonUtilities.PREFS_ITEM_CLUBCARD, "x"));
	}

	@Test
	public void deleteForgetsTheCardAndItsImage() throws Exception {
		login("anna", "secret");
		ClubcardActivity card = openCard();
		// The card image is cached under the generate address followed by the card number, so the
		// test finds its file through FileCache.
		File cached = new FileCache(card).getFile(CommonUtilities.API_GENERATE_CLUBCARD + "BP0001");
		assertTrue(cached.exists());

		// Tapping the image opens the card menu that holds the delete button.
		card.findViewById(R.id.imageClubCard).performClick();
		assertEquals(View.VISIBLE, card.findViewById(R.id.ccMenu).getVisibility());
		card.findViewById(R.id.ButtonDelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle runs the confirmed deletion on the main looper before the checks.
		idle();
		assertTrue(card.isFinishing());
		assertFalse(cached.exists());
		assertEquals("", settings().getString(CommonUtilities.PREFS_ITEM_CLUBCARD, "x"));
		// A fresh launch shows the login form again, so the card is gone from preferences.
		ClubcardActivity again = launch(ClubcardActivity.class, null);
		assertEquals(View.VISIBLE, again.findViewById(R.id.layoutLogin).getVisibility());
	}

	/**
	 * The password contains a space, and a later check shows it reaches the server unchanged
	 * through form encoding.
	 */
	private RegistrationActivity register(String user, String email) throws Exception {
		RegistrationActivity reg = launch(RegistrationActivity.class, null);
		((TextView) reg.findViewById(R.id.editTextUsername)).setText(user);
		((TextView) reg.findViewById(R.id.editTexPassword)).setText("p w");
		((TextView) reg.findViewById(R.id.editTextEmail)).setText(email);
		// Reset before the click so the wait below ends on this registration's dialog, not an
		// older one.
		ShadowAlertDialog.reset();
		reg.findViewById(R.id.ButtonReg).performClick();
		waitFor(() -> alertMessage() != null);
		return reg;
	}

	@Test
	public void registeredUserCanLogIn() throws Exception {
		register("Kiss Éva", "eva@example");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.email_error), alertMessage());
		// The refused address sends no request, so the server still holds only its two users.
		assertEquals(2, server.users.size());

		RegistrationActivity reg = register("Kiss Éva", "eva@example.hu");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.reg_success), alertMessage());
		// Fields 0 and 4 of the server's user record hold the password and the e-mail.
		assertEquals("p w|eva@example.hu", server.users.get("Kiss Éva")[0] + "|" + server.users.get("Kiss Éva")[4]);
		// Pressing OK dismisses the success dialog, and its dismiss listener finishes the
		// activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(reg.isFinishing());

		login("Kiss Éva", "p w");
		// The new user's login saves a third card number, after the two known cards.
		assertEquals("BP0003", settings().getString(CommonUtilities.PREFS_ITEM_CLUBCARD, ""));

		register("anna", "anna@example.hu");
		// A refused registration shows the server's msg text as it is.
		assertEquals("This user name is taken.", alertMessage());

		// a reply that is not the server's JSON is told, as a failed request is
		LocalBroadcastManager.getInstance(reg).sendBroadcast(new Intent(RegistrationActivity.INTENT_KEY)
				.putExtra(RegistrationActivity.RESULT_KEY, "<html>Bad Gateway</html>"));
		// The last registration screen is still the resumed front activity, so its receiver gets
		// this broadcast.
		idle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("error:"));
	}

	private TransactionActivity transactions(String card) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransactionActivity.class).putExtra("token", card);
		final TransactionActivity screen = launch(TransactionActivity.class, intent);
		// The total text being filled means the transaction reply has been handled.
		waitFor(() -> ((TextView) screen.findViewById(R.id.tvSumma)).getText().length() > 0);
		return screen;
	}

	@Test
	public void transactionsListSumCountAndDiscount() throws Exception {
		TransactionActivity screen = transactions("BP0001");
		// Three rows are listed, though the count below reports only one transaction.
		assertEquals(3, ((android.widget.ListView) screen.findViewById(R.id.listView)).getAdapter().getCount());
		assertEquals("Total: 4000", ((TextView) screen.findViewById(R.id.tvSumma)).getText().toString());
		// a return and the purchase it returns count as none
		assertEquals("1 transactions", ((TextView) screen.findViewById(R.id.tvTransaction)).getText().toString());
		assertEquals("Discount: 10%", ((TextView) screen.findViewById(R.id.tvDiscount)).getText().toString());

		screen = transactions("BP0002");
		assertEquals("0 transactions", ((TextView) screen.findViewById(R.id.tvTransaction)).getText().toString());
		// With no counted transactions the discount line is hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.tvDiscount).getVisibility());
	}
}
