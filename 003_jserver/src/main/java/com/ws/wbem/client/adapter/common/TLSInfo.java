package com.ws.wbem.client.adapter.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The TLS parameters of an HTTPS endpoint.
 */
public class TLSInfo {

	private final boolean mMutualAuthentication;

	private final boolean mValidateHostname;

	private final String mKeystore;

	private final String mKeystorePassword;

	private final String mTruststore;

	private final String[] mCipherSuites;

	public TLSInfo(boolean pMutualAuthentication, boolean pValidateHostname, String pKeystore,
			String pKeystorePassword, String pTruststore, String[] pCipherSuites) {
		this.mMutualAuthentication = pMutualAuthentication;
		this.mValidateHostname = pValidateHostname;
		this.mKeystore = pKeystore;
		this.mKeystorePassword = pKeystorePassword;
		this.mTruststore = pTruststore;
		this.mCipherSuites = pCipherSuites;
	}

	/**
	 * The stored keystore password is encrypted by a scheme the server's code does not show, so no
	 * decoder is available: this always throws, and HTTPS endpoints stay off.
	 */
	public static String decryptPassword(String pEncrypted) throws Exception {
		throw new Exception("No decoder is available for the stored keystore password");
	}
	public boolean isMutualAuthentication() {
		return this.mMutualAuthentication;
	}

	/** The cipher suites to enable; null for the defaults. */
	public String[] getCipherSuites() {
		return this.mCipherSuites;
	}

	/**
	 * The TLS context of the endpoint: its key from the keystore, and the certificates it trusts
	 * from the truststore (the JVM's when none is given).
	 */
	public SSLContext createSSLContext() throws GeneralSecurityException, IOException {
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(load(this.mKeystore), this.mKeystorePassword.toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(this.mTruststore == null ? null : load(this.mTruststore));
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		return context;
	}

	private KeyStore load(String pFile) throws GeneralSecurityException, IOException {
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(pFile)) {
			store.load(in, this.mKeystorePassword.toCharArray());
		}
		return store;
	}
}
