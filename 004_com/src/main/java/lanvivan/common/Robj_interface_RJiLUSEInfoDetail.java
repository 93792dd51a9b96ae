package lanvivan.common;

/** Ux API: one LUSE volume (OUT). */
public interface Robj_interface_RJiLUSEInfoDetail extends java.io.Serializable {
	Robj_interface_RJiLDEVIndex[] getObjLUSEIndex();
}
