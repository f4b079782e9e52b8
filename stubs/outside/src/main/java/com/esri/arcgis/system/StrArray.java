/* Stand-in for the native engine's string array: a plain list. */
package com.esri.arcgis.system;

import java.util.ArrayList;
import java.util.List;

public class StrArray implements IStringArray {
	private final List<String> values = new ArrayList<String>();

	public void add(String value) {
		values.add(value);
	}
}
