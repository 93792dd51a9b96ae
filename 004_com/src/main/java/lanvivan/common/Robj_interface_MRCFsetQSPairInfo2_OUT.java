package lanvivan.common;

/** Ux API transaction result: snapshot pairs, version 2 (OUT). */
public interface Robj_interface_MRCFsetQSPairInfo2_OUT extends Robj_interface_MRCFsetQSPairInfo_OUT {
	Robj_interface_MRCFsetQSPairMain2 getQSPairMain2();
}
