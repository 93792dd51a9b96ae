package lanvivan.common;

/** Ux API: LDEV read parameter (IN, factory SetGettingLDEV). */
public interface Robj_interface_RJSetGettingParamLDEV extends java.io.Serializable {
	void setBAll(boolean b);
}
