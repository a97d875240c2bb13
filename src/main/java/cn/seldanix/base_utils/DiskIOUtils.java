package cn.seldanix.base_utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;

/**
 * File and directory helpers of the diff-update module.
 */
public class DiskIOUtils {

	public static boolean createDir(String path) throws IOException {
		File dir = new File(path);
		// mkdirs also creates missing parents. An existing directory is not an error.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("can't create dir " + path);
		}
		return dir.isDirectory();
	}

	public static boolean isFileExist(String path) {
		return new File(path).exists();
	}

	public static void copy(String src, String dest) throws IOException {
		Files.copy(new File(src).toPath(), new File(dest).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Moves src to dest, replacing dest; returns false when that fails. */
	public static boolean renameFile(String src, String dest) {
		try {
			Files.move(new File(src).toPath(), new File(dest).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Deletes a file, or a directory with all it holds. */
	public static void deleteFileOrDir(String path) {
		File file = new File(path);
		// This is null for a plain file or a missing path, which ends the recursion.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFileOrDir(child.getPath());
			}
		}
		// Children go first, since a directory that still holds files can't be deleted.
		file.delete();
	}

	/** Sets the permission bits of mode (e.g. 0755); returns 0 on success. */
	public static int chmod(String path, int mode) throws IOException {
		return chmod(new File(path), mode);
	}

	public static int chmod(File file, int mode) throws IOException {
		if (!file.exists()) {
			return -1;
		}
		// This relies on the enum order: idx 0 tests 0400 (owner read) and idx 8 tests 01 (others
		// execute). Bits above 0777 are ignored.
		PosixFilePermission[] bits = PosixFilePermission.values(); // OWNER_READ .. OTHERS_EXECUTE
		Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
		for (int idx = 0; idx < bits.length; ++idx) {
			// For example, 0755 sets owner read, write and execute, and read and execute for group
			// and others.
			if ((mode & (0400 >> idx)) != 0) {
				perms.add(bits[idx]);
			}
		}
		// This throws UnsupportedOperationException on a file system without POSIX attributes.
		Files.setPosixFilePermissions(file.toPath(), perms);
		return 0;
	}

	public static boolean isFileExecutable(String path) {
		File file = new File(path);
		// Directories give false even when they can be searched.
		return file.isFile() && file.canExecute();
	}
}
