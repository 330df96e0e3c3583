/*
 * Tests Http's request building against an in-process com.sun HttpServer on a free loopback port.
 * The handler keeps the last exchange and its body, so each test can inspect the method, query,
 * headers and form body that Http sent. It answers ok, or a 500 with a JSON error body for /error.
 * A new server before each test and its stop afterwards keep the tests apart.
 */
package ws.evvirex.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Http against a small server on 127.0.0.1 that echoes what it received. */
public class HttpTest {

	private HttpServer server;
	private String base;
	private HttpExchange last;
	private String lastBody;
	/**
	 * The application id loyalty and service id 1 come back as the EVVIREX-Application-Id and
	 * EVVIREX-Loyalty-Service-Id headers.
	 */
	private final Http http = new Http("loyalty", "1");

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which is read back into base after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			last = exchange;
			// Read before the response is sent and kept as UTF-8 text for exact comparison.
			lastBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			boolean fails = exchange.getRequestURI().getPath().equals("/error");
			byte[] answer = (fails ? "{\"result\":{\"status\":-1}}" : "ok").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(fails ? 500 : 200, answer.length);
			OutputStream os = exchange.getResponseBody();
			os.write(answer);
			os.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String header(String name) {
		return last.getRequestHeaders().getFirst(name);
	}

	@Test
	public void postSendsAFormBodyAndTheIdHeadersButNoToken() throws IOException {
		Map<String, String> params = new LinkedHashMap<>();
		params.put("email", "a+b@exemplo.com");
		params.put("password", http.md5(""));
		params.put("facebookToken", null);
		assertEquals("ok", http.doPost(base + "/signin", params));
		assertEquals("POST", last.getRequestMethod());
		// Keys keep the LinkedHashMap's insertion order, + and @ are percent-encoded as %2B and
		// %40, and the null value is sent as an empty value.
		assertEquals("email=a%2Bb%40exemplo.com&password=d47674ac2c7e54972b55dccb0338e717&facebookToken=", lastBody);
		// Only the media type is compared, since a charset parameter may follow the semicolon.
		assertEquals("application/x-www-form-urlencoded", header("Content-Type").split(";")[0]);
		assertEquals("loyalty", header("EVVIREX-Application-Id"));
		assertEquals("1", header("EVVIREX-Loyalty-Service-Id"));
		assertNull(header("EVVIREX-Token"));
	}

	@Test
	public void getPutsTheParametersAndRepeatedKeysInTheQuery() throws IOException {
		Map<String, String> params = new LinkedHashMap<>();
		params.put("token", "abc");
		params.put("from", "0");
		http.doGet(base + "/notifications", params);
		assertEquals("GET", last.getRequestMethod());
		assertEquals("token=abc&from=0", last.getRequestURI().getRawQuery());

		// Repeats the key for each element, giving ids=3&ids=7 to put in front of the rest of the
		// query.
		String ids = Http.getQueryStringArray("ids", new ArrayList<>(Arrays.asList("3", "7")));
		http.doDelete(base + "/notifications?" + ids + "&token=abc", Http.CHARSET);
		assertEquals("DELETE", last.getRequestMethod());
		assertEquals("ids=3&ids=7&token=abc", last.getRequestURI().getRawQuery());
	}

	@Test
	public void theTokenFormsSendTheTokenHeader() throws IOException {
		// The overloads that take a token send it in EVVIREX-Token, unlike the map-based doPost
		// above.
		http.doPost(base + "/exchange/code", "code=123", Http.CHARSET, "tok1");
		assertEquals("tok1", header("EVVIREX-Token"));
		assertEquals("code=123", lastBody);
		http.doGetWithTokenOnHeader(base + "/gifts", "tok2");
		assertEquals("tok2", header("EVVIREX-Token"));
		http.doDelete(base + "/creditcard/5", Http.CHARSET, "tok3");
		assertEquals("DELETE", last.getRequestMethod());
		assertEquals("tok3", header("EVVIREX-Token"));
	}

	@Test
	public void anErrorBodyIsReturnedAndOnlyATransportFailureThrows() throws IOException {
		// A 500 answer still returns its body as a string; only the connection failure below
		// raises IOException.
		assertEquals("{\"result\":{\"status\":-1}}", http.doGet(base + "/error"));
		int closedPort;
		// Binds a socket and closes it to get a port that nothing listens on once the try block
		// ends.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		try {
			http.doGet("http://127.0.0.1:" + closedPort + "/signin");
			fail("IOException expected");
		} catch (IOException expected) {
		}
	}
}
