/*
 * Half-open millisecond interval with slicing and overlap tests. Start and end are not checked, so
 * an end before the start gives a negative size.
 */
package com.esri.arcgis.discovery.util;

/** A span of time in milliseconds, from its start (inclusive) to its end (exclusive). */
public class TimeSpan {
	private final long start;
	private final long end;

	public TimeSpan(long start, long end) {
		this.start = start;
		this.end = end;
	}

	public long startTime() {
		return start;
	}

	public long endTime() {
		return end;
	}

	/** The length in milliseconds. */
	public long size() {
		return end - start;
	}

	/** Consecutive slices of the given number of minutes from the start; the last one ends at the end. */
	public TimeSpan[] splitByMinutes(int minutes) {
		if (minutes <= 0) {
			throw new IllegalArgumentException("minutes must be positive: " + minutes);
		}
		long step = minutes * 60000L;
		// Ceiling division: a 150000 ms span cut into 1-minute slices gives 3 slices, the last one
		// 30 s long. An empty span still gets one empty slice.
		int count = (int) Math.max(1, (size() + step - 1) / step);
		TimeSpan[] slices = new TimeSpan[count];
		for (int i = 0; i < count; i++) {
			long s = start + i * step;
			slices[i] = new TimeSpan(s, Math.min(s + step, end));
		}
		return slices;
	}

	public boolean overlaps(TimeSpan other) {
		// The strict comparisons follow the open end, so [0, 10) and [10, 20) do not overlap.
		return start < other.end && other.start < end;
	}

	@Override
	public String toString() {
		return "[" + start + ", " + end + ")";
	}
}
