/*
 * Holds the values for one person request as string properties with no logic. Every getter returns
 * its field and every setter overwrites it without checks.
 */
package com.welnozo.myinfo;

public class MyInfoPersonRequest {

	
	/**
	 * All fields are package-private, so same-package code can read or change them without the
	 * accessors. No constructor sets them, so each starts null.
	 */
	String apex_app_id;
	String apex_version;
	String apex_signature_method;
	String apex_signature;
	String apex_timestamp;
	String apex_nonce;
	/**
	 * requestURL and baseStringRequestURL are separate fields; setting one never updates the
	 * other.
	 */
	String requestURL;
	String baseStringRequestURL;
	String httpMethod;
	String client_id;
	String attributes;
	String txnNo;
	String uinfin;
	
	String realm;

	/**
	 * Stored as given: nothing in this class reads the file or checks the password.
	 */
	String clientCertPath;
	String clientCertPassword;
	
	/**
	 * Kept as a plain string; this class adds or strips nothing.
	 */
	String bearer;
	public String getRequestURL() {
		return requestURL;
	}
	public void setRequestURL(String requestURL) {
		this.requestURL = requestURL;
	}
	public String getHttpMethod() {
		return httpMethod;
	}
	public void setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
	}
	public String getApex_app_id() {
		return apex_app_id;
	}
	public void setApex_app_id(String apex_app_id) {
		this.apex_app_id = apex_app_id;
	}
	public String getApex_version() {
		return apex_version;
	}
	public void setApex_version(String apex_version) {
		this.apex_version = apex_version;
	}
	public String getClient_id() {
		return client_id;
	}
	public void setClient_id(String client_id) {
		this.client_id = client_id;
	}
	public String getRealm() {
		return realm;
	}
	public void setRealm(String realm) {
		this.realm = realm;
	}
	public String getClientCertPath() {
		return clientCertPath;
	}
	public void setClientCertPath(String clientCertPath) {
		this.clientCertPath = clientCertPath;
	}
	public String getClientCertPassword() {
		return clientCertPassword;
	}
	public void setClientCertPassword(String clientCertPassword) {
		this.clientCertPassword = clientCertPassword;
	}
	public String getApex_signature_method() {
		return apex_signature_method;
	}
	public void setApex_signature_method(String apex_signature_method) {
		this.apex_signature_method = apex_signature_method;
	}
	public String getApex_signature() {
		return apex_signature;
	}
	public void setApex_signature(String apex_signature) {
		this.apex_signature = apex_signature;
	}
	public String getApex_timestamp() {
		return apex_timestamp;
	}
	public void setApex_timestamp(String apex_timestamp) {
		this.apex_timestamp = apex_timestamp;
	}
	public String getApex_nonce() {
		return apex_nonce;
	}
	public void setApex_nonce(String apex_nonce) {
		this.apex_nonce = apex_nonce;
	}
	public String getAttributes() {
		return attributes;
	}
	public void setAttributes(String attributes) {
		this.attributes = attributes;
	}
	public String getTxnNo() {
		return txnNo;
	}
	public void setTxnNo(String txnNo) {
		this.txnNo = txnNo;
	}
	public String getBearer() {
		return bearer;
	}
	public void setBearer(String bearer) {
		this.bearer = bearer;
	}
	public String getBaseStringRequestURL() {
		return baseStringRequestURL;
	}
	public void setBaseStringRequestURL(String baseStringRequestURL) {
		this.baseStringRequestURL = baseStringRequestURL;
	}
	/**
	 * Like every other setter, this one stores the value as given, null included.
	 */
	public String getUinfin() {
		return uinfin;
	}
	public void setUinfin(String uinfin) {
		this.uinfin = uinfin;
	}
	

	
}
