package com.welnozo.myinfo;

/**
 * Holds what one HTTPS call sends: the URL, the Authorization header and the body. The caller
 * sets every value; nothing here derives them.
 */
public class MyInfoHTTPRequest {

	String requestURL;
	/**
	 * The full header value with its scheme, as "Basic ..." or "Bearer " plus the token.
	 */
	String requestAuthorizationHeader;
	/**
	 * Sent by the token call; the person calls here leave it null.
	 */
	String requestBody;

	public String getRequestURL() {
		return requestURL;
	}
	public void setRequestURL(String requestURL) {
		this.requestURL = requestURL;
	}
	public String getRequestAuthorizationHeader() {
		return requestAuthorizationHeader;
	}
	public void setRequestAuthorizationHeader(String requestAuthorizationHeader) {
		this.requestAuthorizationHeader = requestAuthorizationHeader;
	}
	public String getRequestBody() {
		return requestBody;
	}
	public void setRequestBody(String requestBody) {
		this.requestBody = requestBody;
	}

}
