/*
 * Serves instance requests for this provider through one instrumentation object chosen by class
 * name, and declares which indication queries it supports. getInstance and enumerate forward their
 * arguments unchanged, while getSupportedIndications returns a fixed list of five query strings.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class ArrayGroup extends BaseProvider
{
	/**
	 * Two queries match a HealthState change on any CIM_LogicalDevice, written once with and once
	 * without the class qualifier. The other three match creation, modification and deletion
	 * events whose source is an ArrayGroup instance.
	 */
	private static String[] SUPPORTED_INDICATIONS = {
			"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA " +
					"CIM_LogicalDevice AND SourceInstance.CIM_LogicalDevice::HealthState <> " +
					"PreviousInstance.CIM_LogicalDevice::HealthState",
			"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA " +
					"CIM_LogicalDevice AND SourceInstance.HealthState <> " +
					"PreviousInstance.HealthState",
			"SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA " +
					"HITACHI_ArrayGroup",
			"SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA " +
					"HITACHI_ArrayGroup",
			"SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA " +
					"HITACHI_ArrayGroup"};

	public ArrayGroup()
	{
		this.setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ArrayGroupInstrumentation"));
	}

	@Override
	public CIMInstance getInstance(final CIMObjectPath op, final String[] propertyList)
			throws WBEMException
	{
		this.authorizeGet();
		return this.getInstrumentation().getInstance(op, propertyList);
	}

	@Override
	protected void enumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath op,
							 final String[] propertyList, final String filterQueryLanguage, final String filterQuery,
							 final boolean continueOnError,
							 final boolean isObjectPath) throws WBEMException
	{
		this.getInstrumentation().enumerate(iter, op, propertyList,
				filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
	}

	@Override
	public String[] getSupportedIndications()
	{
		// Returns the shared static array itself, so a caller that writes into it changes the list
		// for every instance.
		return SUPPORTED_INDICATIONS;
	}
}
