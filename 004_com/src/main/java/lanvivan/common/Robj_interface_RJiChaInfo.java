package lanvivan.common;

/** Ux API: channel adapter location (OUT). */
public interface Robj_interface_RJiChaInfo extends java.io.Serializable {
	short getSChassis();
	short getSID();
	short getSCL();
	byte getByCHAPackageType();
	String getStrLocation();
}
