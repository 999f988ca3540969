/*
 * Stand-in for the central evidence service: not part of the product. A small HTTP server on this machine's loopback
 * address that keeps the evidence servers upload in memory and answers the server mod's central calls from what it
 * holds. Uploads need the ingest credential, the rest the query credential (Authorization: Bearer <credential>);
 * any other gets 401.
 *
 *   GET  /v1/generation   {"generation"}: new at each start, since what it held is gone
 *   POST /v1/events       {"events":[...]} stores them in the order sent
 *   POST /v1/search       {"filters","after","before"[,"box"]} gives {"events": newest 200 matches, "matches"};
 *                         with "group" it gives {"counts":{value: events}} of all matches instead
 *   GET  /v1/servers      {"servers":[{"server_id","events","newest"}]}
 *   POST /v1/protect      {"event_id","case"} gives {"events": events held under the case}; 404 for an unknown event
 *
 * Start: java -cp <stubs jar>:<gson jar> stubs.central.CentralService <port> <ingest credential> <query credential>
 * [<cluster>=<server_id>,<server_id>...]
 */
package stubs.central;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CentralService {
	private final HttpServer server;
	private final String ingest, query;
	private final Map<String, List<String>> clusters;
	private final String generation = UUID.randomUUID().toString();
	private final List<JsonObject> events = new ArrayList<>();
	private final Map<String, Set<String>> cases = new HashMap<>();

	/** Port 0 takes a free port. */
	public CentralService(int port, String ingest, String query, Map<String, List<String>> clusters) throws IOException {
		this.ingest = ingest;
		this.query = query;
		this.clusters = clusters;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/v1/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		Map<String, List<String>> clusters = new HashMap<>();
		for (int i = 3; i < args.length; i++) clusters.put(args[i].substring(0, args[i].indexOf('=')), List.of(args[i].substring(args[i].indexOf('=') + 1).split(",")));
		System.out.println("Central stand-in listening at " + new CentralService(Integer.parseInt(args[0]), args[1], args[2], clusters).url());
	}

	public String url() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String credential = path.equals("/v1/generation") || path.equals("/v1/events") ? ingest : query;
		JsonObject reply = new JsonObject();
		int status = 200;
		if (!("Bearer " + credential).equals(exchange.getRequestHeaders().getFirst("Authorization"))) status = 401;
		else synchronized (events) {
			try {
				JsonObject body = exchange.getRequestMethod().equals("POST")
					? JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject() : null;
				switch (path) {
					case "/v1/generation" -> reply.addProperty("generation", generation);
					case "/v1/events" -> body.getAsJsonArray("events").forEach(event -> events.add(event.getAsJsonObject()));
					case "/v1/search" -> status = search(body, reply);
					case "/v1/servers" -> reply.add("servers", servers());
					case "/v1/protect" -> status = protect(body, reply);
					default -> status = 404;
				}
			} catch (RuntimeException malformed) {
				status = 400;
			}
		}
		byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private int search(JsonObject request, JsonObject reply) {
		List<JsonObject> hits = new ArrayList<>();
		for (JsonObject event : events) if (matches(event, request)) hits.add(event);
		reply.addProperty("matches", hits.size());
		if (!request.has("group")) {
			hits.sort(Comparator.comparingLong((JsonObject event) -> event.get("timestamp").getAsLong()).reversed());
			JsonArray newest = new JsonArray();
			hits.stream().limit(200).forEach(newest::add);
			reply.add("events", newest);
			return 200;
		}
		String group = request.get("group").getAsString();
		if (!Set.of("action", "actor_id", "server_id", "namespace", "object_id", "outcome", "dimension", "time").contains(group)) return 400;
		Map<String, Long> counts = new TreeMap<>();
		for (JsonObject event : hits) {
			String object = text(event, "object_id");
			String value = group.equals("namespace") ? (object.contains(":") ? object.substring(0, object.indexOf(':')) : "")
				: group.equals("time") ? Long.toString(Math.floorDiv(event.get("timestamp").getAsLong(), 3_600_000L) * 3_600_000L)
				: text(event, group);
			counts.merge(value, 1L, Long::sum);
		}
		JsonObject encoded = new JsonObject();
		counts.forEach(encoded::addProperty);
		reply.add("counts", encoded);
		return 200;
	}

	/** The filters the server mod's queries carry; keys it does not filter on (limit, since, source) pass. */
	private boolean matches(JsonObject event, JsonObject request) {
		long at = event.get("timestamp").getAsLong();
		if (at < request.get("after").getAsLong() || at >= request.get("before").getAsLong()) return false;
		for (Map.Entry<String, JsonElement> filter : request.getAsJsonObject("filters").entrySet()) {
			String value = filter.getValue().getAsString(), object = text(event, "object_id");
			boolean match = switch (filter.getKey()) {
				case "player" -> value.equalsIgnoreCase(text(event, "actor_id")) || value.equalsIgnoreCase(text(event, "actor_name"));
				case "action" -> List.of(value.split(",")).contains(text(event, "action"));
				case "outcome" -> value.equals(text(event, "outcome"));
				case "mod" -> object.startsWith(value + ":");
				case "object" -> object.equals(value) || object.startsWith(value + "[");
				case "dimension" -> value.equals(text(event, "dimension"));
				case "world" -> value.equals(text(event, "world_id"));
				case "servers" -> List.of(value.split(",")).contains(text(event, "server_id"));
				case "cluster" -> clusters.getOrDefault(value, List.of()).contains(text(event, "server_id"));
				default -> true;
			};
			if (!match) return false;
		}
		if (!request.has("box")) return true;
		JsonArray box = request.getAsJsonArray("box");
		String[] axes = {"x", "y", "z"};
		for (int i = 0; i < 3; i++) {
			double position = event.get(axes[i]).getAsDouble();
			if (position < box.get(i).getAsDouble() || position > box.get(i + 3).getAsDouble()) return false;
		}
		return true;
	}

	private JsonArray servers() {
		Map<String, List<JsonObject>> servers = new TreeMap<>();
		for (JsonObject event : events) servers.computeIfAbsent(text(event, "server_id"), id -> new ArrayList<>()).add(event);
		JsonArray rows = new JsonArray();
		servers.forEach((id, held) -> {
			JsonObject row = new JsonObject();
			row.addProperty("server_id", id);
			row.addProperty("events", held.size());
			row.addProperty("newest", Instant.ofEpochMilli(held.stream().mapToLong(event -> event.get("timestamp").getAsLong()).max().orElse(0)).toString());
			rows.add(row);
		});
		return rows;
	}

	private int protect(JsonObject request, JsonObject reply) {
		String id = text(request, "event_id");
		if (events.stream().noneMatch(event -> text(event, "event_id").equals(id))) return 404;
		Set<String> held = cases.computeIfAbsent(text(request, "case"), name -> new HashSet<>());
		held.add(id);
		reply.addProperty("events", held.size());
		return 200;
	}

	private static String text(JsonObject object, String key) {
		return object.get(key).getAsString();
	}
}
