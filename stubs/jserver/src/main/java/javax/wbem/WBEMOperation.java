/*
 * Stand-in for javax.wbem.WBEMOperation of the JSR48 API, which the served org.sentrysoftware:wbem jar
 * lacks: the intrinsic operations a WBEM server authorizes and reports errors for. Written from its callers.
 */
package javax.wbem;

public enum WBEMOperation {
	ASSOCIATORCLASSES("AssociatorClasses"),
	ASSOCIATORS("Associators"),
	CLOSEENUMERATION("CloseEnumeration"),
	CREATECLASS("CreateClass"),
	CREATEINSTANCE("CreateInstance"),
	CREATEQUALIFIERTYPE("CreateQualifierType"),
	DELETECLASS("DeleteClass"),
	DELETEINSTANCE("DeleteInstance"),
	DELETEQUALIFIERTYPE("DeleteQualifierType"),
	ENUMERATECLASSES("EnumerateClasses"),
	ENUMERATECLASSNAMES("EnumerateClassNames"),
	ENUMERATEINSTANCES("EnumerateInstances"),
	ENUMERATEQUALIFIERTYPES("EnumerateQualifierTypes"),
	EXECUTEQUERY("ExecQuery"),
	GETCLASS("GetClass"),
	GETINSTANCE("GetInstance"),
	GETQUALIFIERTYPE("GetQualifierType"),
	INVOKEMETHOD("InvokeMethod"),
	INVOKESTATICMETHOD("InvokeStaticMethod"),
	MODIFYCLASS("ModifyClass"),
	MODIFYINSTANCE("ModifyInstance"),
	MODIFYQUALIFIERTYPE("ModifyQualifierType"),
	OPENASSOCIATORS("OpenAssociatorInstances"),
	OPENENUMERATEINSTANCES("OpenEnumerateInstances"),
	OPENQUERYINSTANCES("OpenQueryInstances"),
	OPENREFERENCES("OpenReferenceInstances"),
	PULLINSTANCES("PullInstances"),
	PULLINSTANCESWITHPATH("PullInstancesWithPath"),
	REFERENCECLASSES("ReferenceClasses"),
	REFERENCES("References");

	private final String mName;

	WBEMOperation(String pName) {
		this.mName = pName;
	}

	/** The operation name used for authorization and in error messages. */
	public String getName() {
		return this.mName;
	}
}
