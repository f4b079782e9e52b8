/*
 * Accepts a file name only when it starts with one fixed string and ends with another. Both
 * strings are built in a static block by XORing each char with a key that cycles over five
 * positions.
 */
package com.esri.arcgis.discovery.admin.services;

import java.io.File;
import java.io.FilenameFilter;

class ExtensionFileFilter implements FilenameFilter {

	private static final String [] nameParts;

    final ExtensionManager extensionManager;
	
	ExtensionFileFilter(ExtensionManager extMgr) {
		extensionManager = extMgr;
	}
	
	@Override
	public boolean accept(File dir, String name) {
		// Both tests must pass; the directory argument is not consulted.
		if (name.startsWith(nameParts[0]) && name.endsWith(nameParts[1]))
			return true;
		return false;
	}
	
	// Decodes the obfuscated file name prefix and suffix.
	static {
		String[] encoded = {"", ""};
		nameParts = new String[encoded.length];
		for (int k=0; k<encoded.length; k++) {
			char[] data = encoded[k].toCharArray();
			for (int i=0; i<data.length; i++) {
				char c = data[i];
				// The key depends on the char's index mod 5, so index 6 uses 102.
				switch (i%5) {
				case 0: c ^= 11; break;
				case 1: c ^= 102; break;
				case 2: c ^= 89; break;
				case 3: c ^= 83; break;
				default: c ^= 108; break;
				}
				data[i] = c;
			}
			nameParts[k] = new String(data).intern();
		}
	}
}
