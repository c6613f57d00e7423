/*
 * Sends HTTPS requests over a client-certificate TLS socket factory and wraps each reply in a
 * MyInfoResponse. The certificate constructor loads a PKCS12 keystore through intialize and
 * getFactory and stores the result in sslSocketFactory. setProxy may then set a proxy, and
 * connectTokenURL (form POST) or connectPersonURL (GET) each open a new connection, read the
 * status, headers and body, and return them. Both connect methods share the proxy,
 * sslSocketFactory and con fields, and each records the URL it used. Every log line goes through
 * the log helpers, which choose the Trace API or log4j by traceLog.
 */
package com.welnozo.myinfo;

import com.vordel.trace.Trace;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509KeyManager;

import org.apache.log4j.Logger;

public class MyInfoConnnector {

	String proxyIP;
	int proxyPort;
	String tokenURL;
	String myInfoURL;
	String clientCertPath;
	String clientCertPassword;

	/**
	 * Null means connect directly. Only setProxy builds it, so calling setProxyIP or setProxyPort
	 * alone leaves it unchanged.
	 */
	Proxy proxy = null;
	
	/**
	 * Each connect call replaces it with the connection it opens, so after a call it still refers
	 * to that last connection.
	 */
	HttpsURLConnection con;
	
	/**
	 * Every getFactory call reassigns it, so it holds the context behind the most recently built
	 * factory.
	 */
	SSLContext context = null;
	
	/**
	 * Only intialize sets it, and every connect call installs it on its connection.
	 */
	SSLSocketFactory sslSocketFactory = null;
	
	
	static Logger log = Logger.getLogger(MyInfoConnnector.class);
	
	/**
	 * True sends log output to the Trace API with the class name prefixed; false sends it to the
	 * log4j logger.
	 */
	boolean traceLog = false;
	
	public boolean isTraceLog() {
		return traceLog;
	}

	public void setTraceLog(boolean traceLog) {
		this.traceLog = traceLog;
	}

	/**
	 * No certificate is loaded here, so sslSocketFactory stays null.
	 */
	public MyInfoConnnector() {
		super();
	}
	
	public MyInfoConnnector(boolean traceLog) {
		super();
		this.traceLog = traceLog;
	}
	
	/**
	 * Changes a JVM-wide system property, so it reaches every HTTPS connection in the process, not
	 * just this instance; the value is logged before and after the change.
	 */
	public void setSupportProtocols(String supportProtocols){
		logInfo("Before Setting , https.protocol : "+System.getProperty("https.protocols"));
		System.setProperty("https.protocols", supportProtocols);
		logInfo("After Setting, https.protocol : "+System.getProperty("https.protocols"));
	}
	public MyInfoConnnector(boolean traceLog, String clientCertPath,String clientCertPassword) {
		super();
		this.traceLog = traceLog;
		this.clientCertPath = clientCertPath;
		this.clientCertPassword = clientCertPassword;
	
		// If the keystore cannot be loaded, the error is only logged and sslSocketFactory stays
		// null. Later calls then fail with -1, as setSSLSocketFactory refuses a null factory.
		intialize();
	}

	/**
	 * Builds the HTTP proxy at once, so it must be called before a connect method for that call to
	 * use it.
	 */
	public void setProxy(String proxyIP, int proxyPort) {
		this.proxyIP = proxyIP;
		this.proxyPort = proxyPort;
		
		proxy = new Proxy(Proxy.Type.HTTP,new InetSocketAddress(proxyIP, proxyPort));
		
	}

