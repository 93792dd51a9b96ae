package lanvivan.common;

/** Ux API: one pool to delete (IN, factory POOLDATA); the transaction's answer sets its error code. */
public interface Robj_interface_PoolData extends java.io.Serializable {
	void setSPoolId(short poolId);
	void setByPoolKind(byte kind);
	void setLErrorCode(long code);
	long getLErrorCode();
}
