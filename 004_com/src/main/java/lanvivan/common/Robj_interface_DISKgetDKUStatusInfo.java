package lanvivan.common;

/** Ux API: drive-unit hardware status (OUT). */
public interface Robj_interface_DISKgetDKUStatusInfo extends java.io.Serializable {
	int getNDKCHWFan();
	int getNDKCHWPowerSupply();
}
