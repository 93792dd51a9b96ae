package lanvivan.common;

/** Ux API: LDEV-ID usage of one CU (OUT). */
public interface Robj_interface_CVSgetLDEVIDInfo extends java.io.Serializable {
	short getSLDKC();
	short getSCU();
	Robj_interface_RJiLDEVIDInfo[] getObjLDEVID();
}
