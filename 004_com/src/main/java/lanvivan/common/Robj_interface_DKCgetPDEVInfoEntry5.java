package lanvivan.common;

/** Ux API: physical drive, version 5 (OUT). */
public interface Robj_interface_DKCgetPDEVInfoEntry5 extends Robj_interface_DKCgetPDEVInfoEntry4 {
	String getStrHDDSpecCapa();
}
