package lanvivan.common;

/** Ux API: subsystem information (OUT). */
public interface Robj_interface_DISKgetSubsystemInfo extends java.io.Serializable {
	String getStrDKCMainVersion();
}
