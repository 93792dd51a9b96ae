package lanvivan.common;

/** Ux API: physical drives (OUT). */
public interface Robj_interface_DKCgetPDEVInfo2 extends java.io.Serializable {
	int getIDataCount();
	int getISpareCount();
	int getIReserveCount();
	Robj_interface_DKCgetPDEVInfoEntry2[] getObjEntry();
}
