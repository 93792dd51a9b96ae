package lanvivan.common;

/** Ux API: thin-volume/pool relation query (IN, factory POOLGETAOUVOLRELATIONSX_IN; for UxRemote.getCmnData). */
public interface Robj_interface_POOLgetAOUVolRelationSx_IN extends java.io.Serializable {
	void setLdevInfo(Robj_interface_RJiLDEVIndex[] ldevs);
}
