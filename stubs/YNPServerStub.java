/*
 * Stand-in for the YNP push server, which can't be had here: a small working server on the JDK's
 * HTTP server, with no dependency. It speaks the library's wire protocol on /ynp/ and
 * /ynp/sandbox/, each with its own store, and prints one line a request.
 *
 * Run: java stubs/YNPServerStub.java <port> <apiKey> <sharedSecret>
 * Tests and the example start it in-process with start(0, ...) on a free loopback port.
 */
package fr.seldavia.ynp.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class YNPServerStub {

	/** A device as the server knows it. */
	public static class Device {
		public String serverRegistrationId = UUID.randomUUID().toString();
		/** The fields of its last app info that was not to be ignored. */
		public Map<String, String> appInfo = new HashMap<>();
		public long lastSeen;
		/** Discriminator keys by group, "" for the ungrouped ones. */
		public final Map<String, List<String>> keys = new HashMap<>();
		/** Ids of the notifications opened, in the order received. */
		public final List<String> openedIds = new ArrayList<>();
	}

	/** Devices by phone ID: one store for production, one for the sandbox. */
	public final Map<String, Device> production = new HashMap<>(), sandbox = new HashMap<>();
	private final String apiKey;
	private final String sharedSecret;
	private final HttpServer server;

	private YNPServerStub(int port, String apiKey, String sharedSecret) throws IOException {
		this.apiKey = apiKey;
		this.sharedSecret = sharedSecret;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/ynp/", this::handle);
		server.start();
	}

	public static YNPServerStub start(int port, String apiKey, String sharedSecret) throws IOException {
		return new YNPServerStub(port, apiKey, sharedSecret);
	}

	/** @return the production base URL; the sandbox's adds "sandbox/". */
	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/ynp/";
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/ynp/".length());
		Map<String, Device> store = production;
		if (path.startsWith("sandbox/")) {
			store = sandbox;
			path = path.substring("sandbox/".length());
		}
		byte[] body = exchange.getRequestBody().readAllBytes();
		Map<String, List<String>> form = parse(new String(body, StandardCharsets.UTF_8));
		String phoneID = first(form, "phoneID");
		Device device = store.get(phoneID);
		int status = 200;
		String answer = "{}";
		if (!"POST".equals(exchange.getRequestMethod())) {
			status = 405;
			answer = error("METHOD", status, "POST only");
		} else if (!apiKey.equals(first(form, "apiKey"))) {
			status = 401;
			answer = error("API_KEY", status, "Unknown api key");
		} else if (!sign(body).equals(exchange.getRequestHeaders().getFirst("X-YNP-Signature"))) {
			status = 403;
			answer = error("SIGNATURE", status, "Bad signature");
		} else if (path.equals("appinfo")) {
			if (first(form, "token") == null) {
				status = 400;
				answer = error("MISSING_TOKEN", status, "No token");
			} else {
				String oldPhoneID = first(form, "oldPhoneID");
				if (device == null && oldPhoneID != null && store.containsKey(oldPhoneID)) {
					device = store.remove(oldPhoneID);
					store.put(phoneID, device);
				}
				if (device == null) {
					device = new Device();
					store.put(phoneID, device);
				}
				if (!"true".equals(first(form, "ignore")) || device.appInfo.isEmpty()) {
					for (Map.Entry<String, List<String>> field : form.entrySet()) {
						device.appInfo.put(field.getKey(), field.getValue().get(0));
					}
				}
				device.lastSeen = System.currentTimeMillis();
				answer = "{\"serverRegistrationId\": \"" + device.serverRegistrationId + "\"}";
			}
		} else if (path.equals("dks") || path.equals("notificationid")) {
			if (device == null) {
				status = 404;
				answer = error("UNKNOWN_DEVICE", status, "Unknown phone ID");
			} else if (path.equals("dks")) {
				String group = first(form, "group");
				device.keys.put(group != null ? group : "", form.getOrDefault("dk", new ArrayList<>()));
			} else {
				device.openedIds.add(first(form, "yidn"));
			}
		} else {
			status = 404;
			answer = error("NOT_FOUND", status, "No such request");
		}
		System.out.println("YNP server: " + exchange.getRequestURI().getPath() + " " + phoneID + " -> " + status);
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String error(String type, int code, String message) {
		return "{\"error\": {\"type\": \"" + type + "\", \"code\": " + code + ", \"message\": \"" + message + "\"}}";
	}

	private static String first(Map<String, List<String>> form, String name) {
		List<String> values = form.get(name);
		return values != null ? values.get(0) : null;
	}

	/** Reads a form body; a name may come several times. */
	private static Map<String, List<String>> parse(String body) {
		Map<String, List<String>> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				form.computeIfAbsent(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
						name -> new ArrayList<>()).add(URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	/** @return the lowercase hex HMAC-SHA1 of the body, keyed with the shared secret. */
	private String sign(byte[] body) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(sharedSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(body)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		YNPServerStub stub = start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("YNP server stand-in on " + stub.baseUrl() + " (sandbox: " + stub.baseUrl() + "sandbox/)");
	}
}
