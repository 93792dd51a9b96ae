package lanvivan.common;

/** Ux API: pairs of one LDEV (OUT). */
public interface Robj_interface_RJiSIgetPairLdev extends java.io.Serializable {
	short getSLDKC();
	short getSCU();
	short getSLDEV();
	short getVolAtrb();
	Robj_interface_RJiSIgetPairInf[] getPairInf();
}
