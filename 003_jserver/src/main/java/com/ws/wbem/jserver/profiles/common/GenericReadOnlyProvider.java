/*
 * Answers CIM instance and association requests by forwarding each one to mInternalProvider and
 * post-processing what comes back. Every returned instance goes through verifyInstance and then
 * cleanInstance, in that order, and is collected into a list that is handed back as a
 * CloseableAddableIterator. Incoming paths pass through cleanPath for associators, references and
 * getInstance, but enumerateInstances forwards its path unchanged. cleanPath and verifyInstance
 * are public, overridable methods that here return their argument as given.
 */
package com.ws.wbem.jserver.profiles.common;

import com.ws.wbem.CloseableAddableIterator;

import java.util.ArrayList;
import java.util.Iterator;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.PullAssociatorProvider;

/**
 * Read only provider that passes requests through to the internal provider.
 */
public class GenericReadOnlyProvider extends BaseInstanceProvider
	implements PullAssociatorProvider {

	/**
	 * {@inheritDoc}
	 * 
	 * @throws WBEMException
	 */
	@Override
	public CloseableIterator<CIMInstance> associators(CIMObjectPath assocName,
			CIMObjectPath objectName, String resultClass, String role,
			String resultRole, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError) throws WBEMException {
		
		ArrayList<CIMInstance> l = new ArrayList<CIMInstance>();
		
		Iterator<CIMInstance> i = mInternalProvider.associators(assocName,
				cleanPath(objectName), resultClass, role, resultRole, propertyList,
				filterQueryLanguage, filterQuery, continueOnError);
		
		// The internal iterator is drained completely into the list before returning, so the
		// caller never holds the internal provider's iterator.
		while (i.hasNext()) {
			CIMInstance ci = i.next();
			
			ci = verifyInstance(ci);
			
			// cleanInstance gets the original objectName, not the cleaned path that was sent to
			// the internal provider.
			l.add(cleanInstance(objectName, ci));
		}
		
		return new CloseableAddableIterator(l);
	}
	
	/**
	 * Returns the path unchanged; associators, references and getInstance send its result to the
	 * internal provider.
	 */
	public CIMObjectPath cleanPath(CIMObjectPath pPath) {
		return pPath;
	}


	/**
	 * {@inheritDoc}
	 * 
	 * @throws WBEMException
	 */
	@Override
	public CloseableIterator<CIMInstance> enumerateInstances(
			CIMObjectPath op, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError) throws WBEMException {
		
		ArrayList<CIMInstance> l = new ArrayList<CIMInstance>();
		
		Iterator<CIMInstance> i = mInternalProvider.enumerateInstances(op, 
				propertyList,
				filterQueryLanguage,
				filterQuery, continueOnError);
		
		while (i.hasNext()) {
			CIMInstance ci = i.next();
			
			ci = verifyInstance(ci);
			
			l.add(cleanInstance(op, ci));
		}
		
		return new CloseableAddableIterator(l);
	}


	/**
	 * {@inheritDoc}
	 * 
	 * @throws WBEMException
	 */
	@Override
	public synchronized CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
			throws WBEMException {
			// Unlike associators and references, the cleaned path is also the one cleanInstance
			// receives below.
			op = cleanPath(op);
			
		CIMInstance i = mInternalProvider.getInstance(op, propertyList);

		// verify any additional properties/keys
		i = verifyInstance(i);
		
		return cleanInstance(op, i);
	}


	/**
	 * {@inheritDoc}
	 * 
	 * @throws WBEMException
	 */
	@Override
	public CloseableIterator<CIMInstance> references(CIMObjectPath assocName,
			CIMObjectPath objectName, String role, 
			String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError) throws WBEMException {
		
		ArrayList<CIMInstance> l = new ArrayList<CIMInstance>();
		
		Iterator<CIMInstance> i = mInternalProvider.references(assocName,
				cleanPath(objectName), role, propertyList, 
				filterQueryLanguage, filterQuery, continueOnError);
		
		while (i.hasNext()) {
			CIMInstance ci = i.next();
			
			ci = verifyInstance(ci);
			
			l.add(cleanInstance(objectName, ci));
		}
		
		return new CloseableAddableIterator(l);
	}
	
	/**
	 * Returns the instance unchanged; each caller replaces its instance with this return value
	 * before calling cleanInstance.
	 */
	public CIMInstance verifyInstance(CIMInstance pInstance) {
		
		return pInstance;
	}

}
