/*
 * Adds setters for the pair's kinds, options, MU number, pool and both volume indexes; of these,
 * only the snapshot kind also has a getter.
 */
package lanvivan.common;

/** Ux API: one snapshot pair, version 2 (IN, factory MRCFSETQSPAIRDETAIL2). */
public interface Robj_interface_MRCFsetQSPairDetail2 extends Robj_interface_MRCFsetQSPairDetail {
	short getSSnapshotKind();
	void setSSnapshotKind(short kind);
	void setSCmdKind(short kind);
	void setSCmdOpt(short opt);
	void setSMuNum(short mu);
	void setSPairKind(short kind);
	void setSPoolId(short poolId);
	void setRobjPVolIndex(Robj_interface_RJiLDEVIndex pvol);
	void setRobjSVolIndex(Robj_interface_RJiLDEVIndex svol);
}
