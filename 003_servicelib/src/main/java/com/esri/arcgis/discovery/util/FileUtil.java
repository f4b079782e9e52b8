/*
 * File and stream helpers over java.nio: whole-file reads in UTF-8, writes that create parent
 * folders, recursive folder deletion and path comparison. Most methods pass I/O failures on as
 * IOException. The delete methods instead swallow failures and report at most a boolean.
 */
package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {
	public static InputStream getFileResourceAsStream(Class<?> clazz, String name) {
		return clazz.getResourceAsStream(name);
	}

	public static String readFileAsString(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	/** The non-blank lines of the file, trimmed. */
	public static String[] readFileAsStringArray(String path) throws IOException {
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty()) {
				lines.add(line.trim());
			}
		}
		return lines.toArray(new String[lines.size()]);
	}

	/** Writes the text to the file, replacing its content when <code>overwrite</code> is set, else appending. */
	public static void writeStringToFile(String path, String content, boolean overwrite) throws IOException {
		File file = new File(path);
		// A bare file name has no parent folder. Otherwise missing folders are made first so that
		// the write can create the file.
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		// CREATE makes a missing file. TRUNCATE_EXISTING empties an existing file before writing,
		// while APPEND adds at its end.
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
				overwrite ? StandardOpenOption.TRUNCATE_EXISTING : StandardOpenOption.APPEND, StandardOpenOption.WRITE);
	}

	public static File createTempDirectory(String prefix) throws IOException {
		return Files.createTempDirectory(prefix).toFile();
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		// Reads until the input ends. Neither stream is closed here; the caller keeps ownership of
		// both.
		in.transferTo(out);
		out.flush();
	}

	public static void createDirIfNotExist(String path) throws IOException {
		File dir = new File(path);
		// An existing folder passes. A path taken by a plain file fails both checks and is
		// reported as not creatable.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create " + path);
		}
	}

	/** Deletes the folder and all it holds; true when it is gone. */
	public static boolean deleteDir(String path) {
		File dir = new File(path);
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				// Symbolic links to folders are deleted as links and not followed, so content
				// outside the tree is kept.
				if (child.isDirectory() && !Files.isSymbolicLink(child.toPath())) {
					deleteDir(child.getPath());
				} else {
					child.delete();
				}
			}
		}
		// Counts as success when the folder is already gone, so a path that never existed gives
		// true.
		return dir.delete() || !dir.exists();
	}

	public static void deleteFiles(String[] paths) {
		for (String path : paths) {
			new File(path).delete();
		}
	}

	public static boolean isSameDirectory(String dir1, String dir2) throws IOException {
		return new File(dir1).getCanonicalFile().equals(new File(dir2).getCanonicalFile());
	}
}
