package lanvivan.common;

/** Ux API: thin-volume/pool relation with data saving (OUT). */
public interface Robj_interface_POOLgetAOUVolRelationSx4 extends Robj_interface_POOLgetAOUVolRelationSx2 {
	short getSDataSaving();
}
