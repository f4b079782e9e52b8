/*
 * Reports the machine's size: physical memory in a chosen unit and the number of processors the
 * JVM may use.
 */
package com.esri.arcgis.discovery.util;

import java.lang.management.ManagementFactory;

/** Resources of this machine. */
public class ResourceUtilizationUtil {
	public enum STORAGE_UNIT {
		/**
		 * One gigabyte here is 1073741824 bytes, so 16 GB plus a small remainder reads as 16.
		 */
		GIGABYTE(1024L * 1024 * 1024);

		final long bytes;

		STORAGE_UNIT(long bytes) {
			this.bytes = bytes;
		}
	}

	/** The physical memory of the machine in the unit (rounded down). */
	public static long getTotalMemory(STORAGE_UNIT unit) {
		com.sun.management.OperatingSystemMXBean os =
				(com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		return os.getTotalMemorySize() / unit.bytes;
	}

	public static int getNumberOfCores() {
		return Runtime.getRuntime().availableProcessors();
	}
}
