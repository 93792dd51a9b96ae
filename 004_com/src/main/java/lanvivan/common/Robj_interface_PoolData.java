package lanvivan.common;

/** Ux API: one pool to delete (IN, factory POOLDATA). */
public interface Robj_interface_PoolData extends java.io.Serializable {
	void setSPoolId(short poolId);
	void setByPoolKind(byte kind);
	void setLErrorCode(long code);
}
