/*
 * Grants or denies one WBEM operation for one named role by testing the operation name against a
 * fixed list per role. The lists are built from four static name groups: Administrator gets schema
 * reads, schema writes, instance writes and instance reads; Operator gets all of these except
 * schema writes; Read Only gets schema reads and instance reads only. A call returns normally only
 * when the role is known and its list holds the operation; any other case throws access denied.
 */
package com.ws.wbem.jserver.soma;

import java.util.Arrays;
import java.util.List;

import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;

class JServerRoleSupport
{
	protected void authorizeRole(String roleName, String operation)
			throws WBEMException
	{
		// A switch on a String throws NullPointerException when roleName is null, so a null role
		// never reaches the default branch.
		switch (roleName)
		{
		case ROLE_ADMINISTRATOR:
			if(mAdministratorRole.contains(operation))
				return;
			break;
		case ROLE_OPERATOR:
			if(mOperatorRole.contains(operation))
				return;
			break;
		case ROLE_READONLY:
			if(mReadOnlyRole.contains(operation))
				return;
			break;
		default:
			// A role name that matches none of the three constants is refused without looking at
			// the operation.
			throw WBEMOperationErrors.getAccessDeniedException();
		}
		
		// Reached after a known role's break, meaning its list does not hold the operation.
		throw WBEMOperationErrors.getAccessDeniedException();
	}
	
    /**
     * Sizes the result as the sum of all array lengths, copies the first array, then appends each
     * further array at a running offset. With groups of 7, 6, 5 and 12 names, the Administrator
     * list gets 30 entries in that order.
     */
    private static String[] concatAll(String[] first, String[]... rest) {
        int totalLength = first.length;
        for (String[] array : rest) {
            totalLength += array.length;
        }
        String[] result = Arrays.copyOf(first, totalLength);
        int offset = first.length;
        for (String[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }
	private static final String ROLE_ADMINISTRATOR =
			"Administrator";
	private static final String ROLE_OPERATOR =
			"Operator";
	/**
	 * The role value must match this text exactly, including the space, or the default branch
	 * denies it.
	 */
	private static final String ROLE_READONLY =
			"Read Only";
	
	private static final String [] SchemaOps =
	{
		WBEMOperation.ASSOCIATORCLASSES.getName(),
		WBEMOperation.ENUMERATECLASSES.getName(),
		WBEMOperation.ENUMERATECLASSNAMES.getName(),
		WBEMOperation.ENUMERATEQUALIFIERTYPES.getName(),
		WBEMOperation.GETCLASS.getName(),
		WBEMOperation.GETQUALIFIERTYPE.getName(),
		WBEMOperation.REFERENCECLASSES.getName()
	};
			
	private static final String [] SchemaOperatorOps =
	{
		WBEMOperation.CREATECLASS.getName(),
		WBEMOperation.CREATEQUALIFIERTYPE.getName(),
		WBEMOperation.DELETECLASS.getName(),
		WBEMOperation.DELETEQUALIFIERTYPE.getName(),
		WBEMOperation.MODIFYCLASS.getName(),
		WBEMOperation.MODIFYQUALIFIERTYPE.getName()
	};

	private static final String [] OperatorOps =
	{
		WBEMOperation.CREATEINSTANCE.getName(),
		WBEMOperation.DELETEINSTANCE.getName(),
		WBEMOperation.INVOKEMETHOD.getName(),
		WBEMOperation.INVOKESTATICMETHOD.getName(),
		WBEMOperation.MODIFYINSTANCE.getName()
	};
	
	private static final String [] ReadInstanceOps =
	{
		WBEMOperation.ASSOCIATORS.getName(),
		WBEMOperation.CLOSEENUMERATION.getName(),
		WBEMOperation.ENUMERATEINSTANCES.getName(),
		WBEMOperation.EXECUTEQUERY.getName(),
		WBEMOperation.GETINSTANCE.getName(),
		WBEMOperation.OPENASSOCIATORS.getName(),
		WBEMOperation.OPENENUMERATEINSTANCES.getName(),
		WBEMOperation.OPENQUERYINSTANCES.getName(),
		WBEMOperation.OPENREFERENCES.getName(),
		WBEMOperation.PULLINSTANCES.getName(),
		WBEMOperation.PULLINSTANCESWITHPATH.getName(),
		WBEMOperation.REFERENCES.getName()
	};

	/**
	 * The lists are built for every new instance, and contains tests for exact, case-sensitive
	 * equality with the operation name.
	 */
	private final List<String> mAdministratorRole = Arrays.asList(
		concatAll(SchemaOps, SchemaOperatorOps, OperatorOps, ReadInstanceOps)
	);

	private final List<String>  mOperatorRole = Arrays.asList(
		concatAll(SchemaOps, OperatorOps, ReadInstanceOps)
	);

	private final List<String> mReadOnlyRole = Arrays.asList(
		concatAll(SchemaOps, ReadInstanceOps)
	);
}
