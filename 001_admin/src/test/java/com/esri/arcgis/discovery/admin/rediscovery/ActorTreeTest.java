package com.esri.arcgis.discovery.admin.rediscovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.pattern.AskTimeoutException;
import akka.pattern.Patterns;
import akka.util.Timeout;

import com.esri.arcgis.discovery.SoapRequest;
import com.esri.arcgis.discovery.WsdlRequest;
import com.esri.arcgis.discovery.WsdlResponse;
import com.esri.arcgis.discovery.admin.rediscovery.actors.AkkaAppServerActor;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementRequest.Event;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementRequest.Resource;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementResponse;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message.MessageType;
import com.esri.arcgis.discovery.admin.rediscovery.util.ObjectPoolStats;
import com.esri.arcgis.discovery.admin.rediscovery.util.RemoteCatalog;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceResponse;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.AGSActivationException;
import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.interop.AutomationException;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

/**
 * The actor tree under the app server's top actor. The app server's own names for its actor system and top actor
 * are blanked and Akka refuses them (see AppServerRuntimeTest), so the tree runs here in a system the test names.
 */
public class ActorTreeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private RediscoverySite site;
	private ActorSystem system;
	private ActorRef top;

	@Before
	public void startTree() throws Exception {
		site = new RediscoverySite(tmp.newFolder("home"));
		system = ActorSystem.create("test");
		top = system.actorOf(Props.create(AkkaAppServerActor.class), "appserver");
	}

	@After
	public void stopTree() {
		system.shutdown();
		system.awaitTermination();
	}

	private Message ask(Message message, int seconds) throws Exception {
		Timeout timeout = new Timeout(Duration.create(seconds, TimeUnit.SECONDS));
		return (Message) Await.result(Patterns.ask(top, message, timeout), timeout.duration());
	}

	private Message manage(String name, Event event) throws Exception {
		return ask(Message.buildManagementRequest("", name, "MapServer", Resource.SERVICE, event), 10);
	}

	private static ManagementResponse.ResponseStatus status(Message reply) {
		return ((ManagementResponse) reply.messageData).messageResponseStatus;
	}

	@Test
	public void serviceStartsReportsItsPoolAndStops() throws Exception {
		site.addService("", "roads", "MapServer", "\"minInstancesPerNode\":1");
		assertEquals(ManagementResponse.ResponseStatus.SUCCEEDED, status(manage("roads", Event.START)));

		Message stats = manage("roads", Event.STATS);
		assertEquals(MessageType.MANAGEMENT_RESPONSE, stats.type);
		// the statistics' keys are blanked: each value is put under the one blank key, the last being the busy time
		JSONObject json = (JSONObject) ((ManagementResponse) stats.messageData).response;
		assertEquals(1, json.length());
		assertEquals(0, json.getInt(""));

		assertEquals(ManagementResponse.ResponseStatus.SUCCEEDED, status(manage("roads", Event.STOP)));
		Message gone = manage("roads", Event.STATS);
		assertEquals(MessageType.EXCEPTION, gone.type);
		assertEquals("SERVICE_NOT_FOUND", ((Exception) gone.messageData).getMessage());
	}

	@Test
	public void serviceRequestReachesItsInstanceAndComesBack() throws Exception {
		site.addService("", "roads", "MapServer", "\"minInstancesPerNode\":1");
		manage("roads", Event.START);

		Message request = Message.buildServiceRequest("roads.MapServer", new SoapRequest(), MessageType.SERVICE_REQUEST);
		Message reply = ask(request, 10);
		assertEquals(0, request.waitTimeoutLatch.getCount());
		// the instance's server object lives in the native service host, which is not here: the instance refuses
		assertEquals(MessageType.EXCEPTION, reply.type);
		assertTrue(reply.messageData instanceof AGSActivationException);
		assertTrue(((Exception) reply.messageData).getMessage().startsWith("SO_INSTANCE_NOT_ACTIVATED [roads.MapServer"));

		Message unknown = ask(Message.buildServiceRequest("none.MapServer", new SoapRequest(), MessageType.SERVICE_REQUEST), 10);
		assertEquals("SERVICE_NOT_FOUND", ((Exception) unknown.messageData).getMessage());
	}

	@Test
	public void catalogAnswersItsWsdlAndItsEngineIsRefusedTheLicence() throws Exception {
		RediscoverySite.write(new File(PathFinder.getXmlSchemaDir(), "catalog.wsdl"),
				"<definitions><service><port><address location=\"x\"/></port></service></definitions>");
		Message reply = ask(Message.buildServiceRequest("", new WsdlRequest("http://localhost/services?wsdl"), MessageType.CATALOG_REQUEST), 10);
		assertEquals(MessageType.CATALOG_RESPONSE, reply.type);
		String wsdl = ((WsdlResponse) ((ServiceResponse) reply.messageData).response).getWsdl();
		assertTrue(wsdl, wsdl.contains("location=\"http://localhost/services\""));

		// every other catalog request goes to the catalog utility object, whose engine start is refused the licence
		try {
			new RemoteCatalog().init((java.util.Map<String, String>) null);
			fail();
		} catch (AGSException e) {
			assertTrue(ExceptionUtil.contains(e, AutomationException.class));
		}
		// so the catalog actor fails and sends no answer
		try {
			ask(Message.buildServiceRequest("", new SoapRequest(), MessageType.CATALOG_REQUEST), 2);
			fail();
		} catch (AskTimeoutException expected) {
		}
	}

	@Test
	public void poolCountsNeverGoBelowZeroNorAboveTheMaximum() {
		ObjectPoolStats stats = new ObjectPoolStats(1, 2);
		for (int i = 0; i < 3; i++) {
			stats.incrementMaxObjects();
			stats.incrementFreeObjects();
		}
		assertEquals(2, stats.getMaxObjects());
		assertEquals(0, stats.getNotCreatedObjects());
		stats.decrementFreeObjects();
		stats.decrementFreeObjects();
		assertEquals(1, stats.getNotCreatedObjects());
	}
}
