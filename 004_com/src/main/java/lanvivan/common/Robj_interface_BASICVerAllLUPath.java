package lanvivan.common;

/** Ux API version-tree node (OUT), BASIC[3]: all LU paths, children BASICVerLUPathPerPort[port]. */
public interface Robj_interface_BASICVerAllLUPath extends Robj_interface_VerLeaf {
}
