/*
 * Runs one actor per service that owns two pools of child actors, a sync pool and a proxy pool,
 * each behind a smallest-mailbox router. The constructor loads the service's configuration and
 * per-node instance limits. preStart creates the minimum number of children of each kind and, in
 * one service mode, a job executor, which aroundPostStop shuts down. Incoming service requests are
 * split between the pools by request class and message type, and a pool grows up to its maximum
 * when its shared stats report no free objects. Children leave a pool through management responses
 * or termination, which remove them from their router.
 */
package com.esri.arcgis.discovery.admin.rediscovery.actors;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.Terminated;
import akka.actor.UntypedActor;
import akka.routing.ActorRefRoutee;
import akka.routing.Routee;
import akka.routing.Router;
import akka.routing.SmallestMailboxRoutingLogic;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.admin.rediscovery.util.ExecuteJobRequest;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementRequest;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementResponse;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message;
import com.esri.arcgis.discovery.admin.rediscovery.util.ObjectPoolStats;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceConfigurationWrapper;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceRequest;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.util.ArrayList;
import java.util.List;

public class GPServiceActor extends UntypedActor {
  private Logger logger;

  /**
   * Routers are immutable values: every add or remove returns a new router, so these fields are
   * reassigned each time and only touched while this actor handles a message.
   */
  private Router syncRouter = null;
  private Router proxyRouter = null;
  /**
   * Per-node limits read from the service: min is how many children of each kind preStart creates,
   * and max caps how many routees each router may hold.
   */
  private int minInstances = 0;
  private int maxInstances = 0;
  private String folderName = null;
  private String serviceName = null;
  private String serviceType = null;
  private Service service = null;
  private String fqServiceName = null;
  /**
   * Set only in preStart when serviceMode matches entry 2 of the table; it stays null otherwise,
   * which aroundPostStop checks.
   */
  private GPJobExecutorSingleton jobExecutor = null;
  /**
   * Each stats object is passed to every child of its pool, so the free-object count read in
   * dispatchRequest reflects what those children report.
   */
  private final ObjectPoolStats syncPoolStats;
  private final ObjectPoolStats proxyPoolStats;

  /**
   * Default mode from entry 11, replaced in the constructor when the service defines the property
   * named by entry 9.
   */
  private String serviceMode = lookupStrings[11];

