package hu.prironix.bolhapiac;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

/*
 * Reads an address in the background and hands the text on as a local broadcast:
 * action intentKey, the text in the extra resultKey
 */
public class AsyncTaskGET extends AsyncTask<String, Void, String> {

	private Context context;
	private String intentKey;
	private String resultKey;

	public AsyncTaskGET(Context context, String intentKey, String resultKey) {
		this.context = context;
		this.intentKey = intentKey;
		this.resultKey = resultKey;
	}

	@Override
	protected String doInBackground(String... urls) {
		return CommonUtilities.readData(urls[0]);
	}

	@Override
	protected void onPostExecute(String result) {
		Intent intent = new Intent(intentKey);
		intent.putExtra(resultKey, result);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
