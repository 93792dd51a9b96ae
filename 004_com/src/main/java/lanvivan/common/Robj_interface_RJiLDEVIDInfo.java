package lanvivan.common;

/** Ux API: usage of one LDEV ID (OUT). */
public interface Robj_interface_RJiLDEVIDInfo extends java.io.Serializable {
	int getLDEVID();
	byte getEmulationTypeGroup();
}
