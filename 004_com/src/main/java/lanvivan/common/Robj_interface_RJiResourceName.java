package lanvivan.common;

/** Ux API: resource name (OUT; IN, factory RESOURCENAME). */
public interface Robj_interface_RJiResourceName extends java.io.Serializable {
	String getName();
	int getNumber();
	void setName(String name);
	void setType(int type);
	void setNumber(int number);
}
