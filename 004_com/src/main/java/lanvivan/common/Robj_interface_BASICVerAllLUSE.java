package lanvivan.common;

/** Ux API version-tree node (OUT), BASIC[4]: all LUSE. */
public interface Robj_interface_BASICVerAllLUSE extends Robj_interface_VerLeaf {
}
