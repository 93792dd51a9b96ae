package lanvivan.common;

/** Ux API: thin-volume/pool relations (OUT of UxRemote.getCmnData). */
public interface Robj_interface_POOLgetAOUVolRelationSx_OUT extends java.io.Serializable {
	Robj_interface_POOLgetAOUVolRelationSx2[] getDataObjectSx();
}
