// Stand-in for the weather server that FullWidget reads: a local HTTP server that answers
// GET /weather?city=X with the JSON put for that city, or 404.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WeatherServerStub {

	private final Map<String, String> weatherByCity = new ConcurrentHashMap<>();
	private final HttpServer server;

	public WeatherServerStub() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/weather", this::answer);
		server.start();
	}

	public void put(String city, String json) {
		weatherByCity.put(city, json);
	}

	public String url(String city) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/weather?city=" + city;
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String city = query != null && query.startsWith("city=")
				? URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8) : null;
		String json = city == null ? null : weatherByCity.get(city);
		byte[] body = (json == null ? "unknown city" : json).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(json == null ? 404 : 200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
