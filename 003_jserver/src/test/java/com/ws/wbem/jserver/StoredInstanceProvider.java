package com.ws.wbem.jserver;

import com.ws.wbem.jserver.profiles.common.GenericReadOnlyProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/** A test provider that creates its instances in the repository and serves them from there. */
public class StoredInstanceProvider extends GenericReadOnlyProvider {

	public static final String QUALIFIER = "java:com.ws.wbem.jserver.StoredInstanceProvider";

	@Override
	public CIMObjectPath createInstance(CIMInstance pInstance) throws WBEMException {
		return mInternalProvider.createInstance(pInstance);
	}
}
