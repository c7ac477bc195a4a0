/*
 * Maps string keys to files in the app's internal files directory. Each file is named by the
 * SHA-512 hex digest of the key plus the current profile id, so different profiles get separate
 * files for the same key. Computed names are memoized in a 64-entry LRU cache, and getLocalPath
 * and inCache both go through getFile.
 */
package ru.fensazo.android.db.persistence;

import android.content.Context;
import android.net.Uri;
import android.util.LruCache;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ru.fensazo.android.api.object.FensazoProfileObject;

public enum FsCache {
	INSTANCE;

	/**
	 * Holds up to 64 key-to-file-name entries and evicts the least recently used entry first.
	 */
	public final LruCache fileNameCache = new LruCache(64);

	public final String cacheFileName(String key) {
		try {
			// Create SHA-512 hash
			MessageDigest digest = MessageDigest.getInstance("SHA512");
			digest.update(key.getBytes());
			byte[] messageDigest = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				// Masking with 0xFF makes the byte unsigned, and the loop pads it to two digits,
				// so byte 0x0A gives "0a". The 64-byte digest therefore always becomes 128 hex
				// characters.
				String h = Integer.toHexString(0xFF & aMessageDigest);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			// Appends "_u" and the profile id, or 0 when no profile is loaded, giving for example
			// "<hash>_u42".
			return hexString.toString() + "_u" + (FensazoProfileObject.getInstance() != null ? FensazoProfileObject.getInstance().id : 0L);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	public File getFile(Context context, String key) {
		String fileName = (String) fileNameCache.get(key);
		if (fileName == null) {
			fileName = cacheFileName(key);
			fileNameCache.put(key, fileName);
		}

		File dir = context.getFilesDir();
		return new File(dir, fileName);
	}

	/**
	 * Returns the absolute path of the cache file for the key; the file need not exist yet.
	 */
	public String getLocalPath(Context context, String key) {
		File f = getFile(context, key);
		Uri uri = Uri.fromFile(f);
		return uri.getPath();
	}

	/**
	 * Checks only that the file exists, so an empty or partly written file also counts as cached.
	 */
	public boolean inCache(Context context, String key) {
		return getFile(context, key).exists();
	}

}
