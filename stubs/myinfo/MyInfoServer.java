/*
 * Stand-in for the MyInfo token and person endpoints, which can't be reached here. It serves
 * HTTPS on localhost with the key of stubs/keys/server.p12, wants a client certificate that
 * stubs/keys/trust.p12 trusts, issues random access tokens and answers the person call from a
 * table of two persons. It is used by the tests and the example only and is left out of the jar.
 */
package myinfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public class MyInfoServer {

	static final Map<String, Map<String, String>> PERSONS = Map.of(
			"S1234567A", Map.of("name", "TAN AH KOW", "sex", "M", "dob", "1970-05-17", "nationality", "SG"),
			"T7654321B", Map.of("name", "LIM MEI LING", "sex", "F", "dob", "2001-11-02", "nationality", "SG"));

	HttpsServer server;
	Set<String> tokens = ConcurrentHashMap.newKeySet();

	public MyInfoServer(int port) throws Exception {
		SSLContext context = SSLContext.getInstance("TLS");
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
		keyManagerFactory.init(load("stubs/keys/server.p12"), "changeit".toCharArray());
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("PKIX");
		trustManagerFactory.init(load("stubs/keys/trust.p12"));
		context.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);

		server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context) {
			public void configure(HttpsParameters params) {
				SSLParameters sslParameters = getSSLContext().getDefaultSSLParameters();
				sslParameters.setWantClientAuth(true);
				params.setSSLParameters(sslParameters);
			}
		});
		server.createContext("/", this::handle);
		server.start();
	}

	static KeyStore load(String path) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(path)) {
			keyStore.load(in, "changeit".toCharArray());
		}
		return keyStore;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	void handle(HttpExchange exchange) throws IOException {
		try {
			((HttpsExchange) exchange).getSSLSession().getPeerCertificates();
		} catch (SSLPeerUnverifiedException e) {
			reply(exchange, 401, "{\"error\":\"client certificate required\"}");
			return;
		}
		String path = exchange.getRequestURI().getPath();
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		// This stub only checks that an Authorization header exists and that a code is present. A
		// real token endpoint also verifies the client credentials and the authorization code.
		if ("POST".equals(exchange.getRequestMethod()) && path.equals("/token")) {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (auth == null) {
				reply(exchange, 401, "{\"error\":\"invalid_client\"}");
			} else if (!("&" + body).matches("(?s).*&code=[^&]+.*")) {
				reply(exchange, 400, "{\"error\":\"invalid_request\"}");
			} else {
				String token = UUID.randomUUID().toString();
				tokens.add(token);
				// Tokens here never expire: the reply claims 1800 seconds, yet a token stays
				// accepted until the server stops. A real token endpoint refuses it once
				// expires_in has passed.
				reply(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":1800}");
			}
		} else if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/person/")) {
			int at = auth == null ? -1 : auth.lastIndexOf("Bearer ");
			String uinfin = path.substring("/person/".length()).replace("/", "");
			Map<String, String> person = PERSONS.get(uinfin);
			if (at < 0 || !tokens.contains(auth.substring(at + "Bearer ".length()))) {
				reply(exchange, 401, "{\"error\":\"invalid_token\"}");
			} else if (person == null) {
				reply(exchange, 404, "{\"error\":\"person not found\"}");
			} else {
				StringBuilder json = new StringBuilder("{\"uinfin\":\"" + uinfin + "\"");
				String query = exchange.getRequestURI().getQuery();
				String attributes = query != null && query.startsWith("attributes=") ? query.substring("attributes=".length()) : "";
				for (String attribute : attributes.split(",")) {
					if (person.containsKey(attribute)) {
						json.append(",\"" + attribute + "\":\"" + person.get(attribute) + "\"");
					}
				}
				reply(exchange, 200, json.append("}").toString());
			}
		} else {
			reply(exchange, 404, "{\"error\":\"not found\"}");
		}
	}

	static void reply(HttpExchange exchange, int code, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
