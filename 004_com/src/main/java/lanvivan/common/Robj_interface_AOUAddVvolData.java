package lanvivan.common;

/** Ux API: one thin volume to create (IN, factory AOUADDVVOLDATA): its pool, its free LDEV ID (see UxRemote.getLDEVIDInfo), emulation and size in 512-byte blocks. */
public interface Robj_interface_AOUAddVvolData extends java.io.Serializable {
	void setSPoolId(short poolId);
	void setRobjLDEVIndex(Robj_interface_RJiLDEVIndex ldev);
	void setIEmulationType(int emulationType);
	void setLLBASize(long blocks);
}
