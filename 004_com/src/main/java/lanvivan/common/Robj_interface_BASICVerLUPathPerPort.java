package lanvivan.common;

/** Ux API version-tree node (OUT), LU paths of one port. */
public interface Robj_interface_BASICVerLUPathPerPort extends Robj_interface_VerLeaf {
}
