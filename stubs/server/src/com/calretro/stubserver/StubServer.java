package com.calretro.stubserver;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in server for every outside server the code calls (JDK only). It listens on 127.0.0.1 as the
 * JVM's http and https proxy: plain http requests carry the absolute URL; for https it answers CONNECT
 * and speaks TLS itself with the certificate the build makes from stubs/server/hosts.txt. It hands each
 * request to the handler registered for its host and path (Handlers.registerAll).
 * Alone: java -cp target/test-classes com.calretro.stubserver.StubServer PORT
 */
public class StubServer {
	public static final String STORE_PASSWORD = "changeit";
	private static StubServer started;

	private final Map<String, List<Object[]>> hosts = new LinkedHashMap<>();
	private final ServerSocket server;
	private SSLContext tls;

	public StubServer(int port) throws IOException {
		Handlers.registerAll(this);
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this::acceptLoop, "stub-server");
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	/** Serves a host (known even with no handler yet: its unknown paths get 404, not 502). */
	public void host(String host) {
		hosts.computeIfAbsent(host.toLowerCase(), h -> new ArrayList<>());
	}

	/** Registers a handler for host and a path pattern in which * stands for one path segment. */
	public void add(String host, String pathPattern, Handler handler) {
		host(host);
		String regex = ("\\Q" + pathPattern + "\\E").replace("*", "\\E[^/]*\\Q");
		hosts.get(host.toLowerCase()).add(new Object[] {Pattern.compile(regex), handler});
	}

	/** Tests and the start command: starts the server once on a free port and points this JVM at it. */
	public static synchronized int ensureStarted() {
		try {
			if (started == null) {
				started = new StubServer(0);
				String port = String.valueOf(started.port());
				System.setProperty("http.proxyHost", "127.0.0.1");
				System.setProperty("http.proxyPort", port);
				System.setProperty("https.proxyHost", "127.0.0.1");
				System.setProperty("https.proxyPort", port);
				if (System.getProperty("javax.net.ssl.trustStore") == null) {
					System.setProperty("javax.net.ssl.trustStore", keyStorePath());
					System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
				}
			}
			return started.port();
		} catch (IOException e) {
			throw new IllegalStateException("stub server did not start", e);
		}
	}

