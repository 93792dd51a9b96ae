package lanvivan.common;

/** Ux API: one snapshot pair (OUT). */
public interface Robj_interface_MRCFsetQSPairDetail extends java.io.Serializable {
	Robj_interface_RJiLDEVIndex getRobjSVolIndex();
}
