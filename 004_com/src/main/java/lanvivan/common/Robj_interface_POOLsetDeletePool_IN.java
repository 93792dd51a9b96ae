package lanvivan.common;

/** Ux API transaction input: delete pools (IN, factory POOLSETDELETEPOOL_IN), also the transaction's answer. */
public interface Robj_interface_POOLsetDeletePool_IN extends java.io.Serializable {
	void setObjPoolData(Robj_interface_PoolData[] pools);
	Robj_interface_PoolData[] getObjPoolData();
}
