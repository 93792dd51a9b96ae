package lanvivan.common;

/** Ux API: one tier of a pool (OUT). */
public interface Robj_interface_GetTierInfo2 extends java.io.Serializable {
	int getIDriveAttribute();
	int getIRAIDLevel();
	long getLTierRangeDelta();
	long getLTierRangeValue();
	long getLTotalTier();
	long getLUseTier();
	short getSTierAlocateCapa();
	short getSTierRelocateCapa();
}
