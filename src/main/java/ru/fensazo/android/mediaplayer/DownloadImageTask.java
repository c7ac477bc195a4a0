/*
 * Downloads one image over HTTP on the background thread and decodes it into a Bitmap. It returns
 * null when there is not exactly one non-null argument, when the URL is malformed, when the
 * response code is not 200 or when reading fails. The class is abstract, so callers subclass it to
 * receive the result.
 */
package ru.fensazo.android.mediaplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

	@Override public Bitmap doInBackground(final String... params) {
		if (params.length != 1 || params[0] == null) return null;

		URL aURL;
		try {
			aURL = new URL(params[0]);
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}

		Bitmap bitmap = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) aURL.openConnection();
			if (conn.getResponseCode() == 200) {
				bitmap = BitmapFactory.decodeStream(new BufferedInputStream(conn.getInputStream()));
			}
		}
		catch (IOException e) {
			// download failed, the bitmap stays null
		}
		finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return bitmap;
	}
}
