/*
 * Installs an example service type file into the types folder before each test, then drives the
 * ConfigFactoryProcessor singleton through its lifecycle callbacks, datasource validation and
 * main. The lifecycle test first shows that add, start, beforeStart and rename refuse the service.
 * It then puts a ServiceTypeInfo into TypeManager's map by reflection, so that rename and the
 * self-test pass and the stop and remove callbacks complete.
 */
package com.esri.arcgis.discovery.admin.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.dataspace.DataItemValidationResult;
import com.esri.arcgis.discovery.admin.util.ServerHome;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * The config factory processor as the service manager and the data-store validation call it, and its own main.
 * The example service type is installed, but TypeInfo's blanked tag names keep every type from registering, so
 * adding, renaming or starting a service stops at SERVICE_TYPE_NOT_REGISTERED.
 */
public class ConfigFactoryProcessorTest {

	@Rule
	public ServerHome tmp = new ServerHome();

	@Before
	public void installExampleType() throws Exception {
		// The resource is copied from the test classpath; Files.copy without a replace option
		// throws if the file exists, so this relies on a fresh types folder per test.
		try (InputStream in = getClass().getResourceAsStream("/types/service-type.xml")) {
			Files.copy(in, new File(PathFinder.getTypesDir(true), "service-type.xml").toPath());
		}
	}

	@Test
	public void lifecycleEventsNeedTheServiceTypeRegistered() throws Exception {
		ConfigFactoryProcessor cfp = ConfigFactoryProcessor.getInstance();
		Service svc = TestSite.service("roads", "ExampleServer");
		// Both an empty and a named provider are tried, so the refusal is shown not to depend on
		// the provider field.
		for (String provider : new String[] { "", "Runtime11" }) {
			// The service is rebuilt through its JSON form each time to set the provider field.
			svc = Service.fromJSONString(Service.toJSON(svc).put("provider", provider).toString());
			try {
				cfp.onAdd("maps", svc);
				fail();
			} catch (AdminException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("SERVICE_TYPE_NOT_REGISTERED"));
			}
		}
		// A final copy is needed for capture by the lambdas below.
		Service s = svc;
		// Each callback must fail with the same code, and ThrowingRunnable lets the lambdas throw
		// checked exceptions.
		for (ThrowingRunnable r : new ThrowingRunnable[] { () -> cfp.onStart("maps", s), () -> cfp.beforeStart("maps", s), () -> cfp.onRename("rail", s) }) {
			try {
				r.run();
				fail();
			} catch (AdminException e) {
				assertTrue(e.getMessage().startsWith("SERVICE_TYPE_NOT_REGISTERED"));
			}
		}
		// no type file parses: a service type is put into the registry by hand to see a rename and the self-test pass
		Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		Object type = unsafe.getType().getMethod("allocateInstance", Class.class).invoke(unsafe.get(null), ServiceTypeInfo.class);
		// The map is keyed by lower-case type name, so exampleserver is what the ExampleServer
		// service is looked up under.
		Field types = TypeManager.class.getDeclaredField("serviceTypes");
		types.setAccessible(true);
		((Map<String, Object>) types.get(TypeManager.getTypeManager())).put("exampleserver", type);
		// onRename returns the service under its new name once the type is present.
		assertEquals("rail", cfp.onRename("rail", s).getName());
		cfp.test();
		// The stop and remove callbacks are called only to show that they complete while the type
		// is registered.
		cfp.beforeStop("maps", svc);
		cfp.onStop("maps", svc);
		cfp.onRemove("maps", svc);
		// getInstance keeps returning the same processor object.
		assertSame(cfp, ConfigFactoryProcessor.getInstance());
	}

	/**
	 * Like Runnable, but run may throw checked exceptions.
	 */
	interface ThrowingRunnable {
		void run() throws Exception;
	}

	@Test
	public void datasourceIsValidWhenItsDataCanBeRead() throws Exception {
		// ok is checked against the test's own root folder, which exists, and bad against a path
		// that does not, so only bad is marked invalid.
		DataItemValidationResult ok = new DataItemValidationResult("/shares/maps", tmp.getRoot().getPath());
		ConfigFactoryProcessor.getInstance().validateDatasource(tmp.getRoot().getPath(), null, ok);
		assertTrue(ok.isValid());
		DataItemValidationResult bad = new DataItemValidationResult("/shares/none", "/none");
		ConfigFactoryProcessor.getInstance().validateDatasource(new File(tmp.getRoot(), "none").getPath(), "secret", bad);
		assertFalse(bad.isValid());
		// the result's JSON keys and default messages are blanked: one "" key remains, with the (blank) message
		assertEquals("{\"\":\"\"}", bad.toJSON().toString());
		// toString begins with a log code, which differs between failure and success.
		assertTrue(bad.toString().startsWith("IMPORT_SITE_DATA_ITEM_VALIDATION_MSG"));
		assertTrue(ok.toString().startsWith("IMPORT_SITE_DATA_ITEM_VALDIATION_SUCCEEDED"));
	}

	@Test
	public void mainFailsItsSelfTestWhileNoServiceTypeParses() throws Exception {
		try {
			// main with no arguments fails with the same code as the lifecycle callbacks.
			ConfigFactoryProcessor.main(new String[0]);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().startsWith("SERVICE_TYPE_NOT_REGISTERED"));
		}
	}
}
