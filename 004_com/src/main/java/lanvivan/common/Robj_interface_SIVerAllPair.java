package lanvivan.common;

/** Ux API version-tree node (OUT), LOCAL_COPY[0]: all pairs, children SIVerPairPerCU[cu]. */
public interface Robj_interface_SIVerAllPair extends Robj_interface_VerLeaf {
}
