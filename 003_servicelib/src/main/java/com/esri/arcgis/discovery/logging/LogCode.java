/*
 * Gives log codes their printed text. An enum constant prints only its name, while params() wraps
 * that name and a copy of the arguments into a Params object whose message appends them.
 */
package com.esri.arcgis.discovery.logging;

import java.util.Arrays;

/**
 * A code of a log record, implemented by the enums of log codes. The text of
 * a code is its constant's name, followed by its parameters when it has any.
 */
public interface LogCode
{
	/** The constant's name (enums give it). */
	String name();

	/** The logged text: the name, then the parameters in brackets when given. */
	default String message()
	{
		return name();
	}

	/** The same code carrying the given parameters. */
	default LogCode params(Object... params)
	{
		return new Params(name(), params);
	}

	/** A code with its parameters. */
	final class Params implements LogCode
	{
		private final String name;
		private final Object[] params;

		Params(String name, Object[] params)
		{
			this.name = name;
			// A null array becomes empty, so message() prints just the name; cloning keeps later
			// changes to the caller's array out of the record.
			this.params = params == null ? new Object[0] : params.clone();
		}

		@Override
		public String name()
		{
			return name;
		}

		@Override
		public String message()
		{
			// For name X with parameters 3 and "a" the text is "X [3, a]", from Arrays.toString.
			return params.length == 0 ? name : name + " " + Arrays.toString(params);
		}

		@Override
		public String toString()
		{
			return message();
		}
	}
}
