package lanvivan.common;

/** Ux API: one LDEV of a VDEV (OUT; used as an LDEV index). */
public interface Robj_interface_RJiVDEVLDEVInfoDetail extends Robj_interface_RJiLDEVIndex {
	byte getByLDEVStatus();
	int getIEmulationType();
	long getLTotalLBASize();
}
