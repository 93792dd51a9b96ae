package lanvivan.common;

/** Ux API: controller hardware status (OUT). */
public interface Robj_interface_DISKgetDKCStatusInfo extends java.io.Serializable {
	int getNDKCHWBattery();
	int getNDKCHWCache();
	int getNDKCHWFan();
	int getNDKCHWPowerSupply();
}
