package lanvivan.common;

/** Ux API transaction input: create pools (IN, factory POOLSETADDPOOLSX_IN); answered by a POOLsetAddPoolSx_OUT with one AddPoolDataSx per pool, in order. */
public interface Robj_interface_POOLsetAddPoolSx_IN extends java.io.Serializable {
	void setObjPoolData(Robj_interface_AddPoolDataSx[] pools);
}
