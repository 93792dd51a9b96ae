package lanvivan.common;

/** Ux API: one snapshot pair, version 3 (IN; the MRCFSETQSPAIRDETAIL2 object). */
public interface Robj_interface_MRCFsetQSPairDetail3 extends Robj_interface_MRCFsetQSPairDetail2 {
	void setBCascade(boolean b);
	void setBClone(boolean b);
}
