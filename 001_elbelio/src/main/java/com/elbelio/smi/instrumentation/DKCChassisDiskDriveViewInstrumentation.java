/*
 * Declares the DKCChassisDiskDriveView association, with DKC chassis as GroupComponent and disk
 * drive view as PartComponent, but serves no data. Every enumeration finishes the iterator without
 * adding anything, and getInstance always reports the path as not found.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class DKCChassisDiskDriveViewInstrumentation extends BaseAssocInstrumentation
{
	protected DKCChassisDiskDriveViewInstrumentation()
	{
		super("HITACHI_DKCChassisDiskDriveView", "HITACHI_DKCChassis", "GroupComponent",
				(BaseInstrumentation) (BaseInstrumentation
						.getInstrumentationInstance("com.elbelio.smi.instrumentation.DKCChassisInstrumentation")), "HITACHI_DiskDriveView",
				"PartComponent",
				(BaseInstrumentation) (BaseInstrumentation
						.getInstrumentationInstance("com.elbelio.smi.instrumentation.DiskDriveViewInstrumentation")));
	}

	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role, String resultRole, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException
	{
		// done() with nothing added gives an empty, completed result; a null iterator is
		// tolerated.
		if (null != iter)
		{
			iter.done();
		}
	}

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError,
			boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException
	{
		if (null != iter)
		{
			iter.done();
		}
	}
	
	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException
	{
		// Every path is reported as CIM_ERR_NOT_FOUND with its text as the message; a null op
		// would raise NullPointerException instead.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException
	{
		// Reference queries are empty as well, whatever object or role is given.
		if (null != iter)
		{
			iter.done();
		}
	}
}
