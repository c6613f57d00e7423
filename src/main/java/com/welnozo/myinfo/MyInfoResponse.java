package com.welnozo.myinfo;

import java.util.List;
import java.util.Map;

/**
 * The result of one HTTPS call. A call that failed before any answer has a null message, body
 * and headers and a response code of -1.
 */
public class MyInfoResponse {

	String resMessage;
	String resBody;
	Map<String, List<String>> resHeadersMap;
	/**
	 * HTTP status, or -1 when no answer came. A refused call such as 401 still carries its error
	 * body.
	 */
	int responseCode;

	public MyInfoResponse(String resMessage, String resBody, Map<String, List<String>> resHeadersMap, int responseCode) {
		super();
		this.resMessage = resMessage;
		this.resBody = resBody;
		this.resHeadersMap = resHeadersMap;
		this.responseCode = responseCode;
	}

	public String getResMessage() {
		return resMessage;
	}
	public String getResBody() {
		return resBody;
	}
	public Map<String, List<String>> getResHeadersMap() {
		return resHeadersMap;
	}
	public int getResponseCode() {
		return responseCode;
	}

}
