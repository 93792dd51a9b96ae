package lanvivan.common;

/** Ux API version-tree node (OUT), BASIC[6]: licences. */
public interface Robj_interface_BASICVerAllLicense extends Robj_interface_VerLeaf {
}
