/* Stand-in for java.rmi.activation.ActivationException (see Activatable). */
package java.rmi.activation;

/**
 * The JDK class also has no-argument and cause-taking constructors.
 */
public class ActivationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ActivationException(String s) {
		super(s);
	}
}
