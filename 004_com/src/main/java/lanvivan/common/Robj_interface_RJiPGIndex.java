package lanvivan.common;

/** Ux API: parity-group index (OUT). */
public interface Robj_interface_RJiPGIndex extends java.io.Serializable {
	int getIFB4();
	int getIPG();
}
