/*
 * Lays out an auto-deploy folder with folder and service XML files and a metrics subfolder. It
 * checks that deploy fails with InvalidSiteException somewhere in its cause chain and that
 * getAllMetrics parses the metric JSON files of a folder. It also checks that no resource bundle
 * or item info is found for the folder.
 */
package com.esri.arcgis.discovery.admin.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.InvalidSiteException;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.metric.Metric;
import com.esri.arcgis.discovery.admin.util.ServerHome;
import com.esri.arcgis.discovery.util.ExceptionUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

/**
 * Deploying what is dropped in the auto-deploy folder. The deployer reaches the site through SiteManager, whose
 * config store connection file name is blanked, so deploying stops there; the metric files of the folder are read
 * (the blanked suffix lets every file through, and those that are no metric are skipped).
 */
public class AutoDeployerTest {

	@Rule
	public ServerHome tmp = new ServerHome();

	@Test
	public void deployStopsAtTheSiteAndMetricsAreRead() throws Exception {
		File deploy = tmp.newFolder("deploy");
		// One folder and one service are listed, so deploy has content to read before it reaches
		// the site.
		Files.write(new File(deploy, "folders.xml").toPath(), "<Folders><Folder><FolderName>maps</FolderName></Folder></Folders>".getBytes("UTF-8"));
		Files.write(new File(deploy, "services.xml").toPath(), "<Services><Service><ServiceName>roads</ServiceName></Service></Services>".getBytes("UTF-8"));
		File metrics = new File(deploy, "metrics");
		metrics.mkdirs();
		Files.write(new File(metrics, "a.json").toPath(), "{\"metricName\":\"requests\"}".getBytes("UTF-8"));
		Files.write(new File(metrics, "b.json").toPath(), "{\"metricName\":\"failures\"}".getBytes("UTF-8"));
		// c.txt holds no metric, so it has to be skipped rather than break the read, and only two
		// metrics come back.
		Files.write(new File(metrics, "c.txt").toPath(), "no metric".getBytes("UTF-8"));

		AutoDeployer deployer = new AutoDeployer(deploy.getPath());
		try {
			deployer.deploy("default");
			fail();
		} catch (AdminException e) {
			// ExceptionUtil.contains searches the cause chain, so the site failure may be wrapped
			// at any depth.
			assertEquals(true, ExceptionUtil.contains(e, InvalidSiteException.class));
		}

		List<String> names = new ArrayList<String>();
		// Names are sorted because listing order is not fixed; a and b come back as failures then
		// requests.
		for (Metric m : deployer.getAllMetrics(metrics.getPath()))
			names.add(m.getMetricName());
		Collections.sort(names);
		assertEquals("[failures, requests]", names.toString());
		// A folder that does not exist gives an empty array, not null or an exception.
		assertEquals(0, deployer.getAllMetrics(new File(deploy, "none").getPath()).length);
		// the resource bundle's format name is blanked, so there is none to take item info from
		assertNull(deployer.getResourceBundle(deploy.getPath()));
		// With no bundle there is no item info either, so the lookup for maps and roads is null.
		assertNull(deployer.getItemInfoFromResourceBundle("maps", TestSite.service("roads", "MapServer")));
	}
}
