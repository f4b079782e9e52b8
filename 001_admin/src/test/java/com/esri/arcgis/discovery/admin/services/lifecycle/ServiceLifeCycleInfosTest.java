/*
 * Builds a history from events of several kinds, with one kind given twice and one null. It then
 * checks lookup by kind, the derived timestamps, and the JSON round trips of one event and of the
 * whole history.
 */
package com.esri.arcgis.discovery.admin.services.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.esri.arcgis.discovery.admin.services.util.ExportUtil;

import java.util.Date;

import org.junit.Test;

/**
 * A service's life cycle history: one event of each kind, the latest kept. The JSON keys of an event are
 * blanked (the class loads since its decoder tests for an empty key), so an event's JSON keeps only its kind
 * under "", and the history's JSON only its last change.
 */
public class ServiceLifeCycleInfosTest {

	/**
	 * Builds an event of the given kind, user and time in milliseconds.
	 */
	private static ServiceLifeCycleInfo info(ServiceLifeCycleType type, String user, long time) {
		ServiceLifeCycleInfo info = new ServiceLifeCycleInfo();
		info.setServiceLifeCycleType(type);
		info.setUser(user);
		info.setTimestamp(time);
		return info;
	}

	@Test
	public void historyKeepsTheLatestEventOfEachKind() {
		ServiceLifeCycleInfos infos = new ServiceLifeCycleInfos();
		infos.add(info(ServiceLifeCycleType.CREATED, "ann", 1000L));
		infos.add(info(ServiceLifeCycleType.EDITED, "bob", 3000L));
		infos.add(info(ServiceLifeCycleType.UNKNOWN, "sys", 9000L));
		infos.add(info(ServiceLifeCycleType.CREATED, "cid", 2000L));
		infos.add(null);

		// The second CREATED event replaces the first and the null add is ignored, which leaves
		// three events.
		assertEquals(3, infos.getInfos().size());
		assertEquals("cid", infos.getInfo(ServiceLifeCycleType.CREATED).getUser());
		assertNull(infos.getInfo(ServiceLifeCycleType.RENAMED));
		// The last change is the largest time of any kind, 9000 from UNKNOWN, while the last edit
		// comes only from the EDITED event, 3000.
		assertEquals(9000L, infos.getLastModifiedTimeStamp());
		assertEquals(3000L, infos.getLastEditedTimeStamp());
		// The date is the localized form of the same 9000 ms.
		assertEquals(ExportUtil.getlocalizedDate(new Date(9000L)), infos.getLastModifiedDate());

		ServiceLifeCycleInfo created = infos.getInfo(ServiceLifeCycleType.CREATED);
		assertEquals("{\"\":\"created\"}", created.toJSON().toString());
		ServiceLifeCycleInfo back = ServiceLifeCycleInfo.fromJSONString(created.toJSON().toString());
		assertSame(ServiceLifeCycleType.CREATED, back.getServiceLifeCycleType());
		// The JSON has only one key, so reading it back puts the kind's text "created" into the
		// user as well, and the missing time reads as 0.
		assertEquals("created", back.getUser());
		assertEquals(0L, back.getTimestamp());
		// JSON without the key gives no event at all.
		assertNull(ServiceLifeCycleInfo.fromJSONString("{}"));

		assertEquals("{\"\":9000}", infos.toJSON().toString());
		ServiceLifeCycleInfos read = ServiceLifeCycleInfos.fromJSONString(infos.toJSON().toString());
		assertEquals(9000L, read.getLastModifiedTimeStamp());
		// The history read back keeps its last change time but none of its events.
		assertEquals(0, read.getInfos().size());
	}
}
