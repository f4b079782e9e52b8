/*
 * Runs the app server's top actor in a test actor system and checks the replies it and its
 * children give, or fail to give, to service, management and catalog messages. Each test creates a
 * fresh system and site and shuts the system down afterwards. An ask that must get no answer waits
 * 2 seconds and expects a TimeoutException. The service actors are created with the folder, name
 * and type the services manager would pass. The last test checks pool-count limits without any
 * actors.
 */
package com.esri.arcgis.discovery.admin.rediscovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Inbox;
import akka.actor.Props;
import akka.pattern.Patterns;
import akka.util.Timeout;

import com.esri.arcgis.discovery.RequestTarget;
import com.esri.arcgis.discovery.SoapRequest;
import com.esri.arcgis.discovery.WsdlRequest;
import com.esri.arcgis.discovery.WsdlResponse;
import com.esri.arcgis.discovery.admin.rediscovery.actors.AkkaAppServerActor;
import com.esri.arcgis.discovery.admin.rediscovery.actors.GPServiceActor;
import com.esri.arcgis.discovery.admin.rediscovery.actors.GenericServiceActor;
import com.esri.arcgis.discovery.admin.rediscovery.util.ExecuteJobRequest;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementRequest.Event;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementRequest.Resource;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementResponse;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message.MessageType;
import com.esri.arcgis.discovery.admin.rediscovery.util.ObjectPoolStats;
import com.esri.arcgis.discovery.admin.rediscovery.util.RemoteCatalog;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceResponse;
import com.esri.arcgis.discovery.admin.util.ServerHome;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.interop.AutomationException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

/**
 * The actor tree under the app server's top actor. The app server's own names for its actor system and top actor
 * are blanked and Akka refuses them (see AppServerRuntimeTest), so the tree runs here in a system the test names;
 * the service actors the services manager can't create (see the first test) are created as it would.
 */
public class ActorTreeTest {

	@Rule
	public ServerHome tmp = new ServerHome();

	private RediscoverySite site;
	private ActorSystem system;
	private ActorRef top;

	@Before
	public void startTree() throws Exception {
		// Writes the service configurations the actors read; addService takes folder, name, type
		// and extra JSON members.
		site = new RediscoverySite(tmp);
		system = ActorSystem.create("test");
		// The top actor routes each message to the child that handles its kind.
		top = system.actorOf(Props.create(AkkaAppServerActor.class), "appserver");
	}

	@After
	public void stopTree() {
		// Waits until the system has terminated, so no actor from this test outlives it.
		system.shutdown();
		system.awaitTermination();
	}

	/**
	 * Waits the given seconds for one reply; Await.result throws TimeoutException when none comes,
	 * which several tests expect.
	 */
	private static Message ask(ActorRef actor, Message message, int seconds) throws Exception {
		Timeout timeout = new Timeout(Duration.create(seconds, TimeUnit.SECONDS));
		return (Message) Await.result(Patterns.ask(actor, message, timeout), timeout.duration());
	}

	private Message ask(Message message, int seconds) throws Exception {
		return ask(top, message, seconds);
	}

	@Test
	public void servicesManagerAnswersThroughTheTopActorButCannotStartAServiceWithoutTheSite() throws Exception {
		Message request = Message.buildServiceRequest("roads.MapServer", new SoapRequest(), MessageType.SERVICE_REQUEST);
		Message unknown = ask(request, 10);
		// The service request's latch is opened even though no service answers it.
		assertEquals(0, request.waitTimeoutLatch.getCount());
		// The reply carries the exception itself, not a management response.
		assertEquals("SERVICE_NOT_FOUND", ((Exception) unknown.messageData).getMessage());

		// the site manager is not ready (its connection file's name is blanked): nothing to start, yet it succeeds
		Message init = ask(Message.buildManagementRequest("", "", "", Resource.SERVICES_MANAGER, Event.INITIALIZE), 10);
		assertEquals(ManagementResponse.ResponseStatus.SUCCEEDED, ((ManagementResponse) init.messageData).messageResponseStatus);

		// Stopping a service that never started gives the same not-found exception.
		Message stop = ask(Message.buildManagementRequest("", "roads", "MapServer", Resource.SERVICE, Event.STOP), 10);
		assertEquals("SERVICE_NOT_FOUND", ((Exception) stop.messageData).getMessage());

		// starting one service reads its configuration through the site manager, which fails: no answer comes
		site.addService("", "roads", "MapServer", "");
		try {
			// Only 2 seconds, since no answer is expected.
			ask(Message.buildManagementRequest("", "roads", "MapServer", Resource.SERVICE, Event.START), 2);
			fail();
		} catch (TimeoutException expected) {
		}
	}

	@Test
	public void servicesManagerAnswersEachOfItsOwnRequestsOnce() throws Exception {
		// An inbox receives replies in order, which shows each request gets exactly one reply and
		// nothing more.
		Inbox inbox = Inbox.create(system);
		for (Event event : new Event[] {Event.INITIALIZE, Event.INITIALIZE_TEST, Event.STOP}) {
			inbox.send(top, Message.buildManagementRequest("", "", "", Resource.SERVICES_MANAGER, event));
			Message reply = (Message) inbox.receive(Duration.create(10, TimeUnit.SECONDS));
			assertEquals(event.toString(), MessageType.MANAGEMENT_RESPONSE, reply.type);
		}
		try {
			// Any extra message fails the test and names itself; the expected outcome is the
			// timeout.
			fail(String.valueOf(inbox.receive(Duration.create(1, TimeUnit.SECONDS))));
		} catch (TimeoutException expected) {
		}
	}

