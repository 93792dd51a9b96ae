package lanvivan.common;

/** Ux API transaction input: rename a host group (IN, factory CHANGEHOSTGROUP). */
public interface Robj_interface_ChangeHostgroup extends java.io.Serializable {
	void setSPort(short port);
	void setSHostgroupID(short id);
	void setStrHostgroupNickName(String name);
}
