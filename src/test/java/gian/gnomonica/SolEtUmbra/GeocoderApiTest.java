/*
 * Tests GeocoderApi against a local JDK HttpServer that answers every request with one fixed JSON
 * body. The geocoder.url system property points GeocoderApi at that server, and tearDown stops the
 * server and clears the property so no later test reaches a dead port. The cases cover an OK reply
 * trimmed to the requested maximum, ZERO_RESULTS giving an empty list, and OVER_QUERY_LIMIT giving
 * LimitExceededException. An unreadable, denied or incomplete reply, or a refused connection,
 * gives IOException.
 */
package gian.gnomonica.SolEtUmbra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.location.Address;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeocoderApiTest {
	private HttpServer server;
	/**
	 * Static because the handler inside the static serve method stores the raw query of the latest
	 * request here.
	 */
	private static String asked;

	/** A geocoding service on 127.0.0.1 that gives every query the reply body; geocoder.url points at it. */
	static HttpServer serve(final String body) throws IOException {
		// Port 0 lets the system pick a free loopback port, which the property below then reads
		// back.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			asked = exchange.getRequestURI().getRawQuery();
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The body length is sent up front as the content length, and closing the stream ends
			// the exchange.
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		System.setProperty("geocoder.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/geocode/json");
		return server;
	}

	/**
	 * The property is set by serve before the GeocoderApi is built.
	 */
	private GeocoderApi service(String body) throws IOException {
		server = serve(body);
		return new GeocoderApi(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		if(server != null)
			server.stop(0);
		System.clearProperty("geocoder.url");
	}

	@Test
	public void okGivesAtMostMaxAddresses() throws Exception {
		GeocoderApi api = service("{\"status\":\"OK\",\"results\":["
				+ "{\"formatted_address\":\"New York, NY, USA\",\"geometry\":{\"location\":{\"lat\":40.7128,\"lng\":-74.006}}},"
				+ "{\"formatted_address\":\"New York, UK\",\"geometry\":{\"location\":{\"lat\":53.08,\"lng\":-0.14}}}]}");
		List<Address> places = api.getFromLocationName("New York", 1);
		// The name is form-encoded, with the space as a plus sign.
		assertEquals("address=New+York", asked);
		// The reply lists two places, but a maximum of 1 keeps only the first.
		assertEquals(1, places.size());
		assertEquals("New York, NY, USA", places.get(0).getAddressLine(0));
		assertEquals(40.7128, places.get(0).getLatitude(), 1e-9);
		assertEquals(-74.006, places.get(0).getLongitude(), 1e-9);
	}

	@Test
	public void zeroResultsGivesEmptyList() throws Exception {
		assertTrue(service("{\"status\":\"ZERO_RESULTS\",\"results\":[]}").getFromLocationName("Atlantis", 1).isEmpty());
	}

	@Test(expected = GeocoderApi.LimitExceededException.class)
	public void overQueryLimitThrows() throws Exception {
		service("{\"status\":\"OVER_QUERY_LIMIT\",\"results\":[]}").getFromLocationName("Rome", 1);
	}

	@Test
	public void badReplyGivesIOException() throws Exception {
		for(String body : new String[] { "<html>busy</html>", "{\"status\":\"REQUEST_DENIED\"}",
				"{\"status\":\"OK\",\"results\":[{\"formatted_address\":\"Rome\"}]}" }) {
			try {
				service(body).getFromLocationName("Rome", 1);
				fail(body);
			}
			catch (IOException expected) { }
			// service replaces the server field on each pass, so each server is stopped here
			// before the next starts.
			server.stop(0);
		}
	}

	@Test(expected = IOException.class)
	public void noAnswerGivesIOException() throws Exception {
		int port;
		// The port is taken and then released, so nothing listens on it and the connection is
		// refused.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = closed.getLocalPort();
		}
		System.setProperty("geocoder.url", "http://127.0.0.1:" + port + "/geocode/json");
		new GeocoderApi(RuntimeEnvironment.getApplication()).getFromLocationName("Rome", 1);
	}
}