	@Test
	public void serviceActorReportsItsPoolButItsInstancesCannotStart() throws Exception {
		// the service actor the services manager would create for a started service
		site.addService("", "roads", "MapServer", "\"minInstancesPerNode\":1");
		// Props passes folder, name and type to the actor's constructor.
		ActorRef service = system.actorOf(Props.create(GenericServiceActor.class, "", "roads", "MapServer"));

		Message stats = ask(service, Message.buildManagementRequest("", "roads", "MapServer", Resource.SERVICE, Event.STATS), 10);
		// the statistics' keys are blanked: each value is put under the one blank key, the last being the busy time
		JSONObject json = (JSONObject) ((ManagementResponse) stats.messageData).response;
		// All values are written under one key, so one entry is left.
		assertEquals(1, json.length());
		// The value left is the busy time, 0 as nothing has run.
		assertEquals(0, json.getInt(""));
		// Statistics asked for another service's name fail, not succeed with this one's numbers.
		Message other = ask(service, Message.buildManagementRequest("", "rivers", "MapServer", Resource.SERVICE, Event.STATS), 10);
		assertEquals(ManagementResponse.ResponseStatus.FAILED, ((ManagementResponse) other.messageData).messageResponseStatus);

		// an instance is started in a server context, whose debug-property name is blanked: creating it fails, so
		// no instance serves; the actor starts an extra one for the request (opening its latch), which fails too
		Message request = Message.buildServiceRequest("roads.MapServer", new SoapRequest(), MessageType.SERVICE_REQUEST);
		try {
			ask(service, request, 2);
			fail();
		} catch (TimeoutException expected) {
		}
		// The latch reaching 0 shows the actor took the request before its instance failed.
		assertEquals(0, request.waitTimeoutLatch.getCount());
	}

	@Test
	public void gpServiceActorReportsItsSyncPoolAndTakesJobs() throws Exception {
		// the GP type and the execution mode's property name are blanked: a GP service is of type "", its mode is under ""
		site.addService("", "buffer", "", "\"minInstancesPerNode\":1,\"properties\":{\"\":\"sync\"}");
		// A GP actor for the buffer service, running in sync mode by the "" property.
		ActorRef gp = system.actorOf(Props.create(GPServiceActor.class, "", "buffer", ""));

		Message stats = ask(gp, Message.buildManagementRequest("", "buffer", "", Resource.SERVICE, Event.STATS), 10);
		assertEquals(ManagementResponse.ResponseStatus.SUCCEEDED, ((ManagementResponse) stats.messageData).messageResponseStatus);
		// one whose properties don't name its mode runs in the default mode
		site.addService("", "clip", "", "");
		ActorRef clip = system.actorOf(Props.create(GPServiceActor.class, "", "clip", ""));
		stats = ask(clip, Message.buildManagementRequest("", "clip", "", Resource.SERVICE, Event.STATS), 5);
		assertEquals(ManagementResponse.ResponseStatus.SUCCEEDED, ((ManagementResponse) stats.messageData).messageResponseStatus);

		// a job goes to the sync pool, whose instances can't start (see above): it is taken but not answered
		ExecuteJobRequest job = new ExecuteJobRequest(RequestTarget.SERVER_OBJECT);
		job.setJobID("j1");
		// The service key is the name, a dot and the type, so the empty GP type gives "buffer.".
		Message request = Message.buildServiceRequest("buffer.", job, MessageType.SERVICE_REQUEST);
		try {
			ask(gp, request, 2);
			fail();
		} catch (TimeoutException expected) {
		}
		// The latch is open, so the job was taken although no answer came.
		assertEquals(0, request.waitTimeoutLatch.getCount());
	}

	@Test
	public void catalogAnswersItsWsdlAndItsEngineIsRefusedTheLicence() throws Exception {
		// The WSDL request goes to the catalog actor, which answers with a CATALOG_RESPONSE.
		Message reply = ask(Message.buildServiceRequest("", new WsdlRequest("http://localhost/services?wsdl"), MessageType.CATALOG_REQUEST), 10);
		assertEquals(MessageType.CATALOG_RESPONSE, reply.type);
		String wsdl = ((WsdlResponse) ((ServiceResponse) reply.messageData).response).getWsdl();
		// The location is the request URL without its ?wsdl query.
		assertTrue(wsdl, wsdl.contains("location=\"http://localhost/services\""));

		// every other catalog request goes to the catalog utility object, whose engine start is refused the licence
		try {
			// The cast to Map chooses the init overload for a null argument.
			new RemoteCatalog().init((java.util.Map<String, String>) null);
			fail();
		} catch (AGSException e) {
			// The AutomationException is somewhere in the cause chain, not necessarily the direct
			// cause.
			assertTrue(ExceptionUtil.contains(e, AutomationException.class));
		}
		// so the catalog actor fails and sends no answer
		try {
			ask(Message.buildServiceRequest("", new SoapRequest(), MessageType.CATALOG_REQUEST), 2);
			fail();
		} catch (TimeoutException expected) {
		}
	}

	@Test
	public void poolCountsNeverGoBelowZeroNorAboveTheMaximum() {
		// Built with the arguments 1 and 2; three increments of each count leave the maximum at 2
		// and nothing left to create.
		ObjectPoolStats stats = new ObjectPoolStats(1, 2);
		for (int i = 0; i < 3; i++) {
			stats.incrementMaxObjects();
			stats.incrementFreeObjects();
		}
		assertEquals(2, stats.getMaxObjects());
		assertEquals(0, stats.getNotCreatedObjects());
		stats.decrementFreeObjects();
		stats.decrementFreeObjects();
		// After two decrements of the free count, one object counts as not created.
		assertEquals(1, stats.getNotCreatedObjects());
	}
}
