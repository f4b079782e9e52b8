/*
 * Stand-in for the java.rmi.activation API that JDK 17 no longer ships (signatures as in Java 16).
 * There is no activation daemon here: an activatable object is exported as a plain RMI object.
 */
package java.rmi.activation;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteServer;
import java.rmi.server.UnicastRemoteObject;

public abstract class Activatable extends RemoteServer {
	private static final long serialVersionUID = 1L;
	private final ActivationID id;

	protected Activatable(ActivationID id, int port) throws RemoteException {
		this.id = id;
		UnicastRemoteObject.exportObject(this, port);
	}

	protected ActivationID getID() {
		return id;
	}

	/**
	 * Unlike the JDK method, which revokes the id's registration, a non-null id does nothing here.
	 */
	public static void unregister(ActivationID id) throws UnknownObjectException, ActivationException, RemoteException {
		if (id == null) {
			throw new UnknownObjectException("no activation id");
		}
	}

	public static boolean unexportObject(Remote obj, boolean force) throws NoSuchObjectException {
		return UnicastRemoteObject.unexportObject(obj, force);
	}
}
