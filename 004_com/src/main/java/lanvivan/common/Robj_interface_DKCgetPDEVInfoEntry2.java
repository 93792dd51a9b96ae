package lanvivan.common;

/** Ux API: one physical drive (OUT; the array returns Entry6 objects, which callers cast to Entry3..6). */
public interface Robj_interface_DKCgetPDEVInfoEntry2 extends java.io.Serializable {
	int getICDEV();
	int getIRDEV();
	int getIDriveKind();
	int getIHDDrpm();
	byte getByDriveType();
	long getLHDDCapa();
	short getSCLPRNo();
	short getSSLPRNo();
	String getStrHDDKind();
	String getStrHDDLocation();
	String getStrHDDSerialNo();
	String getStrHDDver();
	Robj_interface_RJiPGIndex getObjPGIndex();
}
