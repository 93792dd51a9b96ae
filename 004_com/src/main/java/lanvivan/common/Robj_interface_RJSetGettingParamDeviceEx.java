package lanvivan.common;

/** Ux API: device read parameter (IN, factory RJSETGETTINGPARAMDEVICEEX). */
public interface Robj_interface_RJSetGettingParamDeviceEx extends java.io.Serializable {
	void setBInternalDevice(boolean b);
}
