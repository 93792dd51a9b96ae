package lanvivan.common;

/** Ux API transaction input: snapshot pairs (IN, factory MRCFSETQSPAIRINFO_IN). */
public interface Robj_interface_MRCFsetQSPairInfo_IN extends java.io.Serializable {
	void setQSPairMain(Robj_interface_MRCFsetQSPairMain main);
}
