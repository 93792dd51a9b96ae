/*
 * Serves instance requests for this provider by forwarding them to one instrumentation object,
 * resolved by class name in the constructor. Unlike the association providers, it extends
 * BaseProvider and overrides only getInstance and enumerate, and both pass their arguments on
 * unchanged.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class AllocatedSnapshotSourceResources extends BaseProvider
{
	public AllocatedSnapshotSourceResources()
	{
		this.setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.AllocatedSnapshotSourceResourcesInstrumentation"));
	}

	@Override
	public CIMInstance getInstance(final CIMObjectPath op,
			final String[] propertyList) throws WBEMException
	{
		// Runs before the lookup, so a throw here stops the request.
		this.authorizeGet();
		return this.getInstrumentation().getInstance(op, propertyList);
	}

	@Override
	protected void enumerate(final CustomCloseableIterator<?> iter,
			final CIMObjectPath op, final String[] propertyList,
			final String filterQueryLanguage, final String filterQuery, final boolean continueOnError,
			final boolean isObjectPath) throws WBEMException
	{
		this.getInstrumentation().enumerate(iter, op, propertyList,
				filterQueryLanguage, filterQuery, continueOnError, isObjectPath, null, null);
	}
}
