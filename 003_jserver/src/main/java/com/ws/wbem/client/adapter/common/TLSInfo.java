package com.ws.wbem.client.adapter.common;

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
}
