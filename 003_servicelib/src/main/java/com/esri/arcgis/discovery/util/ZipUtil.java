/*
 * Extracts every entry of a zip archive under one target folder, creating folders as needed and
 * overwriting files that already exist.
 */
package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil {
	/** Unpacks the archive into the folder; an entry that would land outside the folder is refused. */
	public static void unzip(String zipFile, String destDir) throws IOException {
		// The canonical form resolves ".." and links, so it can be compared with each entry's
		// canonical target.
		File dest = new File(destDir).getCanonicalFile();
		try (ZipFile zip = new ZipFile(zipFile)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(dest, entry.getName()).getCanonicalFile();
				// Path.startsWith compares whole name elements, so "/out2/x" is not taken as
				// inside "/out".
				if (!target.toPath().startsWith(dest.toPath())) {
					throw new IOException("entry outside the target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// An entry may come without entries for its folders, so the parents are made here.
				target.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
					FileUtil.copy(in, out);
				}
			}
		}
	}
}
