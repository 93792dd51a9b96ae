package lanvivan.common;

/** Ux API transaction input: snapshot pairs, version 2 (IN, factory MRCFSETQSPAIRINFO_IN). */
public interface Robj_interface_MRCFsetQSPairInfo2_IN extends Robj_interface_MRCFsetQSPairInfo_IN {
	void setQSPairMain2(Robj_interface_MRCFsetQSPairMain2 main);
}
