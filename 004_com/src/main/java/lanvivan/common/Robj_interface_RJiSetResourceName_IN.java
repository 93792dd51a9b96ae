package lanvivan.common;

/** Ux API transaction input: set resource names (IN, factory SETRESOURCENAME_IN). */
public interface Robj_interface_RJiSetResourceName_IN extends java.io.Serializable {
	void setResourceName(Robj_interface_RJiResourceName[] names);
}
