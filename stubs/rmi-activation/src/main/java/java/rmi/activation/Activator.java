/* Stand-in for java.rmi.activation.Activator (see Activatable); nothing activates here. */
package java.rmi.activation;

import java.rmi.Remote;

/**
 * There is no activate method, unlike the JDK interface.
 */
public interface Activator extends Remote {
}
