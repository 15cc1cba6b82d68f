// Replacement for the servers the app talks to, which can't be had here: the REST server, the
// storage server of the mp3 files, the country look-up and the settings file. One small HTTP
// server on 127.0.0.2 (HttpRequest refuses localhost and 127.0.0.1 on purpose) and a free port, serving
// its own data from stubs/data.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RingtoneServer {
	private static final Path DATA = Paths.get("stubs", "data");
	private final Gson gson = new Gson();
	private final List<JsonObject> catalogue = new ArrayList<>();
	private JsonArray notifies;
	private JsonObject countries;
	private String settings;
	private final Map<String, Integer> searches = new HashMap<>();
	private final Map<String, Integer> downloads = new HashMap<>();
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer server;

	public RingtoneServer start() throws IOException {
		for (JsonElement e : read("catalogue.json").getAsJsonArray()) {
			catalogue.add(e.getAsJsonObject());
		}
		notifies = read("notifies.json").getAsJsonArray();
		countries = read("countries.json").getAsJsonObject();
		server = HttpServer.create(new InetSocketAddress("127.0.0.2", 0), 0);
		settings = read("settings.json").toString().replace("{base}", base());
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** http://127.0.0.2:port/ */
	public String base() {
		return "http://127.0.0.2:" + server.getAddress().getPort() + "/";
	}

	/** The requests served so far, path and query. */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	public synchronized int downloadCount(String id) {
		return downloads.getOrDefault(id, 0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		requests.add(exchange.getRequestURI().toString());
		try {
			if (path.equals("/settings.json")) {
				send(exchange, 200, settings);
			} else if (path.equals("/country")) {
				String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
				JsonElement country = countries.get(caller);
				send(exchange, 200, "{\"country\":\"" + (country == null ? "OT" : country.getAsString()) + "\"}");
			} else if (path.startsWith("/storage/")) {
				Path file = DATA.resolve("storage").resolve(path.substring("/storage/".length()));
				if (Files.isRegularFile(file)) {
					send(exchange, 200, Files.readAllBytes(file));
				} else {
					send(exchange, 404, "not found");
				}
			} else if (path.endsWith("/ringtones")) {
				send(exchange, 200, data(ringtones(query)));
			} else if (path.endsWith("/suggestion")) {
				send(exchange, 200, data(match(query.get("q"), 0, number(query.get("limit"), 5))));
			} else if (path.endsWith("/statistic") && "keyword".equals(query.get("type"))) {
				JsonObject record = new JsonObject();
				record.addProperty("keyword", String.join(",", keywords()));
				send(exchange, 200, data(Collections.singletonList(record)));
			} else if (path.endsWith("/notifies")) {
				send(exchange, 200, data(notifies(query.get("sentid"))));
			} else if (path.contains("/download/")) {
				String id = path.substring(path.lastIndexOf('/') + 1);
				JsonObject record = new JsonObject();
				record.addProperty("id", id);
				record.addProperty("downloads", countDownload(id));
				send(exchange, 200, data(Collections.singletonList(record)));
			} else {
				send(exchange, 404, "not found");
			}
		} catch (RuntimeException e) {
			send(exchange, 500, String.valueOf(e));
		}
	}

	private synchronized List<JsonObject> ringtones(Map<String, String> query) {
		String q = query.getOrDefault("q", "").trim().toLowerCase();
		if (!q.isEmpty()) {
			searches.merge(q, 1, Integer::sum);
		}
		return match(q, number(query.get("offset"), 0), number(query.get("limit"), 20));
	}

	/** Catalogue entries whose name holds q, ignoring case, from offset, at most limit. */
	private List<JsonObject> match(String q, int offset, int limit) {
		String key = q == null ? "" : q.trim().toLowerCase();
		List<JsonObject> found = new ArrayList<>();
		for (JsonObject ringtone : catalogue) {
			if (ringtone.get("name").getAsString().toLowerCase().contains(key)) {
				found.add(ringtone);
			}
		}
		return found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()));
	}

	/** The most searched queries, then the words most common in the catalogue's names. */
	private synchronized List<String> keywords() {
		Map<String, Integer> words = new HashMap<>();
		for (JsonObject ringtone : catalogue) {
			for (String word : ringtone.get("name").getAsString().toLowerCase().split("[^\\p{L}\\p{N}]+")) {
				if (!word.isEmpty()) {
					words.merge(word, 1, Integer::sum);
				}
			}
		}
		Set<String> result = new LinkedHashSet<>(byCount(searches));
		result.addAll(byCount(words));
		return new ArrayList<>(result).subList(0, Math.min(8, result.size()));
	}

	private static List<String> byCount(Map<String, Integer> counts) {
		List<String> keys = new ArrayList<>(counts.keySet());
		keys.sort((a, b) -> counts.get(a).equals(counts.get(b)) ? a.compareTo(b) : counts.get(b) - counts.get(a));
		return keys;
	}

	private List<JsonObject> notifies(String sentid) {
		Set<String> sent = new LinkedHashSet<>(Arrays.asList((sentid == null ? "" : sentid).split(",")));
		List<JsonObject> result = new ArrayList<>();
		for (JsonElement e : notifies) {
			if (!sent.contains(e.getAsJsonObject().get("id").getAsString())) {
				result.add(e.getAsJsonObject());
			}
		}
		return result;
	}

	private synchronized int countDownload(String id) {
		return downloads.merge(id, 1, Integer::sum);
	}

	private String data(List<JsonObject> items) {
		JsonObject answer = new JsonObject();
		JsonArray array = new JsonArray();
		items.forEach(array::add);
		answer.add("data", array);
		return gson.toJson(answer);
	}

	private static JsonElement read(String name) {
		try {
			return JsonParser.parseString(new String(Files.readAllBytes(DATA.resolve(name)), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int number(String value, int fallback) {
		try {
			return Integer.parseInt(value);
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> result = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return result;
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
