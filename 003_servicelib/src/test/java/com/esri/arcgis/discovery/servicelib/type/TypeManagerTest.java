/*
 * Installs the example type files into the types folder of a temporary home once for the class,
 * plus a provider folder of its own, then asks TypeManager for service types, extension types and
 * providers. Service and extension types come back null; provider properties are read; a provider
 * with a folder gets a separate manager that sees only that folder.
 */
package com.esri.arcgis.discovery.servicelib.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.TempHome;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The type registry as the admin's Extension and the app server ask it, over the shipped example files.
 * TypeInfo's tag names are blanked, so no service or extension type parses: TypeManager skips (and logs) them
 * and answers null; providers have their own format and are answered.
 */
public class TypeManagerTest {
	@ClassRule
	public static TempHome home = new TempHome();

	/**
	 * Runs once before any test, after the class rule has set the home.
	 */
	@BeforeClass
	public static void installExamples() throws Exception {
		File types = new File(PathFinder.getTypesDir(true));
		for (String name : new String[] { "service-type.xml", "extension-type.xml", "provider.xml" }) {
			// The files are shipped as resources under /types beside TypeManager.
			try (InputStream in = TypeManager.class.getResourceAsStream("/types/" + name)) {
				Files.copy(in, new File(types, name).toPath());
			}
		}
		// A provider folder named after its provider, with its own provider file.
		File other = new File(types, "OtherProvider");
		other.mkdirs();
		Files.write(new File(other, "p.xml").toPath(),
				"<provider><name>OtherProvider</name><type>Remote</type></provider>".getBytes("UTF-8"));
	}


	@Test
	public void answersByServiceTypeExtensionTypeAndProvider() {
		TypeManager tm = TypeManager.getTypeManager();
		assertNull(tm.getServiceTypeInfo("ExampleServer"));
		assertNull(tm.getExtensionTypeInfo("ExampleServer", "ExampleExtension"));

		ProviderInfo provider = tm.getProviderInfo("exampleprovider");
		assertEquals("Example", provider.getProviderType());
		assertEquals("Examples", provider.getProperties().get("serviceFolder"));

		// a provider without its own folder uses the common registry; one with a folder has its own
		assertSame(tm, TypeManager.getTypeManager("ExampleProvider"));
		// The OtherProvider folder gives a separate manager.
		TypeManager other = TypeManager.getTypeManager("OtherProvider");
		assertNotSame(tm, other);
		assertEquals("Remote", other.getProviderInfo("OtherProvider").getProviderType());
		// The separate manager knows only its own folder's provider.
		assertNull(other.getProviderInfo("ExampleProvider"));
	}

	@Test
	public void typeInfoStopsAtBlankedTagNames() throws Exception {
		File file = new File(PathFinder.getTypesDir(false), "service-type.xml");
		try {
			// Parsing the shipped service type file straight through the ServiceTypeInfo
			// constructor throws, which is why TypeManager answers null.
			new ServiceTypeInfo(XMLUtil.openXMLDocument(file.getPath()).getDocumentElement());
			fail();
		} catch (Exception e) {
			assertEquals("", e.getMessage());
		}
	}
}
