package lanvivan.common;

/** Ux API version-tree node (OUT), BASIC[5]: all channel adapters. */
public interface Robj_interface_BASICVerAllCHA extends Robj_interface_VerLeaf {
}
