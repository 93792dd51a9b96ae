package lanvivan.common;

/** Ux API version-tree node (OUT), RETENTION[0]: all LDEVs, children ODGDVerLDEVPerCU[cu]. */
public interface Robj_interface_ODGDVerAllLDEV extends Robj_interface_VerLeaf {
}