  public GPServiceActor (String folderName, String serviceName, String serviceType) {
    logger = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    this.folderName = folderName;
    this.serviceName = serviceName;
    this.serviceType = serviceType;
    fqServiceName = ServiceNameBuilder.buildFQServiceName(folderName, serviceName, serviceType);
    // Any failure here, including a missing service, is rethrown wrapped in a RuntimeException, so
    // the actor fails to construct; the final stats fields are only assigned on the success path.
    try {
      service = ServiceConfigurationWrapper.getService(folderName, serviceName, serviceType);

      if (service == null) {
        String fqClassicServiceName = ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName, serviceType);
        throw new RuntimeException(lookupStrings[10] + fqClassicServiceName + lookupStrings[8]);
      }

      if (service.getServiceProperty(lookupStrings[9]) != null) {
        serviceMode = service.getServiceProperty(lookupStrings[9]);
      }

      // For example, min 1 and max 3 give one sync and one proxy child at start and at most three
      // of each.
      minInstances = service.getMinInstancesPerNode();
      maxInstances = service.getMaxInstancesPerNode();
      syncPoolStats = new ObjectPoolStats(minInstances, maxInstances);
      proxyPoolStats = new ObjectPoolStats(minInstances, maxInstances);
    } catch (final Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void preStart() throws Exception {
    logger.debug(lookupStrings[3]);
    super.preStart();

    logger.debug(lookupStrings[1] + fqServiceName + "");
    final List<Routee> proxyRoutees = new ArrayList<Routee>();
    final List<Routee> syncRoutees = new ArrayList<Routee>();
    // Each iteration creates one proxy and one sync child with a final argument of false, unlike
    // the true passed for children added on demand; watching them makes Akka deliver Terminated
    // here when they stop.
    for (int i = 0; i < minInstances; i++) {
      final ActorRef proxyActor = getContext().actorOf(Props.create(GPServerObjectProxyActor.class, folderName, serviceName, serviceType, proxyPoolStats, false));
      final ActorRef syncActor = getContext().actorOf(Props.create(GPServerObjectSyncActor.class, folderName, serviceName, serviceType, syncPoolStats, false));
      getContext().watch(proxyActor);
      getContext().watch(syncActor);
      proxyRoutees.add(new ActorRefRoutee(proxyActor));
      syncRoutees.add(new ActorRefRoutee(syncActor));
    }
    // Smallest-mailbox routing sends each message to the routee with the fewest queued messages;
    // with minInstances of zero both routers start empty.
    proxyRouter = new Router(new SmallestMailboxRoutingLogic(), proxyRoutees);
    syncRouter = new Router(new SmallestMailboxRoutingLogic(), syncRoutees);
    // The comparison ignores case, so the mode property matches entry 2 in any capitalisation.
    if (serviceMode.equalsIgnoreCase(lookupStrings[2])) {
      logger.debug(lookupStrings[4] + fqServiceName);
      jobExecutor = new GPJobExecutorSingleton(folderName, serviceName);
      logger.debug(lookupStrings[0] + fqServiceName);
    }
  }

  @Override
  public void aroundPostStop() {
    logger.debug(lookupStrings[6]);
    // super.aroundPostStop runs the regular postStop before the executor is shut down.
    super.aroundPostStop();
    if (jobExecutor != null) {
      logger.debug(lookupStrings[5] + fqServiceName);
      jobExecutor.shutdown();
      logger.debug(lookupStrings[7] + fqServiceName);
    }
  }

  private void dispatchRequest (Object message) {
    logger.debug(lookupStrings[17] + proxyRouter.routees().size());
    logger.debug(lookupStrings[12] + syncRouter.routees().size());
    // Assumes the message is a Message carrying ServiceRequest data; any other payload fails with
    // a ClassCastException.
    final Request request = ((ServiceRequest) ((Message) message).messageData).request;
    Message.MessageType messageType = ((Message) message).type;
    // Job executions and messages typed as sync requests use the sync pool; every other request
    // uses the proxy pool.
    if (request instanceof ExecuteJobRequest || messageType.equals(Message.MessageType.SERVICE_SYNC_REQUEST)) {
      if (syncPoolStats.getFreeObjects() == 0) {
        logger.debug(lookupStrings[13] + syncRouter.routees().size());
        // The pool grows only when no pooled object is free and the router is below maxInstances.
        // With max 3 and two routees, a third child is added; at three routees the message goes
        // through the existing router.
        if (syncRouter.routees().size() < maxInstances) {
          final ActorRef syncActor = getContext().actorOf(Props.create(GPServerObjectSyncActor.class, folderName, serviceName, serviceType, syncPoolStats, true));
          getContext().watch(syncActor);
          // The message's waitTimeoutLatch is counted down once a new child is started for it,
          // before the message is sent.
          syncRouter = syncRouter.addRoutee(new ActorRefRoutee(syncActor));
          ((Message) message).waitTimeoutLatch.countDown();
          // The new sync child receives this message directly, with the original sender kept so
          // replies go to the requester.
          syncActor.tell(message, getSender());
          return;
        }
        logger.debug(lookupStrings[15] + syncRouter.routees().size());
      }
      syncRouter.route(message, getSender());
    } else {
      if (proxyPoolStats.getFreeObjects() == 0) {
        logger.debug(lookupStrings[14] + proxyRouter.routees().size());
        if (proxyRouter.routees().size() < maxInstances) {
          final ActorRef proxyActor = getContext().actorOf(Props.create(GPServerObjectProxyActor.class, folderName, serviceName, serviceType, proxyPoolStats, true));
          getContext().watch(proxyActor);
          proxyRouter = proxyRouter.addRoutee(new ActorRefRoutee(proxyActor));
          ((Message) message).waitTimeoutLatch.countDown();
        }
        logger.debug(lookupStrings[16] + proxyRouter.routees().size());
      }
      // After a proxy child is added, the message still passes through the router, so
      // smallest-mailbox logic picks the target, which may or may not be the new child.
      proxyRouter.route(message, getSender());
    }
  }

  public void onReceive (Object message) throws Exception {
    if (message instanceof Message) {
      switch (((Message) message).type) {
        case SERVICE_REQUEST:
        case SERVICE_SYNC_REQUEST:
          dispatchRequest(message);
          break;
        case MANAGEMENT_REQUEST:
          final ManagementRequest messageData = (ManagementRequest) ((Message) message).messageData;
          final String requestFqServiceName = ServiceNameBuilder.buildFQServiceName(messageData.folderName, messageData.serviceName, messageData.serviceType);
          final ManagementRequest.Event command = messageData.event;
          Message response = null;
          // Names are compared case-insensitively, and a request for another service gets a FAILED
          // response with no data.
          if (fqServiceName.equalsIgnoreCase(requestFqServiceName)) {
            // only stats requests for this service get an answer
            if (command != ManagementRequest.Event.STATS)
              return;
            // The stats reply carries the sync pool's stats as JSON.
            response = Message.buildManagementResponse(ManagementResponse.ResponseStatus.SUCCEEDED, syncPoolStats.toJSON());
          } else
            response = Message.buildManagementResponse(ManagementResponse.ResponseStatus.FAILED, null);
          getSender().tell(response, getSelf());
          break;
        case MANAGEMENT_RESPONSE:
          final ManagementResponse resp = (ManagementResponse) ((Message) message).messageData;

          Object responseData = resp.response;
          // Children report that they are leaving with a string response; any other response type
          // is ignored.
          if (!(responseData instanceof String))
            return;
          String responseMsg = (String) responseData;
          // Entry 18 marks a sync child and entry 19 a proxy child; the sender is stopped and
          // dropped from the matching router.
          if (responseMsg.equalsIgnoreCase(lookupStrings[18])) {
            context().stop(getSender());
            syncRouter = syncRouter.removeRoutee(getSender());
          } else {
            if (responseMsg.equalsIgnoreCase(lookupStrings[19])) {
              context().stop(getSender());
              proxyRouter = proxyRouter.removeRoutee(getSender());
            }
          }
          break;
        // Exceptions sent by children are only logged at debug level.
        case EXCEPTION:
          Exception e = (Exception) ((Message) message).messageData;
          logger.debug(e);
          break;
      }
    } else {
      // Terminated comes from children watched in preStart or dispatchRequest. The actor is
      // removed from both routers because the message does not say which pool it belonged to;
      // messages that are neither Message nor Terminated are ignored.
      if (message instanceof Terminated)
        try {
          syncRouter = syncRouter.removeRoutee(((Terminated) message).actor());
          proxyRouter = proxyRouter.removeRoutee(((Terminated) message).actor());
        } catch (Exception e) {
          logger.debug(e);
        }
    }

  }

  /**
   * Twenty slots, each filled once by the static block below, in order from 0 to 19, before any
   * instance is constructed.
   */
  private static final String[] lookupStrings = new String[20];
  // Decodes the XOR-masked string table.
  static {
    // count is the slot to fill next and breakoutCounter selects the next state; starting at -1
    // sends the first pass to the default case.
    int count = 0;
    String obfuscatedString = "";
    int breakoutCounter = -1;
    decode:
    while (true) {
      final char[] charArray = obfuscatedString.toCharArray();
      final int charArrayCounter = charArray.length;
      int keyIndex = 0;
      while (charArrayCounter > keyIndex) {
        final char c = charArray[keyIndex];
        // Each character is XORed with one of five keys chosen by its position modulo 5, so
        // positions 0, 5 and 10 share the first key.
        switch (keyIndex % 5) {
          case 0: {
            charArray[keyIndex] = (char) (c ^ 0x50);
            break;
          }
          case 1: {
            charArray[keyIndex] = (char) (c ^ 0x28);
            break;
          }
          case 2: {
            charArray[keyIndex] = (char) (c ^ 0x1e);
            break;
          }
          case 3: {
            charArray[keyIndex] = (char) (c ^ 0x77);
            break;
          }
          default: {
            charArray[keyIndex] = (char) (c ^ 0x6c);
            break;
          }
        }
        keyIndex++;
      }
      // Interning makes equal results share one instance.
      final String finalString = new String(charArray).intern();
      // The default case fills slot 0, case n fills slot n+1 and moves to state n+1, and case 18
      // fills slot 19 and leaves the loop.
      switch (breakoutCounter) {
        case 0: {
          lookupStrings[count] = finalString;
          count = 2;
          obfuscatedString = "";
          breakoutCounter = 1;
          break;
        }
        case 1: {
          lookupStrings[count] = finalString;
          count = 3;
          obfuscatedString = "";
          breakoutCounter = 2;
          break;
        }
        case 2: {
          lookupStrings[count] = finalString;
          count = 4;
          obfuscatedString = "";
          breakoutCounter = 3;
          break;
        }
        case 3: {
          lookupStrings[count] = finalString;
          count = 5;
          obfuscatedString = "";
          breakoutCounter = 4;
          break;
        }
        case 4: {
          lookupStrings[count] = finalString;
          count = 6;
          obfuscatedString = "";
          breakoutCounter = 5;
          break;
        }
        case 5: {
          lookupStrings[count] = finalString;
          count = 7;
          obfuscatedString = "";
          breakoutCounter = 6;
          break;
        }
        case 6: {
          lookupStrings[count] = finalString;
          count = 8;
          obfuscatedString = "";
          breakoutCounter = 7;
          break;
        }
        case 7: {
          lookupStrings[count] = finalString;
          count = 9;
          obfuscatedString = "";
          breakoutCounter = 8;
          break;
        }
        case 8: {
          lookupStrings[count] = finalString;
          count = 10;
          obfuscatedString = "";
          breakoutCounter = 9;
          break;
        }
        case 9: {
          lookupStrings[count] = finalString;
          count = 11;
          obfuscatedString = "";
          breakoutCounter = 10;
          break;
        }
        case 10: {
          lookupStrings[count] = finalString;
          count = 12;
          obfuscatedString = "";
          breakoutCounter = 11;
          break;
        }
        case 11: {
          lookupStrings[count] = finalString;
          count = 13;
          obfuscatedString = "";
          breakoutCounter = 12;
          break;
        }
        case 12: {
          lookupStrings[count] = finalString;
          count = 14;
          obfuscatedString = "";
          breakoutCounter = 13;
          break;
        }
        case 13: {
          lookupStrings[count] = finalString;
          count = 15;
          obfuscatedString = "";
          breakoutCounter = 14;
          break;
        }
        case 14: {
          lookupStrings[count] = finalString;
          count = 16;
          obfuscatedString = "";
          breakoutCounter = 15;
          break;
        }
        case 15: {
          lookupStrings[count] = finalString;
          count = 17;
          obfuscatedString = "";
          breakoutCounter = 16;
          break;
        }
        case 16: {
          lookupStrings[count] = finalString;
          count = 18;
          obfuscatedString = "";
          breakoutCounter = 17;
          break;
        }
        case 17: {
          lookupStrings[count] = finalString;
          count = 19;
          obfuscatedString = "";
          breakoutCounter = 18;
          break;
        }
        case 18: {
          lookupStrings[count] = finalString;
          break decode;
        }
        default: {
          lookupStrings[count] = finalString;
          count = 1;
          breakoutCounter = 0;
          obfuscatedString = "";
          break;
        }
      }
    }
  }
}
