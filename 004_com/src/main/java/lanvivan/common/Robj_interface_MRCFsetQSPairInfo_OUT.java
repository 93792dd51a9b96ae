package lanvivan.common;

/** Ux API transaction result: snapshot pairs (OUT). */
public interface Robj_interface_MRCFsetQSPairInfo_OUT extends java.io.Serializable {
	Robj_interface_MRCFsetQSPairMain getQSPairMain();
}
