package com.esri.arcgis.discovery.admin.rediscovery.actors;

import akka.actor.UntypedActor;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.WsdlRequest;
import com.esri.arcgis.discovery.WsdlResponse;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message;
import com.esri.arcgis.discovery.admin.rediscovery.util.RemoteCatalog;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceRequest;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.AGSCapacityException;
import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.servicelib.ServerContextType;
import com.esri.arcgis.discovery.servicelib.UtilityObject;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.WSDLUtil;

import java.io.File;
import java.rmi.ConnectException;
import java.rmi.RemoteException;
import java.util.ArrayList;

/**
 * Actor that answers catalog requests through a remote catalog utility object
 * running in its own server context.
 */
public class ESRICatalogServerActor extends UntypedActor {
    //the isolation level the catalog context runs at
    private String isolationLevel = null;
    /**
     * Holds the context that hosts the catalog; startCatalog sets it, and stopCatalog releases it
     * and sets it back to null.
     */
    private ServerContext serverContext = null;
    /**
     * A null value means no catalog is running; onReceive checks this before each non-WSDL request
     * and starts one on demand, and stopCatalog resets it to null.
     */
    private UtilityObject utilityObject = null;
    /**
     * Each actor instance builds its own logger once, from the default log, etc and stats
     * directories.
     */
    private Logger logger = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
                                                          PathFinder.getDefaultStatsDir());
    public static final String MAX_INST_PER_CTXT_PROP = "";

    @Override
    public void preStart() throws Exception {
    }

    /**
     * Unwraps a Message into a ServiceRequest and then its Request; a non-Message object or a null
     * request is dropped without any reply. WSDL requests are answered locally without touching
     * the catalog. Every other request goes to the remote utility object, and the result goes back
     * to the sender as a CATALOG_RESPONSE.
     */
    @Override
    public void onReceive(Object message) throws Exception {
        Message msg = null;
        ServiceRequest request = null;
        Request req = null;
        Response resp = null;
        try {
            if (message instanceof Message) {
                msg = (Message) message;
                // If messageData is not a ServiceRequest, this cast throws ClassCastException,
                // which the generic Exception handler below logs and rethrows.
                request = (ServiceRequest) msg.messageData;
                if (request != null) {
                    req = request.request;
                }
                // The sender gets no reply in this case, so a caller waiting on an answer will not
                // hear back.
                if (req == null) {
                    return;  //ignore this
                } else if (req instanceof WsdlRequest) {
                    //return the wsdl for the service catalog
                    resp = handleWsdlRequest((WsdlRequest) req);
                } else {
                    // Lazily creates the catalog on the first real request, or again after
                    // stopCatalog has cleared it.
                    if (utilityObject == null) {
                        logger.log(Level.SEVERE, AgsadminLogCode.SO_INSTANCE_CRASHED.params(lookupStrings[20]),
                                   new String[0]);
                        //start up a new catalog
                        startCatalog();
                    }
                    resp = utilityObject.handleRequest(req);
                }
                msg = Message.buildServiceResponse(resp, Message.MessageType.CATALOG_RESPONSE);
                // Send the message back to the client
                this.getSender().tell(msg, this.getSelf());

            }

        } catch (ConnectException e) {
            // ConnectException is a subclass of RemoteException, so it must be caught first. It is
            // treated as a dead catalog: the request is retried once against a fresh one.
            logger.log(Level.SEVERE, AgsadminLogCode.SO_INSTANCE_CRASHED.params(lookupStrings[21]), new String[0]);
            // startCatalog and retry request
            try {
                // Builds a new context and utility object, then resends the same req. If this
                // second attempt fails for any reason, the failure is wrapped and rethrown.
                startCatalog();
                resp = utilityObject.handleRequest(req);
                this.getSender().tell(Message.buildServiceResponse(resp, Message.MessageType.CATALOG_RESPONSE), this.getSelf());
            } catch (Exception e2) {
                throw new Exception(e2);
            }
        } catch (RemoteException rme) {
            // Any other remote failure tears the catalog down, so the null check on the next
            // message starts a fresh one.
            logger.log(Level.SEVERE, AgsadminLogCode.REQUEST_PROCESSING_FAILED.params(lookupStrings[19]),
                       new String[0]);
            logger.debug(rme);
            stopCatalog();

            // Rethrowing hands the failure to the actor's supervisor; the remote exception's text
            // is appended to the logged message.
            throw new Exception(AgsadminLogCode.REQUEST_PROCESSING_FAILED.params(lookupStrings[18]).message() + rme);
        } catch (Exception e) {
            LogCode logCode = AgsadminLogCode.REQUEST_PROCESSING_FAILED.params(lookupStrings[17]);
            logger.log(Level.SEVERE, logCode, e);
            throw new Exception(AgsadminLogCode.REQUEST_PROCESSING_FAILED.params(lookupStrings[16]).message() + e);
        }
    }  //end of method onReceive()


    /**
     * Akka calls this when the actor stops, so the remote catalog and its context are shut down
     * along with the actor.
     */
    @Override
    public void aroundPostStop() {
        stopCatalog();
    }

    /**
     * Get the service catalog WSDL
     *
     * @param request the WSDL request holding the request URL
     * @return the response carrying the WSDL
     * @throws Exception if the WSDL cannot be built
     */
    protected Response handleWsdlRequest(WsdlRequest request) throws Exception {
        // The schema directory is passed with a trailing separator so file names can be appended
        // to it directly.
        String wsdl = WSDLUtil
                .getWSDLForServiceCatalog(request.getRequestURL(), PathFinder.getXmlSchemaDir() + File.separator);
        return new WsdlResponse(wsdl);
    }

    /**
     * Creates the server context and the remote catalog utility object inside it.
     */
    private void startCatalog() throws AGSException, AGSCapacityException, RemoteException {
        // Test mode changes both the fallback isolation level and how the context type is chosen
        // below.
        boolean inTestMode = GPJobExecutorSingleton.testMode;
        // These start as one instance in a high-isolation context, and the level checks below may
        // change them.
        int maxInstances = 1;
        ServerContextType ctxtType = ServerContextType.HIGH_ISOLATION;
        //set up the context for the catalog
        logger.debug(lookupStrings[3] + isolationLevel + "");
        try {
            // The isolation level is reassigned from the lookup table on every start, so a value
            // from an earlier start is not reused.
            isolationLevel = lookupStrings[13];
        } catch (IllegalArgumentException iae) {
            logger.log(Level.WARNING, AgsadminLogCode.MISSING_ISOLATION_LEVEL_PROPERTY.params(lookupStrings[5]),
                       new String[0]);
            isolationLevel = null;
        }

        //default the isolation level when it is not set or not a known value
        if (isolationLevel == null) {
            // With no level set, this entry is used as the default.
            isolationLevel = lookupStrings[9];
        } else if (!isolationLevel.equalsIgnoreCase(lookupStrings[14])
                && !isolationLevel.equalsIgnoreCase(lookupStrings[12]) && !isolationLevel
                .equalsIgnoreCase(lookupStrings[4])) {
            // A level that matches none of the three accepted entries falls back to one default in
            // test mode and to another otherwise.
            if (inTestMode) {
                isolationLevel = lookupStrings[9];

            } else {
                isolationLevel = lookupStrings[6];

            }
        }

        // Only this level raises the instance count from 1 to 8.
        if (isolationLevel == lookupStrings[2]) {
            maxInstances = 8;
        }

        logger.debug(lookupStrings[7]);
        // The in-process level, compared without regard to case, switches the context type to
        // INPROC.
        boolean inProc = isolationLevel.equalsIgnoreCase(lookupStrings[1]);
        if (inProc) {
            ctxtType = ServerContextType.INPROC;
        }
        // A match on this entry gives LOW_ISOLATION; in test mode this can replace an INPROC
        // choice made just above.
        if ((!inProc || inTestMode) && isolationLevel.equalsIgnoreCase(lookupStrings[10])) {
            ctxtType = ServerContextType.LOW_ISOLATION;
        }

        String contextName = lookupStrings[0];

        ArrayList<String> svcNames = new ArrayList<String>();
        // The context serves exactly one named service.
        svcNames.add(lookupStrings[8]);

        // Creates the context with the chosen type and instance count, under the server product
        // code.
        serverContext = ServerContextFactory
                .createContext(ctxtType, maxInstances, EsriProductCode.SERVER, contextName, svcNames);

        logger.debug(lookupStrings[11]);

        // The utility object is created inside the new context by the RemoteCatalog class name, so
        // the context must exist first.
        utilityObject = serverContext.createUtilityObject(RemoteCatalog.class.getName(), null);

    }

    /**
     * Can be called when nothing is running, because each step checks for null, and shutdown and
     * release errors are swallowed so teardown still continues.
     */
    private void stopCatalog() {
        //shutdown the catalog if it exists
        logger.debug(lookupStrings[15]);
        if (utilityObject != null) {
            try {
                utilityObject.shutdown();
            } catch (ConnectException ce) {
                utilityObject = null;
                serverContext = null;

            } catch (Exception e) {
                //ignore
            }
            // Cleared after every shutdown attempt, successful or not, so the next request starts
            // a new catalog.
            utilityObject = null;
        }
        if (serverContext != null) {
            try {
                serverContext.release();
            } catch (Exception e) {
                // ignore
            }
            serverContext = null;
        }
    }

    public static final String ISOLATION_LEVEL_PROP = "";
    public static final String ISOLATION_LEVEL_LOW = "";
    public static final String ISOLATION_LEVEL_HIGH = "";
    public static final String ISOLATION_LEVEL_IN_PROC = "";

    /**
     * Filled once by the static initializer below; the methods above index into it from 0 to 21.
     */
    private static final String[] lookupStrings;

    static {
        // encoded strings, stored in index order
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        // Decodes every entry in order, so index i of lookupStrings comes from index i of encoded.
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        lookupStrings = decoded;
    }

    // XORs each character with a mask chosen by its position
    private static String decode(String encoded) {
        // XORs each character with a mask picked by its position modulo 5. For example, index 7
        // gives 7 % 5 = 2 and uses mask 36. Because XOR undoes itself, applying decode twice
        // returns the input.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 67;
                    break;
                case 1:
                    mask = 27;
                    break;
                case 2:
                    mask = 36;
                    break;
                case 3:
                    mask = 22;
                    break;
                default:
                    mask = 31;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

}  //end of class
