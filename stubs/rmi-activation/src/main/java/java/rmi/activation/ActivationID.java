/* Stand-in for java.rmi.activation.ActivationID (see Activatable). */
package java.rmi.activation;

import java.io.Serializable;

public class ActivationID implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Lost when serialized here; the JDK class writes its activator out.
	 */
	private final transient Activator activator;

	public ActivationID(Activator activator) {
		this.activator = activator;
	}
}
