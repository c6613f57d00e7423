/*
 * Wraps an X509KeyManager so that the client side of a TLS handshake always offers the key under
 * one alias. Server-side choices, alias lists, chains and private keys go to the wrapped manager.
 */
package com.welnozo.myinfo;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Presents one fixed alias as the client certificate, whatever the server asks for. Everything
 * else is handed on to the wrapped key manager.
 */
public class AliasForcingKeyManager implements X509KeyManager {

	X509KeyManager baseKM;
	String alias;

	public AliasForcingKeyManager(X509KeyManager baseKM, String alias) {
		super();
		this.baseKM = baseKM;
		this.alias = alias;
	}

	/**
	 * Ignores key types and issuers. The chain and key are then looked up under this alias, so an
	 * alias missing from the keystore leaves nothing to present.
	 */
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		return alias;
	}

	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return baseKM.chooseServerAlias(keyType, issuers, socket);
	}

	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return baseKM.getClientAliases(keyType, issuers);
	}

	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return baseKM.getServerAliases(keyType, issuers);
	}

	public X509Certificate[] getCertificateChain(String alias) {
		return baseKM.getCertificateChain(alias);
	}

	public PrivateKey getPrivateKey(String alias) {
		return baseKM.getPrivateKey(alias);
	}

}
