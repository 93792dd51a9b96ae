package lanvivan.common;

/** Ux API transaction result: create pool (OUT). */
public interface Robj_interface_POOLsetAddPoolSx_OUT extends java.io.Serializable {
	Robj_interface_AddPoolDataSx[] getObjPoolData();
}
