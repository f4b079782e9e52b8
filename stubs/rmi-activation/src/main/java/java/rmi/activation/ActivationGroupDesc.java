/* Stand-in for java.rmi.activation.ActivationGroupDesc (see Activatable): what a group's process is started with. */
package java.rmi.activation;

import java.io.Serializable;
import java.util.Properties;

/**
 * Unlike the JDK class, there is no equals or hashCode here, so descriptors compare by identity.
 */
public final class ActivationGroupDesc implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Properties props;
	private final CommandEnvironment env;

	public ActivationGroupDesc(Properties overrides, CommandEnvironment cmd) {
		this.props = overrides;
		this.env = cmd;
	}

	public Properties getPropertyOverrides() {
		return props == null ? null : (Properties) props.clone();
	}

	public CommandEnvironment getCommandEnvironment() {
		return env;
	}

	public static class CommandEnvironment implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String command;
		private final String[] options;

		public CommandEnvironment(String cmdpath, String[] argv) {
			this.command = cmdpath;
			this.options = argv == null ? new String[0] : argv.clone();
		}

		public String getCommandPath() {
			return command;
		}

		public String[] getCommandOptions() {
			return options.clone();
		}
	}
}