	/**
	 * Returns a MyInfoResponse in every case. Fields not reached before an exception stay null and
	 * the code stays -1, so callers must check for -1.
	 */
	public MyInfoResponse connectTokenURL(MyInfoHTTPRequest myInfoHTTPRequest) {
		tokenURL = myInfoHTTPRequest.getRequestURL();
		String authHeaderStr = myInfoHTTPRequest.getRequestAuthorizationHeader();
		String reqBody = myInfoHTTPRequest.getRequestBody();

	
		long startTime = 0;
	
		String resMessage = null;
		String resBody = null;
		Map<String, List<String>> resHeadersMap = null;
		int responseCode = -1;
		
		try {
			// A URL that is not https makes the cast below throw, which lands in the catch and
			// yields -1.
			URL obj = new URL(tokenURL);
			if(proxy != null){
				con = (HttpsURLConnection) obj.openConnection(proxy);
			}else{
				con = (HttpsURLConnection) obj.openConnection();
			}
			
			if(con instanceof HttpsURLConnection){
				logDebug("con instanceof HttpsURLConnection");
				con.setSSLSocketFactory(sslSocketFactory);
			}
			logInfo("Sending 'POST' request to URL : " + tokenURL);

			
			startTime = new Date().getTime();
			logDebug("startTime :" + startTime);
			// 300 * 1000 ms is a five-minute connect timeout. No read timeout is set, so the
			// logged read timeout is the connection default.
			con.setConnectTimeout(300 * 1000);
			
			con.setRequestMethod("POST");
			con.setRequestProperty("Authorization", authHeaderStr);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.setDoOutput(true);
			
			// Send post request
			if (reqBody != null) {
				// writeBytes sends only the low byte of each char, so the body must be ASCII, as
				// URL-encoded form data is. A null body sends no content.
				DataOutputStream wr = new DataOutputStream(con.getOutputStream());
				wr.writeBytes(reqBody);
				wr.flush();
				wr.close();
			}
			// Sends the request if it has not been sent yet and blocks until the status line
			// arrives.
			responseCode = con.getResponseCode();
			resMessage = con.getResponseMessage();
			long endTime = new Date().getTime();
			logDebug("endTime :" + endTime);
			// Integer division gives whole seconds: 1500 ms logs as 1.
			logDebug("Elapsed Time  :" + ((endTime - startTime) / 1000));

			logInfo("Response Code : " + responseCode);
			logInfo("con.getResponseMessage() : " + resMessage);
			logInfo("con.getContentLength() : " + con.getContentLength());
			
			logInfo("con.getConnectTimeout() : " + con.getConnectTimeout());
			logInfo("con.getReadTimeout() : " + con.getReadTimeout());
			logInfo("con.getContentType() : " + con.getContentType());
			logInfo("con.getContentEncoding() : " + con.getContentEncoding());
			
			resHeadersMap = con.getHeaderFields();
			logInfo("resHeaders : " + resHeadersMap);

			InputStreamReader inReader = null;
			// For an error status the body comes through the error stream, and getInputStream
			// would throw instead, so a non-null error stream is read in its place.
			if (con.getErrorStream() == null) {
				logDebug("con.getErrorStream() is NULL ");
				inReader = new InputStreamReader(con.getInputStream());
			} else {
				System.err.println("con.getErrorStream() is NOT NULL ");
				inReader = new InputStreamReader(con.getErrorStream());
			}

			BufferedReader bufReader = new BufferedReader(inReader);
			String inputLine;
			StringBuffer response = new StringBuffer();

			try {
				// readLine drops line breaks, so a body with the lines "a" and "b" becomes "ab".
				while ((inputLine = bufReader.readLine()) != null) {
					response.append(inputLine);
				}
			} finally {
				bufReader.close();
			}

			resBody = response.toString();
			logInfo("resMessage : " + resMessage);

		} catch (Exception e) {
			// The exception is not rethrown; the response built below carries whatever was set
			// before it.
			logError("Exception : " + e.getMessage(), e);
			long endTime = new Date().getTime();
			logDebug("Exception endTime :" + endTime);
			logDebug("Exception Elapsed Time  :" + ((endTime - startTime) / 1000));

		}
		return new MyInfoResponse(resMessage, resBody, resHeadersMap, responseCode);
		
	}



	
	/**
	 * This does the same as connectTokenURL but sends a GET with no body. Unlike the token call,
	 * it also logs the length of the response body at info level.
	 */
	public MyInfoResponse connectPersonURL(MyInfoHTTPRequest myInfoPersonHTTPRequest) {
		// Recorded before the request, so getMyInfoURL shows the last URL tried even if the call
		// fails.
		myInfoURL = myInfoPersonHTTPRequest.getRequestURL();
		String authHeaderStr = myInfoPersonHTTPRequest.getRequestAuthorizationHeader();
		
		
		long startTime = 0;
	
		String resMessage = null;
		String resBody = null;
		Map<String, List<String>> resHeadersMap = null;
		int responseCode = -1;
		try {
			URL obj = new URL(myInfoURL);
			if(proxy != null){
				con = (HttpsURLConnection) obj.openConnection(proxy);
			}else{
				con = (HttpsURLConnection) obj.openConnection();
			}
			
			if(con instanceof HttpsURLConnection){
				logDebug("con instanceof HttpsURLConnection");
				con.setSSLSocketFactory(sslSocketFactory);
			}
			logInfo("Sending 'GET' request to URL : " + myInfoURL);

			
			startTime = new Date().getTime();
			logDebug("startTime :" + startTime);
			con.setConnectTimeout(300 * 1000);
			
			
			// Output is never enabled or written, so the request carries no body and only the
			// Authorization header beyond the defaults.
			con.setRequestMethod("GET");
			con.setRequestProperty("Authorization", authHeaderStr);

			responseCode = con.getResponseCode();
			resMessage = con.getResponseMessage();
			long endTime = new Date().getTime();
			logDebug("endTime :" + endTime);
			logDebug("Elapsed Time  :" + ((endTime - startTime) / 1000));

			logInfo("Response Code : " + responseCode);
			logInfo("con.getResponseMessage() : " + resMessage);
			logInfo("con.getContentLength() : " + con.getContentLength());
			
			logInfo("con.getConnectTimeout() : " + con.getConnectTimeout());
			logInfo("con.getReadTimeout() : " + con.getReadTimeout());
			logInfo("con.getContentType() : " + con.getContentType());
			logInfo("con.getContentEncoding() : " + con.getContentEncoding());
			
			resHeadersMap = con.getHeaderFields();
			// Unlike the token call, the headers are logged at debug level here.
			logDebug("resHeaders : " + resHeadersMap);

			InputStreamReader inReader = null;
			if (con.getErrorStream() == null) {
				logDebug("con.getErrorStream() is NULL ");
				inReader = new InputStreamReader(con.getInputStream());
			} else {
				System.err.println("con.getErrorStream() is NOT NULL ");
				inReader = new InputStreamReader(con.getErrorStream());
			}

			BufferedReader bufReader = new BufferedReader(inReader);
			String inputLine;
			StringBuffer response = new StringBuffer();

			try {
				while ((inputLine = bufReader.readLine()) != null) {
					response.append(inputLine);
				}
			} finally {
				bufReader.close();
			}

			// print result
			resBody = response.toString();
			logInfo("resMessage : " + resMessage);
			// resBody is non-null here because it comes from toString.
			logInfo("resBody length : " + resBody.length());

		} catch (Exception e) {
			logError("Exception : " + e.getMessage(), e);
			long endTime = new Date().getTime();
			logDebug("Exception endTime :" + endTime);
			logDebug("Exception Elapsed Time  :" + ((endTime - startTime) / 1000));

		}
		return new MyInfoResponse(resMessage, resBody, resHeadersMap, responseCode);
	}
	/**
	 * A null clientCertPath makes new File throw NullPointerException, which is caught and logged
	 * like any keystore failure.
	 */
	private void intialize(){  
		try{
			sslSocketFactory = getFactory(new File(clientCertPath), clientCertPassword);
		}catch(Exception e){
			logError("Exception : " + e.getMessage(), e);
		}
		 
	}
	public String getProxyIP() {
		return proxyIP;
	}

