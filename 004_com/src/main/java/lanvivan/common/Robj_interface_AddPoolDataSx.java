package lanvivan.common;

/**
 * Ux API: one pool to create (IN, factory ADDPOOLDATASX): its ID, kind and pool volumes;
 * also the transaction's result for it (OUT).
 */
public interface Robj_interface_AddPoolDataSx extends java.io.Serializable {
	long getLErrorCode();
	void setSPoolId(short poolId);
	void setByPoolKind(byte kind);
	void setRobjLDEVIndex(Robj_interface_RJiLDEVIndex[] poolVolumes);
}
