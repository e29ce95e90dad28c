package hu.prironix.bolhapiac;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as Android would, against the news server stand-in with its sample data, and
 * prints what the screens show: mvn -q test -Dtest=StartApp (the README's start).
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		MainActivity main = launch(MainActivity.class, null);
		// Android runs the service that MainActivity started; Robolectric leaves that to us
		Robolectric.buildIntentService(RegistrationIntentService.class).create().handleIntent();
		final View progress = main.findViewById(R.id.progressBarStart);
		// Printing before the start progress bar is gone would catch the screen while it is still
		// loading.
		waitFor(() -> progress.getVisibility() == View.GONE);
		show(main);

		main.findViewById(R.id.WelcomeLayout).performClick();
		InboxActivity inbox = next(main, InboxActivity.class);
		show(inbox);
	}

	private static void show(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
	}

	private static void print(View view) {
		// A hidden or gone view is skipped together with its children, so only what a user could
		// see is printed.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) System.out.println("  " + ((TextView) view).getText());
		// A ListView's rows are built from its adapter, one getView call each, because they need
		// not be attached as children.
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				print(list.getAdapter().getView(i, null, list));
		} else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
