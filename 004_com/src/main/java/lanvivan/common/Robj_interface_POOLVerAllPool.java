package lanvivan.common;

/** Ux API version-tree node (OUT), POOL[0]: all pools, children POOLVerPool[poolID] (null = no pool). */
public interface Robj_interface_POOLVerAllPool extends Robj_interface_VerLeaf {
}
