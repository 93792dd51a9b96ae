package lanvivan.common;

/** Ux API transaction input: access attributes (IN, factory ODGDSETGUARDRETENTION_IN). */
public interface Robj_interface_ODGDsetGuardRetention_IN extends java.io.Serializable {
	void setParameter(int count, Robj_interface_ODGDsetGuardRetention[] cus);
}
