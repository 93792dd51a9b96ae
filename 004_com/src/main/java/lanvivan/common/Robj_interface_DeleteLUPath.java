package lanvivan.common;

/** Ux API: deletion of the LU path of a LUN of a host group (IN of a transaction). */
public interface Robj_interface_DeleteLUPath extends Robj_interface_DeleteHostgroup {
	void setSLun(short lun);
}
