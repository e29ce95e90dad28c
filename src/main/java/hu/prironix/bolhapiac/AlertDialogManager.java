package hu.prironix.bolhapiac;

import android.app.AlertDialog;
import android.content.Context;

/*
 * Shows an alert with a title, a message, the success or failure icon and an OK button
 */
public class AlertDialogManager {

	public AlertDialog showAlertDialog(Context context, String title, String message, Boolean status) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		if(status != null)
			builder.setIcon((status) ? R.drawable.success : R.drawable.failure);
		builder.setPositiveButton(context.getString(R.string.BTN_DIALOG_OK), null);
		AlertDialog alert = builder.create();
		alert.show();
		return alert;
	}
}
