package lanvivan.common;

/** Ux API: deletion of a host group of a port (IN of a transaction). */
public interface Robj_interface_DeleteHostgroup extends java.io.Serializable {
	void setSPort(short port);
	void setSHostgroupID(short hostgroupID);
}
