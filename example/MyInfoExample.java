/*
 * Starts the stub on a port the OS picks and gets one access token. It then reuses that token as
 * the bearer for every person call and prints each code and body. The server is stopped only after
 * the last call.
 */
import com.welnozo.myinfo.MyInfoConnnector;
import com.welnozo.myinfo.MyInfoHTTPRequest;
import com.welnozo.myinfo.MyInfoPersonRequest;
import com.welnozo.myinfo.MyInfoResponse;

import myinfo.MyInfoServer;

import org.apache.log4j.BasicConfigurator;

/**
 * Does the gateway's part against the MyInfo stand-in: one token call, then the person call for
 * the two persons it holds and for one it does not.
 */
public class MyInfoExample {

	public static void main(String[] args) throws Exception {
		// Sets the JVM's default trust store, which is read when the default SSL context is first
		// built, so this must come before any HTTPS connection.
		System.setProperty("javax.net.ssl.trustStore", "stubs/keys/trust.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		MyInfoServer server = new MyInfoServer(0);
		BasicConfigurator.configure();
		String baseURL = "https://localhost:" + server.getPort();
		MyInfoConnnector connector = new MyInfoConnnector(false, "stubs/keys/client.p12", "changeit");

		MyInfoHTTPRequest tokenRequest = new MyInfoHTTPRequest();
		tokenRequest.setRequestURL(baseURL + "/token");
		tokenRequest.setRequestAuthorizationHeader("Basic ZXhhbXBsZTpzZWNyZXQ=");
		tokenRequest.setRequestBody("grant_type=authorization_code&code=example-code");
		MyInfoResponse tokenResponse = connector.connectTokenURL(tokenRequest);
		print(tokenResponse);
		// Keeps only the value after access_token. With an error body the regex does not match and
		// the whole body becomes the bearer; a null body (code -1) throws here.
		String accessToken = tokenResponse.getResBody().replaceAll(".*\"access_token\":\"([^\"]+)\".*", "$1");

		// S0000000Z is not in the stub's table, so its call prints 404.
		for (String uinfin : new String[] { "S1234567A", "T7654321B", "S0000000Z" }) {
			MyInfoPersonRequest personRequest = new MyInfoPersonRequest();
			personRequest.setUinfin(uinfin);
			personRequest.setAttributes("name,sex,dob");
			personRequest.setRequestURL(baseURL + "/person/" + personRequest.getUinfin() + "/?attributes=" + personRequest.getAttributes());
			personRequest.setBearer(accessToken);

			MyInfoHTTPRequest personHTTPRequest = new MyInfoHTTPRequest();
			personHTTPRequest.setRequestURL(personRequest.getRequestURL());
			personHTTPRequest.setRequestAuthorizationHeader("Bearer " + personRequest.getBearer());
			print(connector.connectPersonURL(personHTTPRequest));
		}
		server.stop();
	}

	static void print(MyInfoResponse response) {
		System.out.println(response.getResponseCode() + " " + response.getResBody());
	}
}
