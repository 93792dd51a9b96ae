package lanvivan.common;

/** Ux API transaction result: access attributes (OUT). */
public interface Robj_interface_ODGDsetGuardRetention_OUT extends java.io.Serializable {
	Robj_interface_ODGDsetGuardRetention[] resultGuardRetention();
}
