package gian.gnomonica.SolEtUmbra;

import android.content.Context;
import android.location.Address;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds places by name through a geocoding web service that answers JSON. The service's address
 * is the system property "geocoder.url", by default the geocoding stand-in on this machine.
 */
public class GeocoderApi {
	private static final String DEFAULT_URL = "http://127.0.0.1:8765/geocode/json";
	private static final int TIMEOUT = 10000;
	private final Locale locale;

	/**
	 * The service refused the query: too many queries in too short a time.
	 */
	public static class LimitExceededException extends Exception {
		public LimitExceededException(String message) {
			super(message);
		}
	}

	public GeocoderApi(Context context) {
		locale = context.getResources().getConfiguration().locale;
	}

	/**
	 * Returns at most max places named name, or an empty list when there are none. No answer or a
	 * bad reply gives an IOException.
	 */
	public List<Address> getFromLocationName(String name, int max) throws IOException, LimitExceededException {
		URL url = new URL(System.getProperty("geocoder.url", DEFAULT_URL) + "?address=" + URLEncoder.encode(name, "UTF-8"));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		String body;
		try {
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for(int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
			body = out.toString("UTF-8");
		}
		finally {
			connection.disconnect();
		}

		List<Address> places = new ArrayList<Address>();
		try {
			JSONObject reply = new JSONObject(body);
			String status = reply.getString("status");
			if(status.equals("OVER_QUERY_LIMIT"))
				throw new LimitExceededException(status);
			if(status.equals("ZERO_RESULTS"))
				return places;
			if(!status.equals("OK"))
				throw new IOException("Geocoding service status " + status);
			JSONArray results = reply.getJSONArray("results");
			for(int i = 0; i < results.length() && places.size() < max; i++) {
				JSONObject result = results.getJSONObject(i);
				JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
				Address address = new Address(locale);
				address.setAddressLine(0, result.getString("formatted_address"));
				address.setLatitude(location.getDouble("lat"));
				address.setLongitude(location.getDouble("lng"));
				places.add(address);
			}
		}
		catch (JSONException e) {
			throw new IOException("Bad reply from the geocoding service", e);
		}
		return places;
	}
}
