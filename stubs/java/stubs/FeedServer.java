// A stand-in for the app's servers, which can't be reached here: it answers every request the app
// makes on 127.0.0.1, plain HTTP on port 80 and HTTPS on 443 (with the build's target/stubs.jks),
// from the data in stubs/data. The hosts reach it through -Djdk.net.hosts.file=stubs/hosts.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FeedServer {
	private static boolean started;
	private static Feeds feeds;
	private static byte[] placeholder;
	private static final List<String> ENQUIRIES = new CopyOnWriteArrayList<>();

	/**
	 * Starts the server once per JVM. Robolectric loads this class again in each sandbox: a
	 * later copy finds the ports taken and leaves the first one serving.
	 */
	public static synchronized void start() {
		if (started) return;
		started = true;
		try {
			feeds = new Feeds();
			placeholder = Files.readAllBytes(Paths.get(Feeds.DIR + "placeholder.png"));
			HttpServer http;
			HttpsServer https;
			try {
				http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			} catch (BindException e) {
				return;
			}
			try {
				https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			} catch (BindException e) {
				http.stop(0);
				return;
			}
			SSLContext ctx = sslContext();
			// JSSE sets up its key-exchange groups once a JVM, with the providers of that moment: done
			// here, it cannot fail later in a handshake once a test's sandbox has put Conscrypt first.
			ctx.createSSLEngine();
			https.setHttpsConfigurator(new HttpsConfigurator(ctx));
			ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
				Thread t = new Thread(r, "feed-server");
				t.setDaemon(true);
				return t;
			});
			for (HttpServer s : new HttpServer[] { http, https }) {
				s.createContext("/", FeedServer::handle);
				s.setExecutor(pool);
			}
			// The servers' dispatcher threads take their daemon flag from the thread that starts
			// them, so a daemon thread starts them and they never keep the JVM alive.
			Thread t = new Thread(() -> {
				http.start();
				https.start();
			});
			t.setDaemon(true);
			t.start();
			t.join();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The enquiries received, each as its decoded form fields: name=value; name=value. */
	public static List<String> enquiries() {
		return new ArrayList<>(ENQUIRIES);
	}

	private static SSLContext sslContext() throws Exception {
		char[] pass = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/stubs.jks"))) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private static void handle(HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getPath();
			Map<String, String> q = form(x.getRequestURI().getRawQuery());
			String file = path.substring(path.lastIndexOf('/') + 1);
			String lang = q.getOrDefault("lang", "");
			boolean en = file.endsWith("_en.php") || lang.toLowerCase().startsWith("en");
			switch (file.replace("_en.php", ".php")) {
			case "homelistv3.php":
				xml(x, feeds.home(en, lang));
				break;
			case "property_search.php":
				xml(x, feeds.search(q, en));
				break;
			case "property_detail2v.php":
				xml(x, feeds.detail(q.get("ref"), en));
				break;
			case "agent_login.php":
				xml(x, feeds.agentLogin(q.get("pwd")));
				break;
			case "agent2v.php":
				xml(x, feeds.agentList(q, lang));
				break;
			case "tran_search.php":
				xml(x, feeds.tranSearch(q, en));
				break;
			case "tranp_search.php":
				xml(x, feeds.tranpSearch(q, en));
				break;
			case "tranp_detail.php":
				xml(x, feeds.tranpDetail(q.get("ref"), en));
				break;
			case "exrate.php":
				send(x, 200, "application/json", Files.readAllBytes(Paths.get(Feeds.DIR + "rate.json")));
				break;
			case "enquiry.php":
				enquiry(x, q);
				break;
			case "upload_photo.php":
				upload(x);
				break;
			default:
				if (path.startsWith("/img/")) image(x, path);
				else if (path.startsWith("/agent/rss/adminlogin")) adminLogin(x, q);
				else if (path.equals("/stub/enquiries")) text(x, 200, String.join("\n", ENQUIRIES));
				else text(x, 404, "Not Found");
			}
		} catch (Exception e) {
			e.printStackTrace();
			text(x, 500, "Error");
		}
	}

	private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) x.getResponseBody().write(body);
		x.close();
	}

	private static void xml(HttpExchange x, String body) throws IOException {
		send(x, 200, "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void text(HttpExchange x, int code, String body) throws IOException {
		send(x, code, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	static Map<String, String> form(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		if (s == null) return m;
		for (String kv : s.split("&")) {
			if (kv.isEmpty()) continue;
			int i = kv.indexOf('=');
			m.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
		}
		return m;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** The parts of a multipart/form-data body by name; a text field's value is its UTF-8 bytes. */
	static Map<String, byte[]> multipart(byte[] body, String contentType) {
		Map<String, byte[]> parts = new LinkedHashMap<>();
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
		if (!b.find()) return parts;
		byte[] delim = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			int next = indexOf(body, delim, start);
			if (next < 0) break;
			String part = new String(body, start, next - start, StandardCharsets.ISO_8859_1);
			int h = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (h >= 0 && name.find() && name.start() < h)
				parts.put(name.group(1), Arrays.copyOfRange(body, start + h + 4, Math.max(start + h + 4, next - 2)));
			pos = next;
		}
		return parts;
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j]) continue outer;
			return i;
		}
		return -1;
	}

	private static void enquiry(HttpExchange x, Map<String, String> q) throws IOException {
		if (!x.getRequestMethod().equals("POST")) {
			text(x, 405, "POST only");
			return;
		}
		byte[] body = x.getRequestBody().readAllBytes();
		String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
		Map<String, String> fields = new LinkedHashMap<>(q);
		if (type.startsWith("multipart/")) {
			for (Map.Entry<String, byte[]> e : multipart(body, type).entrySet())
				fields.put(e.getKey(), new String(e.getValue(), StandardCharsets.UTF_8));
		} else fields.putAll(form(new String(body, StandardCharsets.UTF_8)));
		StringBuilder line = new StringBuilder();
		for (Map.Entry<String, String> e : fields.entrySet())
			line.append(line.length() == 0 ? "" : "; ").append(e.getKey()).append('=').append(e.getValue().replaceAll("\\s*[\r\n]+\\s*", " "));
		ENQUIRIES.add(line.toString());
		System.out.println("Enquiry: " + line);
		text(x, 200, "OK");
	}

	private static void upload(HttpExchange x) throws IOException {
		if (!x.getRequestMethod().equals("POST")) {
			text(x, 405, "POST only");
			return;
		}
		Map<String, byte[]> parts = multipart(x.getRequestBody().readAllBytes(), String.valueOf(x.getRequestHeaders().getFirst("Content-Type")));
		String ref = parts.containsKey("ref") ? new String(parts.get("ref"), StandardCharsets.UTF_8).trim() : "";
		byte[] photo = parts.get("photo");
		if (Feeds.find(feeds.listings, "ref", ref) == null || photo == null || photo.length == 0) {
			text(x, 400, "ERROR");
			return;
		}
		feeds.uploads.computeIfAbsent(ref, k -> new CopyOnWriteArrayList<>()).add(photo);
		System.out.println("Photo uploaded for " + ref + ": " + photo.length + " bytes");
		text(x, 200, "OK");
	}

	/** An uploaded photo (img/upload/REF_N.jpg) or, for every other image, the placeholder. */
	private static void image(HttpExchange x, String path) throws IOException {
		Matcher m = Pattern.compile("^/img/upload/(.+)_(\\d+)\\.jpg$").matcher(path);
		if (m.find()) {
			List<byte[]> up = feeds.uploads.get(m.group(1));
			int i = Integer.parseInt(m.group(2));
			if (up != null && i >= 1 && i <= up.size()) {
				send(x, 200, "image/jpeg", up.get(i - 1));
				return;
			}
			text(x, 404, "Not Found");
			return;
		}
		send(x, 200, "image/png", placeholder);
	}

	/** The branch admin's check: Basic auth with the branch's admin password, answered with a code. */
	private static void adminLogin(HttpExchange x, Map<String, String> q) throws Exception {
		String sysid = q.getOrDefault("sysid", "");
		String pass = feeds.adminPassword(sysid);
		String auth = x.getRequestHeaders().getFirst("Authorization");
		String given = null;
		try {
			if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6))
				given = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
		}
		if (pass == null || !("USERNAME_CBX2287:" + pass).equals(given)) {
			x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"admin\"");
			text(x, 401, "Unauthorized");
			return;
		}
		byte[] d = MessageDigest.getInstance("MD5").digest(("LOGIN_OK_B7v" + q.getOrDefault("agtcode", "") + sysid).getBytes(StandardCharsets.UTF_8));
		text(x, 200, String.format("%032x", new BigInteger(1, d)));
	}
}
