package lanvivan.common;

/** Ux API: installed licence keys (OUT). */
public interface Robj_interface_PPKgetKeyLicenseUx extends java.io.Serializable {
	Robj_interface_PPKPPInfoDataClassUx[] getPpinfoclass();
}
