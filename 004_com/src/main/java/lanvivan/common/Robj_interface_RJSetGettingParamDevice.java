package lanvivan.common;

/** Ux API: device read parameter (IN, factory SetGettingParam). */
public interface Robj_interface_RJSetGettingParamDevice extends java.io.Serializable {
	void setBAllDevice(boolean b);
}
