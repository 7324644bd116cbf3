/*
 * Stand-in for the geocoding web service that GeocoderApi asks: a small HTTP server on this
 * machine (loopback only) answering GET <path>?address=<name> in the service's JSON form from a short list of
 * places it ships. A name matches a place when they are equal but for case; no match gives
 * ZERO_RESULTS, and more queries than the quota within the last minute give OVER_QUERY_LIMIT.
 * Usage: java GeocoderServer [port, default 8765] [queries per minute, default 50]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Locale;

public class GeocoderServer {
	// name, formatted address, latitude, longitude
	private static final Object[][] PLACES = {
		{ "Rome", "Rome, Italy", 41.8933, 12.4829 },
		{ "Milan", "Milan, Italy", 45.4642, 9.1900 },
		{ "Paris", "Paris, France", 48.8566, 2.3522 },
		{ "Paris", "Paris, TX, USA", 33.6609, -95.5555 },
		{ "London", "London, UK", 51.5074, -0.1278 },
		{ "Greenwich", "Greenwich, London, UK", 51.4779, -0.0015 },
		{ "New York", "New York, NY, USA", 40.7128, -74.0060 },
		{ "Mecca", "Mecca, Saudi Arabia", 21.4225, 39.8262 },
		{ "Quito", "Quito, Ecuador", -0.1807, -78.4678 },
		{ "Sydney", "Sydney NSW, Australia", -33.8688, 151.2093 },
		{ "Tokyo", "Tokyo, Japan", 35.6762, 139.6503 },
		{ "Reykjavik", "Reykjavik, Iceland", 64.1466, -21.9426 },
	};

	private final int quota;
	private final ArrayDeque<Long> queries = new ArrayDeque<Long>();

	GeocoderServer(int quota) {
		this.quota = quota;
	}

	/** True when this query, with those of the last minute, is more than the quota. */
	private synchronized boolean overQuota() {
		long now = System.currentTimeMillis();
		while(!queries.isEmpty() && now - queries.peekFirst() >= 60000)
			queries.removeFirst();
		queries.addLast(now);
		return queries.size() > quota;
	}

	String answer(String name) {
		if(overQuota())
			return "{\"status\":\"OVER_QUERY_LIMIT\",\"results\":[]}";
		StringBuilder results = new StringBuilder();
		for(Object[] place : PLACES)
			if(((String) place[0]).equalsIgnoreCase(name.trim())) {
				if(results.length() > 0)
					results.append(',');
				results.append(String.format(Locale.ROOT,
						"{\"formatted_address\":\"%s\",\"geometry\":{\"location\":{\"lat\":%.4f,\"lng\":%.4f}}}",
						place[1], place[2], place[3]));
			}
		if(results.length() == 0)
			return "{\"status\":\"ZERO_RESULTS\",\"results\":[]}";
		return "{\"status\":\"OK\",\"results\":[" + results + "]}";
	}

	void handle(HttpExchange exchange) throws IOException {
		String name = "";
		String query = exchange.getRequestURI().getRawQuery();
		if(query != null)
			for(String pair : query.split("&"))
				if(pair.startsWith("address="))
					name = URLDecoder.decode(pair.substring(8), "UTF-8");
		byte[] body = answer(name).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		GeocoderServer geocoder = new GeocoderServer(args.length > 1 ? Integer.parseInt(args[1]) : 50);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", geocoder::handle);
		server.start();
		System.out.println("Geocoding stand-in on port " + port + ", " + geocoder.quota + " queries a minute");
	}
}
