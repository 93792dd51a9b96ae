package lanvivan.common;

/** Ux API: processor blade location (OUT). */
public interface Robj_interface_RJiMpbladeInfo extends java.io.Serializable {
	short getSChassis();
}
