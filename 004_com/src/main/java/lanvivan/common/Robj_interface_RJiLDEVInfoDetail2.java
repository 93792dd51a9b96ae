package lanvivan.common;

/** Ux API: LDEV details (OUT). */
public interface Robj_interface_RJiLDEVInfoDetail2 extends java.io.Serializable {
	short getSLDKC();
	short getSCU();
	short getSLDEV();
}
