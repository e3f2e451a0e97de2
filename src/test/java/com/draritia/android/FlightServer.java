/*
 * Starts the flight service as a child java process on a free local port, once per JVM. It waits
 * for a line containing "ready", then sets http.proxyHost and http.proxyPort so the app's HTTP
 * requests go through it. The proxy port property also serves as the started flag, so any later
 * call simply returns that port. The method is synchronized so that concurrent callers cannot
 * start two processes.
 */
package com.draritia.android;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/**
 * Starts the flight-service stand-in (stubs/server) once per JVM on a free local port and points
 * the JVM's proxy setting at it, which is how the app reaches it.
 */
public final class FlightServer {

	public static synchronized int start() throws Exception {
		if (System.getProperty("http.proxyPort") != null) {
			return Integer.getInteger("http.proxyPort");
		}
		int port;
		// Binding port 0 lets the OS pick a free port; the socket is closed again so the child
		// process can bind that port itself.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String java = System.getProperty("java.home") + "/bin/java";
		Process process = new ProcessBuilder(java, "stubs/server/FlightService.java", String.valueOf(port))
				.redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		String line;
		// Output before the ready line is echoed to the console. If the stream ends first, the
		// process has exited and line is null.
		while ((line = out.readLine()) != null && !line.contains("ready")) {
			System.out.println(line);
		}
		if (line == null) {
			throw new IllegalStateException("flight service did not start");
		}
		// Keeps draining the child's output so that it cannot block on a full pipe.
		new Thread(() -> out.lines().forEach(l -> { }), "flight-service-output").start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		return port;
	}
}
