/*
 * Loads a picture for an address and shows it in a view. A background task fetches the bytes into
 * the cache file for that address unless the file already exists, then decodes that file, and the
 * UI thread sets the bitmap.
 */
package hu.prironix.bolhapiac;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/*
 * Downloads an image in the background into its FileCache file, reused when present,
 * and shows it in the ImageView on the UI thread
 */
public class ImageLoader {

	private FileCache fileCache;

	public ImageLoader(Context context) {
		fileCache = new FileCache(context);
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return getBitmap(url);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// A failed download or an undecodable file leaves the view's current picture
				// unchanged.
				if (bitmap != null) imageView.setImageBitmap(bitmap);
			}
		}.execute();
	}

	private Bitmap getBitmap(String url) {
		File f = fileCache.getFile(url);
		// An existing file is decoded with no network access at all, so the same address is
		// fetched only once.
		if (!f.exists()) {
			try (InputStream in = new URL(url).openStream();
					OutputStream out = new FileOutputStream(f)) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0)
					out.write(buffer, 0, n);
			} catch (IOException e) {
				e.printStackTrace();
				// Removing the partly written file stops the next call from treating it as a
				// finished download.
				f.delete();
				return null;
			}
		}
		return BitmapFactory.decodeFile(f.getPath());
	}
}
