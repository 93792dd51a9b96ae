package lanvivan.common;

/** Ux API version-tree node (OUT), pairs of one CU. */
public interface Robj_interface_SIVerPairPerCU extends Robj_interface_VerLeaf {
}
