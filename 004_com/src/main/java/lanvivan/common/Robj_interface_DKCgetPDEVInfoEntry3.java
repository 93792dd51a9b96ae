package lanvivan.common;

/** Ux API: physical drive, version 3 (OUT). */
public interface Robj_interface_DKCgetPDEVInfoEntry3 extends Robj_interface_DKCgetPDEVInfoEntry2 {
	int getHDDStatus();
}
