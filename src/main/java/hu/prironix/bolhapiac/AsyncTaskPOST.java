package hu.prironix.bolhapiac;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 * Posts the builder's query as a form body in the background and hands the reply on
 * as AsyncTaskGET does; when the request fails, the text is "error:" and the reason
 */
public class AsyncTaskPOST extends AsyncTaskGET {

	private Uri.Builder params;

	public AsyncTaskPOST(Context context, String intentKey, String resultKey, Uri.Builder params) {
		super(context, intentKey, resultKey);
		this.params = params;
	}

	@Override
	protected String doInBackground(String... urls) {
		String str = "";
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(urls[0]).openConnection();
			conn.setRequestMethod("POST");
			// getOutputStream refuses to give a body stream unless output was enabled first.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = conn.getOutputStream()) {
				// appendQueryParameter percent-encodes names and values, so the encoded query is
				// already a valid form body, for example "pass=p%20w".
				out.write(params.build().getEncodedQuery().getBytes("UTF-8"));
			}

			// readLine strips the line breaks, so a reply of several lines is handed on joined
			// with no separator.
			try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
				String inputLine;
				while ((inputLine = in.readLine()) != null)
					str += inputLine;
			}
		} catch (IOException e) {
			// Receivers tell a failed request from a reply only by this "error:" prefix.
			return "error:" + e;
		} finally {
			if (conn != null) conn.disconnect();
		}
		return str;
	}
}
