/*
 * Exposes one VDEV returned by UxRemote.getVDEVInfoDetail through getters only; its LDEV entries
 * extend RJiLDEVIndex, so they can serve as LDEV indexes.
 */
package lanvivan.common;

/** Ux API: VDEV details (OUT). */
public interface Robj_interface_RJiVDEVInfoDetail extends java.io.Serializable {
	int getIFB4();
	int getIPG();
	int getIVDEV();
	long getLVDEVLBASize();
	boolean isNormalVolume();
	boolean isVvol();
	boolean isAOUVvol();
	boolean isQSVvol();
	boolean isExternalVolume();
	Robj_interface_RJiVDEVLDEVInfoDetail[] getObjVDEVLDEVInfo();
}
