package lanvivan.common;

/** Ux API: parity-group encryption (OUT). */
public interface Robj_interface_CVSgetPGEncryptionInfoEx extends java.io.Serializable {
	int getIFB4();
	int getIPG();
	int getIEncrypt();
}
