/* Stand-in for the native engine's string array: it keeps nothing (nothing here reads it back). */
package com.esri.arcgis.system;

public class StrArray implements IStringArray {
	public void add(String value) {
	}
}
