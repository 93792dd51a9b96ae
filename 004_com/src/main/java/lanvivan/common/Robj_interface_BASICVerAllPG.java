package lanvivan.common;

/** Ux API version-tree node (OUT), BASIC[1]: all parity groups. */
public interface Robj_interface_BASICVerAllPG extends Robj_interface_VerLeaf {
}
