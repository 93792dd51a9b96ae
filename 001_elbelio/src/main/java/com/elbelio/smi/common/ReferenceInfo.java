/*
 * Holds the parameters of one association query: two endpoint references, their roles, a property
 * list, an object-path flag and a ReferenceInterface callback. At most one endpoint is given at
 * construction. For each reference found, addReference puts it into whichever slot is empty, lets
 * the callback read both ends through the getters, and then empties that slot again.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.instrumentation.ReferenceInterface;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class ReferenceInfo {
	private CIMObjectPath mReference1;
	private CIMObjectPath mReference2;
	private final String mRef1Role;
	private final String mRef2Role;  
	private final String[] mPropertyList;
	private final boolean mIsObjectPath;
	private final ReferenceInterface mRefInterface;

	public ReferenceInfo(CIMObjectPath reference1, CIMObjectPath reference2, String ref1Role, 
						 String ref2Role, String pPropertyList[], boolean pIsObjectPath,
						 ReferenceInterface pRefInterface) throws WBEMException
	{
		// Both ends set leaves no empty slot for addReference to fill, so that case is rejected.
		if ( ( reference1 != null && reference2 != null)) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					"ReferenceInfo CTOR: Either the reference1 or " +
					"reference2must be null");
		}
		if ( pRefInterface == null) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
			"ReferenceInfo CTOR: ReferenceInterface can not be null");
		}
		this.mReference1 = reference1;
		this.mReference2 = reference2;
		this.mRef1Role = ref1Role;
		this.mRef2Role = ref2Role;
		this.mPropertyList = pPropertyList;  
		this.mIsObjectPath = pIsObjectPath;
		this.mRefInterface = pRefInterface;
	}

	/**
	 * The slot is emptied after the callback returns, so the same object serves the next
	 * reference; synchronized so concurrent callers do not overwrite each other's temporary slot.
	 */
	public synchronized void addReference(CustomCloseableIterator<?> iter, CIMObjectPath pReference)
	{
		boolean ref1Null = true;
		if (null == mReference1) {
			mReference1 = pReference;
		}else {
			ref1Null = false;
			mReference2 = pReference;
		}
		mRefInterface.AddReference( iter, pReference, this );
		if (ref1Null) {
			mReference1 = null;
		}else{
			mReference2 = null;
		}
	}
	public synchronized String[] getPropertyList()
	{
		return mPropertyList;
	}
	public synchronized CIMObjectPath getReference1()
	{
		return mReference1;
	}
	
	public synchronized String getReference1Role()
	{
		return mRef1Role;
	}  
	public synchronized CIMObjectPath getReference2() 
	{
		return mReference2;
	}
	public synchronized String getReference2Role()
	{
		return mRef2Role;
	}  

	public synchronized boolean isObjectPath()
	{
		return mIsObjectPath;
	}
}
