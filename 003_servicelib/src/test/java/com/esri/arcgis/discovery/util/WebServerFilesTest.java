package com.esri.arcgis.discovery.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebServerFilesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File zip(String... names) throws IOException {
		File f = tmp.newFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
			for (String name : names) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.getBytes(StandardCharsets.UTF_8));
			}
		}
		return f;
	}

	@Test
	public void unzipKeepsEntriesInsideTheTargetFolder() throws Exception {
		File dest = tmp.newFolder("dest");
		ZipUtil.unzip(zip("lib/a.jar", "b.txt").getPath(), dest.getPath());
		assertEquals("lib/a.jar", FileUtil.readFileAsString(new File(dest, "lib/a.jar").getPath()));
		try {
			ZipUtil.unzip(zip("../evil.txt").getPath(), dest.getPath());
			fail("entry outside the folder");
		} catch (IOException expected) {
		}
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
	}

	@Test
	public void httpsSetUpIsReadFromTheWebServerConfiguration() throws Exception {
		File home = tmp.newFolder("ws");
		assertEquals(-1, TomcatUtil.getHttpsPortNumber(home.getPath()));
		assertTrue(TomcatUtil.getSSLConfig(home.getPath()).isEmpty());
		FileUtil.writeStringToFile(new File(home, "conf/server.xml").getPath(),
				"<Server><Service><Connector port=\"6080\"/><Connector port=\"6443\" SSLEnabled=\"true\">"
						+ "<SSLHostConfig><Certificate certificateKeyAlias=\"machine\"/></SSLHostConfig></Connector>"
						+ "</Service></Server>", true);
		assertEquals(6443, TomcatUtil.getHttpsPortNumber(home.getPath()));
		assertEquals(1, TomcatUtil.isSSLEnabled(home.getPath()));
		assertEquals("machine", TomcatUtil.getSSLConfig(home.getPath()).get("certificateKeyAlias"));
	}

	@Test
	public void catalogWsdlPointsAtTheRequestUrl() throws Exception {
		File schemas = tmp.newFolder("xmlschema");
		FileUtil.writeStringToFile(new File(schemas, WSDLUtil.CATALOG_WSDL).getPath(),
				"<definitions><service><port><soap:address xmlns:soap=\"s\" location=\"x\"/></port></service></definitions>", true);
		String wsdl = WSDLUtil.getWSDLForServiceCatalog("http://localhost:6080/services?wsdl",
				schemas.getPath() + File.separator);
		assertTrue(wsdl, wsdl.contains("location=\"http://localhost:6080/services\""));
	}
}
