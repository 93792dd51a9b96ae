package lanvivan.common;

/** Ux API: physical drive, version 6 (OUT). */
public interface Robj_interface_DKCgetPDEVInfoEntry6 extends Robj_interface_DKCgetPDEVInfoEntry5 {
	long getLHDDCapaDependOnCE();
}
