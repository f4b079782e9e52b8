/*
 * Supervises one child actor per running service plus a catalog child actor, and routes incoming
 * messages to them. preStart creates the catalog child and the name-to-actor map, which onReceive
 * relies on. onReceive forwards service and catalog requests with the caller kept as sender, so
 * children reply straight to the caller. Management requests create or stop service children and
 * answer with a success message, or an exception message if the target is unknown. Every child is
 * keyed by a fully qualified service name built from folder, name and type.
 */
package com.esri.arcgis.discovery.admin.rediscovery.actors;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.UntypedActor;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementRequest;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementResponse;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceRequest;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.util.HashMap;
import java.util.Map;

public class ServicesManagerActor extends UntypedActor {

    /**
     * Child actor that all CATALOG_REQUEST messages are forwarded to; created in preStart and
     * stopped in aroundPostStop.
     */
    private ActorRef catalogActor;
    /**
     * Maps a fully qualified service name to its child actor; stays null until preStart runs, and
     * at most one actor is kept per name.
     */
    private Map<String, ActorRef> serviceActorsByName = null;
    /**
     * Static, so every instance of this actor writes to the same server logger.
     */
    private static Logger logger = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    /**
     * Filled once when the class loads; entries are used as log text and as provider and type
     * names in the equalsIgnoreCase checks below.
     */
    private static final String[] lookupStrings;

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", ""};
        lookupStrings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            lookupStrings[i] = decode(encoded[i]);
        }
    }

    // strings are stored XOR-masked with a repeating five-value key
    private static String decode(String encoded) {
        // Works on a copy of the characters, so each position is XORed with the key picked by its
        // index mod 5; for example index 7 gives 7 % 5 = 2 and key 110.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 100;
                    break;
                case 1:
                    key = 88;
                    break;
                case 2:
                    key = 110;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 118;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned, so equal decoded values share one String instance.
        return new String(chars).intern();
    }

    @Override
    public void preStart() throws Exception {
        //start catalog actor
        logger.debug(lookupStrings[0]);
        // Created through getContext, so the catalog actor is a child of this actor.
        catalogActor = getContext().actorOf(Props.create(ESRICatalogServerActor.class));
        serviceActorsByName = new HashMap<String, ActorRef>();
    }

    @Override
    public void aroundPostStop() {
        logger.debug(lookupStrings[10]);
        context().stop(catalogActor);
        serviceActorsByName.clear();
    }

    @Override
    public void onReceive(Object message) throws Exception {
        // Anything that is not a Message is dropped without a reply.
        if (!(message instanceof Message)) {
            return;
        }
        // Message types with no case here fall out of the switch and get no reply.
        switch (((Message) message).type) {
            case SERVICE_REQUEST:
                // Assumes a SERVICE_REQUEST always carries a ServiceRequest; its fqsn must match a
                // map key exactly, since HashMap lookup is case-sensitive.
                String fqsn = ((ServiceRequest) ((Message) message).messageData).fqsn;
                if (serviceActorsByName.containsKey(fqsn)) {
                    // Forwarding with getSender() keeps the original caller as sender, so the
                    // service actor answers the caller, not this actor.
                    serviceActorsByName.get(fqsn).tell(message, getSender());
                } else {
                    replyServiceNotFound((Message) message);
                }
                break;
            case MANAGEMENT_REQUEST:
                String folderName = ((ManagementRequest) ((Message) message).messageData).folderName;
                String serviceName = ((ManagementRequest) ((Message) message).messageData).serviceName;
                String serviceType = ((ManagementRequest) ((Message) message).messageData).serviceType;
                // Used only by the single-service branch, as the map key for START, STOP and
                // STATS.
                String fqServiceName = ServiceNameBuilder.buildFQServiceName(folderName, serviceName, serviceType);
                ManagementRequest.Resource resource = ((ManagementRequest) ((Message) message).messageData).resource;
                ManagementRequest.Event event = ((ManagementRequest) ((Message) message).messageData).event;

                if (resource == ManagementRequest.Resource.SERVICES_MANAGER) {
                    //init : create all service actors
                    if (event == ManagementRequest.Event.INITIALIZE) {
                        SiteManager sm = SiteManager.getInstance();
                        if (sm.isSiteReady()) {
                            ServiceManager svcm = sm.getServiceManager();
                            for (Folder folder : svcm.getAllFolders()) {
                                for (Service service : svcm.getAllServices(folder.getName())) {
                                    // A service is picked only if its configured state is STARTED
                                    // and its provider matches one of two names; in test mode the
                                    // second provider check is skipped, so any started service
                                    // qualifies.
                                    if ((service.getConfiguredState() == State.STARTED)
                                            && (service.getProvider().equalsIgnoreCase(lookupStrings[7])
                                            ||
                                            (service.getProvider().equalsIgnoreCase(lookupStrings[1])
                                                    || GPJobExecutorSingleton.testMode)
                                    )
                                            ) {
                                        String serviceFqsn = ServiceNameBuilder.buildFQServiceName(folder.getName(), service.getName(), service.getType());

                                        // Names already in the map are skipped, so a repeated
                                        // INITIALIZE adds only the services that have no actor
                                        // yet.
                                        if (!serviceActorsByName.containsKey(serviceFqsn)) {
                                            logger.debug(lookupStrings[3] + serviceFqsn + "");

                                            ActorRef serviceActor = null;
                                            // The type check decides between a GPServiceActor and
                                            // a GenericServiceActor; both get folder, name and
                                            // type as constructor arguments.
                                            if (service.getType().equalsIgnoreCase(lookupStrings[8])) {
                                                serviceActor = getContext().actorOf(Props.create(GPServiceActor.class, folder.getName(), service.getName(), service.getType()));
                                            } else {
                                                serviceActor = getContext().actorOf(Props.create(GenericServiceActor.class, folder.getName(), service.getName(), service.getType()));
                                            }
                                            if (serviceActor != null) {
                                                serviceActorsByName.put(serviceFqsn, serviceActor);
                                            }
                                        }

                                    }
                                    // In test mode the inner loop stops after the first service of
                                    // a folder, whether or not it was picked.
                                    if (GPJobExecutorSingleton.testMode) {
                                        break;
                                    }
                                }

                                // In test mode only the first folder is examined.
                                if (GPJobExecutorSingleton.testMode) {
                                    break;
                                }
                            }
                        }
                        // The reply is SUCCEEDED whether or not the site was ready and whether or
                        // not any actor was created.
                        Message response = Message.buildManagementResponse(ManagementResponse.ResponseStatus.SUCCEEDED, null);
                        getSender().tell(response, getSelf());
                    } else if (event == ManagementRequest.Event.INITIALIZE_TEST) {
                        // INITIALIZE_TEST creates nothing and only answers SUCCEEDED.
                        Message response = Message.buildManagementResponse(ManagementResponse.ResponseStatus.SUCCEEDED, null);
                        getSender().tell(response, getSelf());
                    } else if (event == ManagementRequest.Event.STOP) {
                        logger.debug(lookupStrings[6]);
                        // In test mode only the first actor in iteration order is stopped, yet the
                        // whole map is cleared below.
                        for (ActorRef serviceActor : serviceActorsByName.values()) {
                            context().stop(serviceActor);
                            if (GPJobExecutorSingleton.testMode) {
                                break;
                            }
                        }
                        serviceActorsByName.clear();
                        Message response = Message.buildManagementResponse(ManagementResponse.ResponseStatus.SUCCEEDED, null);
                        getSender().tell(response, getSelf());
                    } else {
                        // Any other event sent to the services manager gets the not-found
                        // exception reply.
                        replyServiceNotFound((Message) message);
                    }

                } else if (resource == ManagementRequest.Resource.SERVICE) {
                    if (event == ManagementRequest.Event.START) {
                        // getService may return null, in which case no actor is created but the
                        // reply below is still SUCCEEDED.
                        Service service = SiteManager.getInstance().getServiceManager().getService(folderName, serviceName, serviceType);
                        if (service != null && (service.getProvider().equalsIgnoreCase(lookupStrings[5]) ||
                                service.getProvider().equalsIgnoreCase(lookupStrings[2]))) {
                            logger.debug(lookupStrings[9] + fqServiceName + "");
                            // A START for a name that already has an actor leaves the existing
                            // actor in place.
                            if (!serviceActorsByName.containsKey(fqServiceName)) {
                                ActorRef serviceActor = null;
                                if (serviceType.equalsIgnoreCase(lookupStrings[4])) {
                                    serviceActor = getContext().actorOf(Props.create(GPServiceActor.class, folderName, serviceName, serviceType));
                                } else {
                                    serviceActor = getContext().actorOf(Props.create(GenericServiceActor.class, folderName, serviceName, serviceType));
                                }
                                if (serviceActor != null) {
                                    serviceActorsByName.put(fqServiceName, serviceActor);
                                }
                            }
                        }
                        Message response = Message.buildManagementResponse(ManagementResponse.ResponseStatus.SUCCEEDED, null);
                        getSender().tell(response, getSelf());
                    } else if (event == ManagementRequest.Event.STOP && serviceActorsByName.containsKey(fqServiceName)) {
                        // The actor is stopped and removed together, so a later START for the same
                        // name creates a fresh actor.
                        context().stop(serviceActorsByName.get(fqServiceName));
                        serviceActorsByName.remove(fqServiceName);
                        Message response = Message.buildManagementResponse(ManagementResponse.ResponseStatus.SUCCEEDED, null);
                        getSender().tell(response, getSelf());
                    } else {
                        // stats requests are answered by the service actor itself
                        if (event == ManagementRequest.Event.STATS && serviceActorsByName.containsKey(fqServiceName)) {
                            serviceActorsByName.get(fqServiceName).tell(message, getSender());
                        } else {
                            replyServiceNotFound((Message) message);
                        }
                    }

                }
                // a resource that is neither a single service nor the services manager ends with a not-found reply
                if (resource != ManagementRequest.Resource.SERVICE && resource != ManagementRequest.Resource.SERVICES_MANAGER) {
                    replyServiceNotFound((Message) message);
                }
                break;
            case CATALOG_REQUEST:
                // Forwarded with the original sender, so the catalog actor replies straight to the
                // requester.
                catalogActor.tell(message, getSender());

                break;

            case EXCEPTION:
                // EXCEPTION messages are only logged; no reply is sent.
                Exception ex = (Exception) ((Message) message).messageData;
                logger.debug(ex);
                break;
        }
    }

    private void replyServiceNotFound(Message m) {
        // Counts down the latch carried by the incoming request before the exception message is
        // sent back.
        m.waitTimeoutLatch.countDown();
        Message response = new Message();
        response.type = Message.MessageType.EXCEPTION;
        response.messageData = new Exception(AgsadminLogCode.SERVICE_NOT_FOUND.message());
        // Sent to the sender of the message being handled, with this actor as sender of the reply.
        getSender().tell(response, getSelf());
    }
}
