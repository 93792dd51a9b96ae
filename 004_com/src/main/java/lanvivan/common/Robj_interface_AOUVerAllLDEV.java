package lanvivan.common;

/** Ux API version-tree node (OUT), THIN_PROVISION[0]: all thin volumes. */
public interface Robj_interface_AOUVerAllLDEV extends Robj_interface_VerLeaf {
}
