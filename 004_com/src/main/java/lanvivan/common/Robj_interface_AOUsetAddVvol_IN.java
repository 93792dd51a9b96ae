package lanvivan.common;

/** Ux API transaction input: create thin volumes (IN, factory AOUSETADDVVOL_IN); answered by an AOUsetAddVvol_OUT with one AOUAddVvol per volume, in order. */
public interface Robj_interface_AOUsetAddVvol_IN extends java.io.Serializable {
	void setObjAddVvol(Robj_interface_AOUAddVvolData[] vols);
}
