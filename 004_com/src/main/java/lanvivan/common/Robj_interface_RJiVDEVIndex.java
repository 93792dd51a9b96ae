package lanvivan.common;

/** Ux API: VDEV index (IN, factory RJIVDEVINDEX; also OUT). */
public interface Robj_interface_RJiVDEVIndex extends java.io.Serializable {
	int getIFB4();
	int getIPG();
	void setIFB4(int fb4);
	void setIPG(int pg);
	void setIVDEV(int vdev);
}
