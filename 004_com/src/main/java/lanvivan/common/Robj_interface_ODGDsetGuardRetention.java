package lanvivan.common;

/** Ux API: access attribute change of one CU (IN, factory ODGDSETGUARDRETENTION; also OUT). */
public interface Robj_interface_ODGDsetGuardRetention extends java.io.Serializable {
	void setCUIndex(short ldkc, short cu);
	void setGuard(byte[] previous, byte[] changed);
	void setRetentionTerm(int[] previous, int[] changed);
	int getIErrorCode(int ldev);
}
