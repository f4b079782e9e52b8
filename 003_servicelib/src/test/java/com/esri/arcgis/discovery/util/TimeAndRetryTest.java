package com.esri.arcgis.discovery.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TimeAndRetryTest {
	@Test
	public void spansSplitIntoSlicesThatCoverThemExactly() {
		TimeSpan day = new TimeSpan(0, 24 * 3600000L + 60000);
		TimeSpan[] slices = day.splitByMinutes(240);
		assertEquals(7, slices.length);
		assertEquals(0, slices[0].startTime());
		for (int i = 1; i < slices.length; i++) {
			assertEquals(slices[i - 1].endTime(), slices[i].startTime());
		}
		assertEquals(day.endTime(), slices[6].endTime());
		assertEquals(60000, slices[6].size());
		assertEquals(1, new TimeSpan(5, 5).splitByMinutes(5).length);

		assertTrue(slices[0].overlaps(day));
		assertFalse(slices[0].overlaps(slices[1]));
		assertFalse(new TimeSpan(0, 10).overlaps(new TimeSpan(10, 20)));
	}

	@Test
	public void retryStopsAtTheFirstSuccessAndFailsWithTheMessageAfterTheLastTry() throws Exception {
		AtomicInteger calls = new AtomicInteger();
		CallableUtil.retryUntil(5, 1, "never", () -> {
			if (calls.incrementAndGet() == 1) {
				throw new IllegalStateException("not yet");
			}
			return calls.get() == 3;
		});
		assertEquals(3, calls.get());
		calls.set(0);
		try {
			CallableUtil.retryUntil(3, 1, "server not started", () -> calls.incrementAndGet() < 0);
			fail("no try succeeded");
		} catch (Exception e) {
			assertEquals("server not started", e.getMessage());
			assertEquals(3, calls.get());
		}
	}
}
