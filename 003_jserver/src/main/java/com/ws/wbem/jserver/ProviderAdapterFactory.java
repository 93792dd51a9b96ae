package com.ws.wbem.jserver;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMClass;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.IndicationProvider;
import javax.wbem.provider.Provider;
import javax.wbem.provider.PullAssociatorProvider;
import javax.wbem.provider.PullInstanceProvider;

/**
 * Finds the provider of a class from the class's Provider qualifier ("java:" and the provider's
 * class name, the prefix being optional). Each provider class is created once with its no-argument
 * constructor, initialized with the server's handle, kept, and closed on shutdown. A class without
 * the qualifier has no provider (null).
 */
class ProviderAdapterFactory {

	private static final String PROVIDER_QUALIFIER = "Provider";

	private final ProviderClient mHandle;

	private final Map<String, Provider> mProviders = new LinkedHashMap<String, Provider>();

	ProviderAdapterFactory(ProviderClient pHandle) {
		this.mHandle = pHandle;
	}

	/** Null when the class has no provider or its provider serves no instances. */
	PullInstanceProvider getPullInstanceProvider(CIMObjectPath pPath, CIMClass pClass) throws WBEMException {
		Provider p = getProvider(pPath, pClass);
		return p instanceof PullInstanceProvider ? (PullInstanceProvider) p : null;
	}

	PullAssociatorProvider getPullAssociatorProvider(CIMObjectPath pPath, CIMClass pClass) throws WBEMException {
		Provider p = getProvider(pPath, pClass);
		return p instanceof PullAssociatorProvider ? (PullAssociatorProvider) p : null;
	}

	IndicationProvider getCIMIndicationProvider(CIMClass pClass) throws WBEMException {
		Provider p = getProvider(pClass.getObjectPath(), pClass);
		return p instanceof IndicationProvider ? (IndicationProvider) p : null;
	}

	synchronized void shutdown() {
		for (Provider p : mProviders.values()) {
			try {
				p.close();
			} catch (Exception e) {
				Logger.getLogger("com.ws.wbem.jserver").log(Level.WARNING, "Exception closing provider", e);
			}
		}
		mProviders.clear();
	}

	private Provider getProvider(CIMObjectPath pPath, CIMClass pClass) throws WBEMException {
		CIMClass cc = pClass != null ? pClass : mHandle.getClass(new CIMObjectPath(null, null, null,
				pPath.getNamespace(), pPath.getObjectName(), null), false, true);
		Object qualifier = cc.getQualifierValue(PROVIDER_QUALIFIER);
		if (qualifier == null)
			return null;
		String name = qualifier.toString().trim();
		if (name.startsWith("java:"))
			name = name.substring(5);
		synchronized (this) {
			Provider p = mProviders.get(name);
			if (p == null) {
				try {
					p = (Provider) Class.forName(name, true, getClass().getClassLoader())
							.getDeclaredConstructor().newInstance();
				} catch (Exception | LinkageError e) {
					throw WBEMOperationErrors.getOtherFailureException(pPath, e, null,
							"Cannot load provider " + name);
				}
				p.initialize(mHandle);
				mProviders.put(name, p);
			}
			return p;
		}
	}
}
