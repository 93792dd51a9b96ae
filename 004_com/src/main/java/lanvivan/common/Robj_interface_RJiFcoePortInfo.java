/*
 * Exposes getters only, for the port number, index values and display strings of one FCoE port.
 */
package lanvivan.common;

/** Ux API: FCoE port (OUT). */
public interface Robj_interface_RJiFcoePortInfo extends java.io.Serializable {
	short getSPort();
	int getIFcfIndex();
	int getIVlanId();
	int getIVpIndex();
	String getStrENodeMacAddress();
	String getStrFpma();
	String getStrPortDisplayName();
}
