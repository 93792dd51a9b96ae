package lanvivan.common;

/** Ux API transaction result: one created thin volume (OUT). */
public interface Robj_interface_AOUAddVvol extends java.io.Serializable {
	long getResult();
	short getSLDKC();
	short getSCU();
	short getSLDEV();
}
