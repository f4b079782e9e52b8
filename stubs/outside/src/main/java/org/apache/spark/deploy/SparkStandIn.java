/*
 * Stand-in for the Spark standalone master and worker processes (Spark is a cluster engine and is not
 * rebuilt here). Started as "java -cp <outside jar> org.apache.spark.deploy.SparkStandIn <args>" with the
 * arguments of a Spark master ("--host <host> --port <port>") or worker ("<master url> --cores <n>
 * --memory <m>"): it holds the port it is given (any free port when none is given) on the given host
 * (loopback when none is given), accepts and closes connections, and exits when it is stopped (killed).
 */
package org.apache.spark.deploy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SparkStandIn {
	public static void main(String[] args) throws IOException {
		String host = null;
		int port = 0;
		for (int i = 0; i + 1 < args.length; i++) {
			if ("--host".equals(args[i])) {
				host = args[i + 1];
			} else if ("--port".equals(args[i])) {
				port = Integer.parseInt(args[i + 1]);
			}
		}
		InetAddress address = host == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(host);
		try (ServerSocket server = new ServerSocket()) {
			server.bind(new InetSocketAddress(address, port));
			System.out.println(server.getLocalSocketAddress());
			while (true) {
				try (Socket socket = server.accept()) {
					// nothing is served
				}
			}
		}
	}
}
