package lanvivan.common;

/** Ux API transaction result: create thin volumes (OUT). */
public interface Robj_interface_AOUsetAddVvol_OUT extends java.io.Serializable {
	Robj_interface_AOUAddVvol[] getAllAddVvol();
}