	public void setProxyIP(String proxyIP) {
		this.proxyIP = proxyIP;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getTokenURL() {
		return tokenURL;
	}

	public void setTokenURL(String tokenURL) {
		this.tokenURL = tokenURL;
	}

	public String getMyInfoURL() {
		return myInfoURL;
	}

	public void setMyInfoURL(String myInfoURL) {
		this.myInfoURL = myInfoURL;
	}

	public String getClientCertPath() {
		return clientCertPath;
	}

	public void setClientCertPath(String clientCertPath) {
		this.clientCertPath = clientCertPath;
	}
	/**
	 * Builds a TLS factory with the default trust managers and no client key managers. The result
	 * is returned but is not stored in sslSocketFactory.
	 */
	public SSLSocketFactory getFactory()throws Exception{	
		context = SSLContext.getInstance("TLS");
		context.init(null, null,new SecureRandom());
		  return context.getSocketFactory();
		   }
	
	/**
	 * One password opens both the PKCS12 store and its private keys. An empty store leaves
	 * certAlias null, and that null is still passed on.
	 */
	public SSLSocketFactory getFactory(File pKeyFile, String pKeyPassword) throws Exception{	
		  KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");	 
		  KeyStore keyStore = KeyStore.getInstance("PKCS12");		  
		  InputStream keyInput = new FileInputStream(pKeyFile);
		  try {
		   // A null password throws here, and the finally block still closes the file.
		   keyStore.load(keyInput, pKeyPassword.toCharArray());
		  } finally {
		   keyInput.close();
		  }
		  keyManagerFactory.init(keyStore, pKeyPassword.toCharArray());
	      Enumeration<String> enumStr = keyStore.aliases();
		  String certAlias = null;
		  // the last alias in the keystore is the one presented to the server
		  while (enumStr.hasMoreElements()) {
		   certAlias = enumStr.nextElement();
		  }
		  logInfo("Alias certAlias: "+certAlias);
		
		  KeyManager[] kms = keyManagerFactory.getKeyManagers();
		  // Each X509KeyManager is replaced in the array by an AliasForcingKeyManager that wraps
		  // it with certAlias; other key managers are left unchanged.
		  for (int i = 0; i < kms.length; i++) {
		   if (kms[i] instanceof X509KeyManager) {
		    kms[i] = new AliasForcingKeyManager((X509KeyManager)kms[i], certAlias);
		   }
		  }	  
		
			context = SSLContext.getInstance("TLS");
		  // null trust managers: server certificates are checked against the default trust store
		  context.init(kms, null,new SecureRandom());
		  return context.getSocketFactory();
		   }
	/**
	 * Trace messages get the class name as a prefix; log4j messages are passed unchanged because
	 * the logger is already named after the class.
	 */
	public void logDebug(String msg) {
		if (traceLog) {
			Trace.debug(getClass().getName() + ":" + msg);
		} else {
			log.debug(msg);
		}
	}
	public void logInfo(String msg) {
		if (traceLog) {
			Trace.info(getClass().getName() + ":" + msg);
		} else {
			log.info(msg);
		}
	}
	public void logError(String msg) {
		if (traceLog) {
			Trace.error(getClass().getName() + ":" + msg);
		} else {
			log.error(msg);
		}
	}
	public void logError(String msg, Throwable t) {
		if (traceLog) {
			Trace.error(getClass().getName() + ":" + msg,t);
		} else {
			log.error(msg, t);
		}
	}

}
