/*
 * Stand-in for the PDD price server of 002_peltalor (a host), as far as the PTA login asks it:
 * the login window's connection check (a TCP connect) and PddSubscriptionTester (one line with
 * the environment name, LIVE or TEST; one line back, "OK ..." when the environment has price
 * subscriptions). The subscriptions come from subscriptions.properties (classpath
 * standin/pdd/, or the directory of -Dstandin.pdd.dir). Loopback only.
 * Start: java standin.pdd.PddServer [port]   (else -Dstandin.pdd.port, default 18110)
 */
package standin.pdd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class PddServer implements Runnable {

	private final ServerSocket serverSocket;

	public PddServer(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void start() {
		Thread t = new Thread(this, "PddServer");
		t.setDaemon(true);
		t.start();
	}

	public void close() throws IOException {
		serverSocket.close();
	}

	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket s = serverSocket.accept();
				new Thread(new Runnable() {
					public void run() {
						serve(s);
					}
				}, "PddServer-client").start();
			} catch (IOException e) {
				if (!serverSocket.isClosed())
					System.err.println("PddServer: " + e);
			}
		}
	}

	private void serve(Socket s) {
		try {
			s.setSoTimeout(30000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
			String environment = in.readLine();
			if (environment == null)
				return; // a connection check only
			String reply = reply(environment.trim());
			System.out.println("PddServer: subscriptions for " + environment + " -> " + reply);
			Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.US_ASCII);
			out.write(reply + "\n");
			out.flush();
		} catch (IOException e) {
			System.err.println("PddServer: " + e);
		} finally {
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * "OK" and the environment's subscribed markets, or "NONE" when it has none.
	 */
	String reply(String environment) throws IOException {
		String markets = subscriptions().getProperty(environment.toUpperCase(), "").trim();
		return markets.length() > 0 ? "OK " + markets : "NONE";
	}

	private static Properties subscriptions() throws IOException {
		Properties p = new Properties();
		String dir = System.getProperty("standin.pdd.dir");
		InputStream in = dir != null ? new FileInputStream(new File(dir, "subscriptions.properties"))
				: PddServer.class.getResourceAsStream("/standin/pdd/subscriptions.properties");
		if (in == null)
			throw new IOException("standin/pdd/subscriptions.properties not found");
		try {
			p.load(in);
		} finally {
			in.close();
		}
		return p;
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("standin.pdd.port", "18110"));
		PddServer server = new PddServer(port);
		System.out.println("PDD price server stand-in on 127.0.0.1:" + server.getPort());
		server.run();
	}
}
