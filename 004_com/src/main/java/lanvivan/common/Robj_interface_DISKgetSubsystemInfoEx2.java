package lanvivan.common;

/** Ux API: extended subsystem information (OUT, from UxRemote.getSubsystemInfoEx). */
public interface Robj_interface_DISKgetSubsystemInfoEx2 extends Robj_interface_DISKgetSubsystemInfo {
	String getStrDKCFullSerialNumber();
}
