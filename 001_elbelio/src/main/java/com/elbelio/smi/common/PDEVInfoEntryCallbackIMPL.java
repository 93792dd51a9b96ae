/*
 * Converts each PDEVInfoEntry that reaches this callback into a WBEM result through the given
 * instrumentation. It adds the result to the shared iterator as a reference, an object path or a
 * property-filtered instance.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Callback implementation of PDEVInfoEntry object
 * 
 */

public class PDEVInfoEntryCallbackIMPL <E extends PDEVInfoEntry> extends IteratorCallbackIMPL<E>{

	/**
	 * Reference to the operation that will create the WBEM item from the
	 * SMIS Item.
	 */
	private BaseInstrumentation theOp = null;  //NOPMD
	
	/**
	 * diskOp converts each entry; the other arguments go to the base callback.
	 */
	public PDEVInfoEntryCallbackIMPL(
			CustomCloseableIterator<?> iter, 
			boolean isObjectPath, 
			ReferenceInfo refInfo, 
			CIMObjectPath op, 
			String[] propertyList, 
			BaseInstrumentation diskOp)
	{
		super(iter, isObjectPath, refInfo, op, propertyList);
		theOp = diskOp;
	}

	
	/**
	 * Returns false when the iterator is already closed or conversion fails. On failure the error
	 * is stored on the iterator and the iterator is closed, so later items are refused. When
	 * reference info is set, it takes precedence over the object-path choice.
	 */
	@Override
	public boolean returnItem(E item)
	{
		boolean ret = true;
		if(!mIter.isClosed())
		{
			try
			{
				PDEVInfoEntry entry = (PDEVInfoEntry) item;
				if(null != mRefInfo)
				{
					mRefInfo.addReference(mIter, theOp.generateObjectPath(mOP, entry));
				} 
				else
				{
					if(mIsObjectPath)
					{
						mIter.add(theOp.generateObjectPath(mOP, entry));
					}
					else
					{
						CIMInstance inst = theOp.generateInstance(mOP, mPropertyList, entry);
						// A null instance is added as null; otherwise only the requested
						// properties are kept.
						inst = inst == null ? null : inst.filterProperties(mPropertyList);
						mIter.add(inst);
					}
				}
			} catch(Throwable thrown)
			{
				WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown);
				mIter.setException(we);
				mIter.close();
				ret = false;
			}
		}
		else
		{
			ret = false;
		}
		return ret;
	}

}
