package lanvivan.common;

/** Ux API version-tree node (OUT), one pool. */
public interface Robj_interface_POOLVerPool extends Robj_interface_VerLeaf {
}
