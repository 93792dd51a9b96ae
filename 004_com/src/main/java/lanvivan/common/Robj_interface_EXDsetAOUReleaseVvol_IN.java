package lanvivan.common;

/** Ux API transaction input: release thin volumes (IN, factory EXDSETAOURELEASEVVOL_IN). */
public interface Robj_interface_EXDsetAOUReleaseVvol_IN extends java.io.Serializable {
	void setRobjPG(Robj_interface_EXDPGOperation pg);
}
