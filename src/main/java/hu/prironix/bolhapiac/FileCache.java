package hu.prironix.bolhapiac;

import android.content.Context;

import java.io.File;

/*
 * Files for downloaded images, one for each address, in the app's cache folder
 */
public class FileCache {

	private File cacheDir;

	public FileCache(Context context) {
		cacheDir = context.getCacheDir();
		if (!cacheDir.exists()) cacheDir.mkdirs();
	}

	public File getFile(String url) {
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}
}
