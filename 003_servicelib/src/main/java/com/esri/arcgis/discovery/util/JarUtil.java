/*
 * Keeps one process-wide class loader that grows with each added jar, so classes from every jar
 * loaded so far resolve through the same loader.
 */
package com.esri.arcgis.discovery.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads jars at run time: they are added to one class loader (child of the one that loaded this class), which becomes
 * the context class loader of the calling thread.
 */
public class JarUtil {
	private static class JarClassLoader extends URLClassLoader {
		JarClassLoader(ClassLoader parent) {
			super(new URL[0], parent);
		}

		@Override
		protected void addURL(URL url) {
			super.addURL(url);
		}
	}

	private static final JarClassLoader loader = new JarClassLoader(JarUtil.class.getClassLoader());

	public static void loadJar(String path) throws MalformedURLException {
		File jar = new File(path);
		if (!jar.isFile()) {
			throw new IllegalArgumentException("no jar file: " + path);
		}
		loader.addURL(jar.toURI().toURL());
		// Set on every call, and only for the calling thread; other threads keep their own context
		// loader.
		Thread.currentThread().setContextClassLoader(loader);
	}
}
