/*
 * Stand-in for javax.cim.CIMProperty of the JSR48 API. The served org.sentrysoftware:wbem jar has the
 * class without the 4-argument constructor the project calls, so its class is left out of the shaded
 * jar and this one takes its place: the members the jar's own classes call plus that constructor.
 */
package javax.cim;

public class CIMProperty<E> extends CIMValuedElement<E> {

	private static final long serialVersionUID = 1L;

	private final boolean mKey;

	private final boolean mPropagated;

	private final String mOriginClass;

	public CIMProperty(String pName, CIMDataType pType, E pValue) {
		this(pName, pType, pValue, false, false, null);
	}

	public CIMProperty(String pName, CIMDataType pType, E pValue, boolean pKey) {
		this(pName, pType, pValue, pKey, false, null);
	}

	public CIMProperty(String pName, CIMDataType pType, E pValue, boolean pKey, boolean pPropagated,
			String pOriginClass) {
		super(pName, pType, pValue);
		this.mKey = pKey;
		this.mPropagated = pPropagated;
		this.mOriginClass = pOriginClass;
	}

	/** The class that declares this property, or null when it is not known. */
	public String getOriginClass() {
		return this.mOriginClass;
	}

	public boolean isKey() {
		return this.mKey;
	}

	public boolean isPropagated() {
		return this.mPropagated;
	}

	@Override
	public boolean equals(Object pObj) {
		if (!(pObj instanceof CIMProperty) || !super.equals(pObj))
			return false;
		CIMProperty<?> that = (CIMProperty<?>) pObj;
		return this.mKey == that.mKey && this.mPropagated == that.mPropagated
				&& (this.mOriginClass == null ? that.mOriginClass == null
						: this.mOriginClass.equalsIgnoreCase(that.mOriginClass));
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
