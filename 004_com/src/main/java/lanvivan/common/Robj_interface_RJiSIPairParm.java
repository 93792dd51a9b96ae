package lanvivan.common;

/** Ux API: pair query parameter (IN, factory RJISIPAIRPARM). */
public interface Robj_interface_RJiSIPairParm extends java.io.Serializable {
	void setSTgtPp(short tgt);
	void setSiFlt(Robj_interface_RJiSigetPairFilter filter);
}
