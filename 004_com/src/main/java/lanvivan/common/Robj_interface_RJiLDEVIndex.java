package lanvivan.common;

/** Ux API: LDEV index (IN, factory RJILDEVINDEX; also OUT). */
public interface Robj_interface_RJiLDEVIndex extends java.io.Serializable {
	short getSLDKC();
	short getSCU();
	short getSLDEV();
	void setSLDKC(short ldkc);
	void setSCU(short cu);
	void setSLDEV(short ldev);
}
