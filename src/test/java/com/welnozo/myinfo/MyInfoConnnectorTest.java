/*
 * Drives MyInfoConnnector over real HTTPS against the MyInfoServer stub: token and person calls,
 * client certificates, a CONNECT proxy, a refused protocol and the choice of log. One stub server
 * on an OS-chosen port is shared by all cases, started before them and stopped after them.
 * Failures are expected back as a response with code -1, not as exceptions.
 */
package com.welnozo.myinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import myinfo.MyInfoServer;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ConnectHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each case makes its own MyInfoConnnector: the JDK keeps HTTPS connections alive per socket
 * factory, so a shared one would hide a setting.
 */
class MyInfoConnnectorTest {

	static MyInfoServer server;
	static String baseURL;

	@BeforeAll
	static void start() throws Exception {
		server = new MyInfoServer(0);
		baseURL = "https://localhost:" + server.getPort();
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	static MyInfoConnnector connector() {
		return new MyInfoConnnector(false, "stubs/keys/client.p12", "changeit");
	}

	/**
	 * The stub answers 200 if there is any Authorization header and a non-empty code parameter in
	 * the body; it does not check the header's value.
	 */
	static MyInfoResponse token(MyInfoConnnector connector, String url) {
		MyInfoHTTPRequest request = new MyInfoHTTPRequest();
		request.setRequestURL(url + "/token");
		request.setRequestAuthorizationHeader("Basic dGVzdDp0ZXN0");
		request.setRequestBody("grant_type=authorization_code&code=test-code");
		return connector.connectTokenURL(request);
	}

	static MyInfoResponse person(String url, String bearer) {
		MyInfoHTTPRequest request = new MyInfoHTTPRequest();
		request.setRequestURL(url + "/person/S1234567A/?attributes=name,sex");
		request.setRequestAuthorizationHeader("Bearer " + bearer);
		return connector().connectPersonURL(request);
	}

	/**
	 * Binds a free port and releases it when the socket closes, so the URL normally has no
	 * listener and calls to it fail at connect time.
	 */
	static String closedURL() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return "https://localhost:" + socket.getLocalPort();
		}
	}

	@Test
	void tokenCallPresentsTheClientCertificate() {
		MyInfoResponse response = token(connector(), baseURL);
		assertEquals(200, response.getResponseCode());
		assertTrue(response.getResBody().matches("\\{\"access_token\":\"[^\"]+\".*"), response.getResBody());
	}

	@Test
	void personCall() throws Exception {
		// From {"access_token":"abc","token_type":"Bearer",...} the whole match is replaced by
		// abc, leaving only the token.
		String accessToken = token(connector(), baseURL).getResBody().replaceAll(".*\"access_token\":\"([^\"]+)\".*", "$1");
		StringWriter logged = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), logged);
		Logger.getLogger(MyInfoConnnector.class).addAppender(appender);
		MyInfoResponse response = person(baseURL, accessToken);
		Logger.getLogger(MyInfoConnnector.class).removeAppender(appender);
		assertEquals(200, response.getResponseCode());
		assertEquals("{\"uinfin\":\"S1234567A\",\"name\":\"TAN AH KOW\",\"sex\":\"M\"}", response.getResBody());
		// The name must be in the response but not in what log4j captured during the call, so
		// response bodies are expected to stay out of the log.
		assertFalse(logged.toString().contains("TAN AH KOW"), logged.toString());

		// The stub accepts only tokens it issued, so this gets 401 with its body passed through,
		// not -1.
		MyInfoResponse refused = person(baseURL, "never-issued");
		assertEquals(401, refused.getResponseCode());
		assertEquals("{\"error\":\"invalid_token\"}", refused.getResBody());

		MyInfoResponse failed = person(closedURL(), accessToken);
		assertEquals(-1, failed.getResponseCode());
		assertNull(failed.getResBody());
	}

	@Test
	void clientCertificate() throws Exception {
		MyInfoConnnector wrongPassword = new MyInfoConnnector(false, "stubs/keys/client.p12", "wrong");
		// With a wrong keystore password the connector is expected to keep no socket factory and
		// to report the call as -1.
		assertNull(wrongPassword.sslSocketFactory);
		assertEquals(-1, token(wrongPassword, baseURL).getResponseCode());

		// The stub only wants client auth, so the handshake finishes without a certificate and its
		// handler answers 401. This shows the no-argument connector's factory sends none.
		HttpsURLConnection con = (HttpsURLConnection) new URL(baseURL + "/token").openConnection();
		con.setSSLSocketFactory(new MyInfoConnnector().getFactory());
		assertEquals(401, con.getResponseCode());
	}

	@Test
	void proxy() throws Exception {
		// Jetty's ConnectHandler turns this into a local HTTP CONNECT proxy on a free port, and
		// the TLS call to the stub runs through the tunnel it opens.
		Server proxyServer = new Server();
		ServerConnector proxyConnector = new ServerConnector(proxyServer);
		proxyConnector.setHost("localhost");
		proxyServer.addConnector(proxyConnector);
		proxyServer.setHandler(new ConnectHandler());
		proxyServer.start();
		try {
			MyInfoConnnector connector = connector();
			connector.setProxy("localhost", proxyConnector.getLocalPort());
			assertEquals(200, token(connector, baseURL).getResponseCode());
		} finally {
			proxyServer.stop();
		}
		MyInfoConnnector closedProxy = connector();
		closedProxy.setProxy("localhost", new URL(closedURL()).getPort());
		assertEquals(-1, token(closedProxy, baseURL).getResponseCode());
	}

	@Test
	void unsupportedProtocolFailsTheCall() {
		MyInfoConnnector connector = connector();
		connector.setSupportProtocols("SSLv3");
		try {
			// Current JDKs disable SSLv3, so no handshake can succeed and the call should come
			// back as -1.
			assertEquals(-1, token(connector, baseURL).getResponseCode());
		} finally {
			// https.protocols is JVM-wide, so it is cleared even when the assertion fails;
			// otherwise later cases in this JVM could be held to SSLv3.
			System.clearProperty("https.protocols");
		}
	}

	@Test
	void traceLogChoosesTheLog() {
		// The first constructor argument picks the sink. True sends the alias line to the gateway
		// trace, which the stub Trace prints on standard output; false sends it to log4j at INFO.
		String line = "com.welnozo.myinfo.MyInfoConnnector:Alias certAlias: client";
		PrintStream out = System.out;
		ByteArrayOutputStream traced = new ByteArrayOutputStream();
		StringWriter logged = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), logged);
		Logger.getLogger(MyInfoConnnector.class).addAppender(appender);
		System.setOut(new PrintStream(traced, true));
		try {
			new MyInfoConnnector(true, "stubs/keys/client.p12", "changeit");
			assertTrue(traced.toString().contains(line));
			assertFalse(logged.toString().contains("Alias certAlias"));

			traced.reset();
			new MyInfoConnnector(false, "stubs/keys/client.p12", "changeit");
			assertTrue(logged.toString().contains("INFO - Alias certAlias: client"));
			assertFalse(traced.toString().contains("Alias certAlias"));
		} finally {
			System.setOut(out);
			Logger.getLogger(MyInfoConnnector.class).removeAppender(appender);
		}
	}
}
