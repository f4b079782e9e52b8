/*
 * Stores config documents as UTF-8 files under a root folder. forRoot gives one shared instance
 * per canonical root. Cached reads are checked against each file's modification time and length,
 * and write and delete drop the affected cache entries so the next read goes back to disk. A write
 * goes to a temporary file in the target folder and is then renamed into place. Locks are marker
 * files under the locks folder, created atomically, polled until a deadline and tracked per
 * instance.
 */
package com.esri.arcgis.discovery.persistence.impl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the documents of a config store as files under one root folder on the local file system. Paths are
 * relative to the root, with '/' between their parts. Each write replaces the whole file at once, so readers never
 * see half a document. Named locks are files under the root, so they hold across the processes and machines that
 * share the folder.
 */
public class FSConfigPersistence {

	private static final String LOCK_DIR = "locks";
	private static final long LOCK_POLL_MILLIS = 50L;
	/**
	 * Keyed by canonical path, so different spellings of one folder (relative, or with "..") share
	 * a single instance and its cache.
	 */
	private static final Map<String, FSConfigPersistence> instances = new ConcurrentHashMap<String, FSConfigPersistence>();

	private final File root;
	private final Map<String, CachedDocument> cache = new ConcurrentHashMap<String, CachedDocument>();
	private final Set<String> heldLocks = ConcurrentHashMap.newKeySet();

	public FSConfigPersistence(String rootDir) {
		this.root = new File(rootDir);
	}

	/**
	 * @return the one instance for a root folder, so that its cache serves every store connected to that folder
	 */
	public static FSConfigPersistence forRoot(String rootDir) throws IOException {
		String key = new File(rootDir).getCanonicalPath();
		FSConfigPersistence persistence = instances.get(key);
		// putIfAbsent followed by a second get settles a race. If two threads both miss, each
		// builds an instance, but both return the one whose put won.
		if (persistence == null) {
			instances.putIfAbsent(key, new FSConfigPersistence(key));
			persistence = instances.get(key);
		}
		return persistence;
	}

	public String getRootDir() {
		return root.getPath();
	}

	public File toFile(String path) {
		// The path is taken as relative to the root, and '/' becomes the platform separator; on
		// Windows "services/a.json" maps to root\services\a.json.
		return new File(root, path.replace('/', File.separatorChar));
	}

	public boolean exists(String path) {
		return toFile(path).exists();
	}

	/**
	 * @return the content of the document, or null if there is none
	 */
	public String read(String path, boolean useCache) throws IOException {
		File file = toFile(path);
		// A missing file or a folder reads as null, and any stale cache entry for that path is
		// dropped too.
		if (!file.isFile()) {
			cache.remove(path);
			return null;
		}
		// Uncached reads neither use nor refresh the cache.
		if (!useCache) {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		}
		long modified = file.lastModified();
		long length = file.length();
		CachedDocument cached = cache.get(path);
		// The cached copy is reused only while both the modification time and the length still
		// match the file.
		if (cached != null && cached.modified == modified && cached.length == length) {
			return cached.content;
		}
		String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		cache.put(path, new CachedDocument(modified, length, content));
		return content;
	}

	public void write(String path, String content) throws IOException {
		File file = toFile(path);
		File dir = file.getParentFile();
		Files.createDirectories(dir.toPath());
		// The temporary file is made in the target's own folder so that the rename stays on one
		// file system, which the atomic move needs.
		File temp = File.createTempFile(file.getName(), ".tmp", dir);
		try {
			Files.write(temp.toPath(), content.getBytes(StandardCharsets.UTF_8));
			try {
				Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException e) {
				Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} finally {
			// After a successful move the temp file no longer exists and this does nothing; it
			// only cleans up when writing or moving failed.
			temp.delete();
		}
		// The entry is dropped after the write so that the next cached read reloads the file
		// instead of trusting an old snapshot.
		cache.remove(path);
	}

	public void mkdirs(String path) throws IOException {
		Files.createDirectories(toFile(path).toPath());
	}

	/**
	 * Deletes a document, or a folder with all it holds.
	 * @return true if something was deleted
	 */
	public boolean delete(String path) {
		File file = toFile(path);
		if (!file.exists()) {
			return false;
		}
		deleteTree(file);
		for (String key : cache.keySet()) {
			// This matches the path and everything under it. The added '/' keeps "a/b" from also
			// clearing "a/bc".
			if (key.equals(path) || key.startsWith(path + "/")) {
				cache.remove(key);
			}
		}
		// Returns false when something in the tree could not be removed.
		return !file.exists();
	}

	private static void deleteTree(File file) {
		// Children are deleted first because File.delete refuses to remove a folder that is not
		// empty.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}

	/**
	 * @return the sorted names of the documents in a folder that end with the suffix
	 */
	public String[] listDocuments(String dir, String suffix) {
		return list(dir, suffix, false);
	}

	/**
	 * @return the sorted names of the sub-folders of a folder
	 */
	public String[] listFolders(String dir) {
		return list(dir, "", true);
	}

	private String[] list(String dir, String suffix, boolean folders) {
		File[] files = toFile(dir).listFiles();
		// Null means the folder is missing or cannot be listed, and that is reported as an empty
		// list.
		if (files == null) {
			return new String[0];
		}
		List<String> names = new ArrayList<String>();
		for (File file : files) {
			// When listing folders, the empty suffix matches every sub-folder.
			if (file.isDirectory() == folders && file.getName().endsWith(suffix)) {
				names.add(file.getName());
			}
		}
		String[] result = names.toArray(new String[0]);
		Arrays.sort(result);
		return result;
	}

	/**
	 * Takes the named lock, waiting up to the given time.
	 * @return false if the lock stayed taken for the whole time
	 */
	public boolean lock(String name, long timeoutMillis) throws IOException, InterruptedException {
		mkdirs(LOCK_DIR);
		File lockFile = toFile(LOCK_DIR + "/" + name + ".lock");
		// A negative timeout counts as zero, which still makes one attempt.
		long deadline = System.currentTimeMillis() + Math.max(0L, timeoutMillis);
		// createNewFile checks and creates in one step, so of several callers at most one wins.
		// With a timeout of 120 ms, attempts come at about 0, 50, 100 and 150 ms; the fourth
		// failure returns false because 150 >= 120.
		while (!lockFile.createNewFile()) {
			if (System.currentTimeMillis() >= deadline) {
				return false;
			}
			Thread.sleep(LOCK_POLL_MILLIS);
		}
		heldLocks.add(name);
		return true;
	}

	/**
	 * Releases the named lock; does nothing if this process does not hold it.
	 */
	public void unlock(String name) {
		// Only names taken through this instance are released, so unlock never deletes a lock file
		// that another holder created.
		if (heldLocks.remove(name)) {
			toFile(LOCK_DIR + "/" + name + ".lock").delete();
		}
	}

	public void clearCache() {
		cache.clear();
	}

	/**
	 * Snapshot of a document together with the modification time and length it was read at.
	 */
	private static final class CachedDocument {
		final long modified;
		final long length;
		final String content;

		CachedDocument(long modified, long length, String content) {
			this.modified = modified;
			this.length = length;
			this.content = content;
		}
	}
}
