/*
 * Makes a new long date-time formatter on each call, so each call follows the default locale of
 * that moment and no formatter is shared between threads.
 */
package com.esri.arcgis.discovery.admin.services.util;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers for writing service information out for people to read.
 */
public class ExportUtil {

	/**
	 * @return the date and time in the long form of the default locale
	 */
	public static String getlocalizedDate(Date date) {
		return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, Locale.getDefault()).format(date);
	}
}
