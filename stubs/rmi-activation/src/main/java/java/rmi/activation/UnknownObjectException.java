/* Stand-in for java.rmi.activation.UnknownObjectException (see Activatable). */
package java.rmi.activation;

public class UnknownObjectException extends ActivationException {
	/**
	 * The JDK class declares a different serialVersionUID, so this stub's serialized form does not
	 * match the real class's.
	 */
	private static final long serialVersionUID = 1L;

	public UnknownObjectException(String s) {
		super(s);
	}
}
