package lanvivan.common;

/** Ux API: physical drive, version 4 (OUT). */
public interface Robj_interface_DKCgetPDEVInfoEntry4 extends Robj_interface_DKCgetPDEVInfoEntry3 {
	byte getByDriveTypeDetail();
}
