package lanvivan.common;

/** Ux API: snapshot pair set (IN, factory MRCFSETQSPAIRMAIN; also OUT). */
public interface Robj_interface_MRCFsetQSPairMain extends java.io.Serializable {
	int getIResult();
	Robj_interface_MRCFsetQSPairDetail[] getQSPairDetail();
	void setQSPairDetail(Robj_interface_MRCFsetQSPairDetail[] details);
	void setIPairNum(int num);
}
