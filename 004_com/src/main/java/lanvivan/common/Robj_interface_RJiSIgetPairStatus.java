package lanvivan.common;

/** Ux API: pair status (OUT of UxRemote.getSIPairVolInf). */
public interface Robj_interface_RJiSIgetPairStatus extends java.io.Serializable {
	Robj_interface_RJiSIgetPairLdev[] getPairLdev();
}
