package lanvivan.common;

/** Ux API version-tree node (OUT), retention of one CU. */
public interface Robj_interface_ODGDVerLDEVPerCU extends Robj_interface_VerLeaf {
}
