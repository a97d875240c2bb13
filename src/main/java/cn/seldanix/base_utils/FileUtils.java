package cn.seldanix.base_utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * File content helpers of the diff-update module.
 */
public class FileUtils {

	/** e.g. 1536 gives "1.5 KB". */
	public static String readableFileSize(long size) {
		if (size <= 0) {
			return "0 B";
		}
		final String[] units = { "B", "KB", "MB", "GB", "TB" };
		// group is the power of 1024 the size reaches, capped at TB. For 1536, log base 1024 is
		// about 1.06, so group is 1 and 1536 / 1024 gives 1.5.
		int group = Math.min((int) (Math.log10(size) / Math.log10(1024)), units.length - 1);
		// Locale.US keeps the dot as the decimal separator on every device.
		return String.format(Locale.US, "%.1f %s", size / Math.pow(1024, group), units[group]);
	}

	/** Copies the asset named asset into the file dest, replacing it. */
	public static void extractFromAssets(Context context, String asset, String dest) throws IOException {
		InputStream is = context.getAssets().open(asset);
		try {
			// The parent directory of dest must already exist.
			Files.copy(is, new File(dest).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			is.close();
		}
	}

	/** True when the file's md5 equals md5 (hex, case and surrounding blanks ignored). */
	public static boolean checkMD5Sum(String path, String md5) throws IOException, NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		byte[] buffer = new byte[8192];
		InputStream is = new FileInputStream(path);
		try {
			int read;
			while ((read = is.read(buffer)) > 0) {
				digest.update(buffer, 0, read);
			}
		} finally {
			is.close();
		}
		// BigInteger drops leading zero bytes. %032x pads back to the 32 hex digits of an MD5.
		String actual = String.format("%032x", new BigInteger(1, digest.digest()));
		return actual.equalsIgnoreCase(md5.trim());
	}
}