	public static void main(String[] args) throws Exception {
		StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8888);
		System.out.println("stub server: proxy on 127.0.0.1:" + s.port() + ", data " + Data.file("").toAbsolutePath()
				+ ", key store " + keyStorePath());
		Thread.currentThread().join();
	}

	static String keyStorePath() {
		return System.getProperty("stubserver.keystore", "target/stubserver/keystore.p12");
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				Thread t = new Thread(() -> serve(socket), "stub-server-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			String[] line = requestLine(in);
			Map<String, String> headers = readHeaders(in);
			if (line == null) {
				return;
			}
			if (line[0].equals("CONNECT")) {
				String host = line[1].replaceAll(":\\d+$", "").toLowerCase();
				if (!hosts.containsKey(host)) {
					log(502, "CONNECT", host, "");
					write(out, Response.text(502, "stub server: host " + host + " is not served"));
					return;
				}
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				SSLSocket ssl = (SSLSocket) tls().getSocketFactory().createSocket(s, host, s.getPort(), false);
				ssl.setUseClientMode(false);
				in = new BufferedInputStream(ssl.getInputStream());
				out = ssl.getOutputStream();
				line = requestLine(in);
				headers = readHeaders(in);
				write(out, dispatch(line[0], host, line[1], headers, in), headers);
				ssl.close();
				return;
			}
			// a proxy request names the absolute URL; a direct one only the path, with the host in its header
			String target = line[1], host = headers.getOrDefault("host", "");
			int scheme = target.indexOf("://");
			if (scheme > 0) {
				int slash = target.indexOf('/', scheme + 3);
				host = target.substring(scheme + 3, slash < 0 ? target.length() : slash);
				target = slash < 0 ? "/" : target.substring(slash);
			}
			write(out, dispatch(line[0], host.replaceAll(":\\d+$", "").toLowerCase(), target, headers, in), headers);
		} catch (IOException e) {
			// the client went away
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** target: the raw path and query, e.g. /a/b?c=d */
	private Response dispatch(String method, String host, String target, Map<String, String> headers, InputStream in)
			throws IOException {
		int q = target.indexOf('?');
		String path = q < 0 ? target : target.substring(0, q), query = q < 0 ? null : target.substring(q + 1);
		byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0").trim()));
		List<Object[]> handlers = hosts.get(host);
		if (handlers == null) {
			log(502, method, host, path);
			return Response.text(502, "stub server: host " + host + " is not served");
		}
		String p = path == null || path.isEmpty() ? "/" : path;
		for (Object[] h : handlers) {
			if (((Pattern) h[0]).matcher(p).matches()) {
				try {
					return ((Handler) h[1]).handle(new Request(method, host, p, query, headers, body));
				} catch (Exception e) {
					e.printStackTrace();
					return Response.text(500, "stub server: " + host + p + " failed: " + e);
				}
			}
		}
		log(404, method, host, p);
		return Response.text(404, "stub server: " + method + " " + host + p + " is not served");
	}

	private static void log(int status, String method, String host, String path) {
		System.err.println("stub server: " + status + " " + method + " " + host + path);
	}

	private static void write(OutputStream out, Response r) throws IOException {
		write(out, r, new LinkedHashMap<String, String>());
	}

	/** Answers gzip-compressed when the request accepts it (Accept-Encoding: gzip), as the real servers do. */
	private static void write(OutputStream out, Response r, Map<String, String> requestHeaders) throws IOException {
		byte[] body = r.body;
		String encoding = "";
		if (requestHeaders.getOrDefault("accept-encoding", "").contains("gzip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
				gzip.write(body);
			}
			body = zipped.toByteArray();
			encoding = "\r\nContent-Encoding: gzip";
		}
		String head = "HTTP/1.1 " + r.status + " " + (r.status < 400 ? "OK" : "Error") + "\r\nContent-Type: " + r.contentType
				+ encoding + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				b.write(c);
			}
		}
		return b.toString(StandardCharsets.UTF_8);
	}

	/** The method and the target of "METHOD target HTTP/1.1", or null. */
	private static String[] requestLine(InputStream in) throws IOException {
		String l = readLine(in);
		int a = l.indexOf(' '), b = l.lastIndexOf(' ');
		return a > 0 && b > a ? new String[] {l.substring(0, a), l.substring(a + 1, b)} : null;
	}

	private static Map<String, String> readHeaders(InputStream in) throws IOException {
		Map<String, String> headers = new LinkedHashMap<>();
		for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
			int colon = h.indexOf(':');
			if (colon > 0) {
				headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
			}
		}
		return headers;
	}

	/** The server side of TLS, from the build's key store; warns of served hosts its certificate lacks. */
	private synchronized SSLContext tls() throws Exception {
		if (tls == null) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (FileInputStream f = new FileInputStream(keyStorePath())) {
				ks.load(f, STORE_PASSWORD.toCharArray());
			} catch (IOException e) {
				throw new IllegalStateException("stub server: no key store " + keyStorePath() + " (mvn test-compile makes it)", e);
			}
			String names = String.valueOf(((X509Certificate) ks.getCertificate(ks.aliases().nextElement()))
					.getSubjectAlternativeNames());
			for (String h : hosts.keySet()) {
				if (!names.contains(", " + h + "]")) {
					System.err.println("stub server: " + h + " is missing in stubs/server/hosts.txt (its certificate)");
				}
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, STORE_PASSWORD.toCharArray());
			SSLContext c = SSLContext.getInstance("TLS");
			c.init(kmf.getKeyManagers(), null, null);
			tls = c;
		}
		return tls;
	}
}
