package lanvivan.common;

/** Ux API: pair query filter (IN, factory RJISIGETPAIRFILTER). */
public interface Robj_interface_RJiSigetPairFilter extends java.io.Serializable {
	void setLDEVIndex(int[] ldevs);
}
