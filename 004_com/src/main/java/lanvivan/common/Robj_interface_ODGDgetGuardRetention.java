package lanvivan.common;

/** Ux API: access attributes of one CU (OUT). */
public interface Robj_interface_ODGDgetGuardRetention extends java.io.Serializable {
	byte[] getByGuard();
	int[] getIRetentionTerm();
}
