package lanvivan.common;

/** Ux API: parity group of a release (IN, factory EXDPGOPERATION). */
public interface Robj_interface_EXDPGOperation extends java.io.Serializable {
	void setIFB4(int fb4);
	void setIPG(int pg);
}
