package lanvivan.common;

/** Ux API: one licensed program product (OUT). */
public interface Robj_interface_PPKPPInfoDataClassUx extends java.io.Serializable {
	String getStrPPID();
	int getNKeyKind();
	int getNRemainingTerm();
}
