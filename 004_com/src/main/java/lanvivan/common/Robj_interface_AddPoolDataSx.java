package lanvivan.common;

/** Ux API transaction result: one created pool (OUT). */
public interface Robj_interface_AddPoolDataSx extends java.io.Serializable {
	long getLErrorCode();
}
