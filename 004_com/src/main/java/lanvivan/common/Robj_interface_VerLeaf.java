package lanvivan.common;

/** Ux API: a node of the configuration-version tree (OUT, from UxRemote.getConfVersion); children arrays have the runtime type of the child interface. */
public interface Robj_interface_VerLeaf extends java.io.Serializable {
	int getNVer();
	int getNSummaryVer();
	Robj_interface_VerLeaf[] getObjChildren();
}
