package com.elbelio.smi.providers.constants.hitachi;

/**
 * Constants of the HITACHI_WBEMServerSystem class.
 */
public final class HITACHI_WBEMServerSystemConstants {

	/**
	 * The CreationClassName of the server system instances.
	 */
	public static final String CCN_HITACHI_COMPUTERSYSTEM = "HITACHI_WBEMServerSystem";

	private HITACHI_WBEMServerSystemConstants() {
	}
}
