package lanvivan.common;

/** Ux API: snapshot pair set, version 2 (IN, factory MRCFSETQSPAIRMAIN; also OUT). */
public interface Robj_interface_MRCFsetQSPairMain2 extends Robj_interface_MRCFsetQSPairMain {
	void setQSPairDetail2(Robj_interface_MRCFsetQSPairDetail2[] details);
}
