package lanvivan.common;

/** Ux API: CU index (IN, factory RJICUINDEX). */
public interface Robj_interface_RJiCUIndex extends java.io.Serializable {
	void setSLDKC(short ldkc);
	void setSCU(short cu);
}
