package lanvivan.common;

/** Ux API: one pair of an LDEV (OUT). */
public interface Robj_interface_RJiSIgetPairInf extends java.io.Serializable {
	short getSLDKC();
	short getSCU();
	short getSLDEV();
	short getPairStatus();
	short getKind();
}
