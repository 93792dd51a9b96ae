package lanvivan.common;

/** Ux API: one thin-volume/pool relation (OUT; the array returns Sx4 objects). */
public interface Robj_interface_POOLgetAOUVolRelationSx2 extends java.io.Serializable {
	short getSLDKC();
	short getSCU();
	short getSLDEV();
	short getSPoolId();
	short getSPbTSMControlFlag();
	long getLAouVolUsed();
}
