package com.ws.wbem.jserver.services;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.JServerServiceAdapterFactory;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.profiles.common.BaseInstanceProvider;

import java.util.ArrayList;
import java.util.Iterator;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

public class WBEMServerLibraryPathProvider extends BaseInstanceProvider
{
	@Override
	/**
	 * Adds the instance's url property to the classpath, then stores the instance.
	 * 
	 * @param ci - The instance that came in off the wire over CIM/HTTP.
	 * @return The path to the instance
	 * @throws WBEMException if the instance has no path, the url property is missing,
	 * 		   the classpath cannot be updated or the instance cannot be created.
	 */
		public synchronized CIMObjectPath createInstance( CIMInstance ci )
			throws WBEMException
	{
		CIMObjectPath op = ci.getObjectPath();
		if( op == null )
			throw WBEMOperationErrors.getInstanceNotFoundException( ci.getObjectPath(), WBEMOperation.CREATEINSTANCE, null );

		String pURL = null;

		try {
			pURL = (String) ci.getProperty(URL).getValue();
		}
		catch( NullPointerException npe ) {
			throw WBEMOperationErrors.getOtherFailureException( ci.getObjectPath(), "The URL property can not be null", WBEMOperation.CREATEINSTANCE, null );
		}

		if( mService.updateclasspath(pURL, true) ) {
			return mInternalProvider.createInstance( ci );
		}
		else {
			throw WBEMOperationErrors.getOtherFailureException( ci.getObjectPath(), "An unexpected error occured when updating the classpath.", WBEMOperation.CREATEINSTANCE, null );
		}
	}

	@Override
	/**
	 * Deletes an instance.  Throws an instance-not-found exception if the path does not
	 * have exactly one key.
	 * 
	 * @throws WBEMException if the instance cannot be deleted.
	 */
		public synchronized void deleteInstance( CIMObjectPath op )
			throws WBEMException
	{
		if( op != null && op.getKeys() != null && op.getKeys().length == 1 ) {
			mInternalProvider.deleteInstance( op );
		}
		else {
			throw WBEMOperationErrors.getInstanceNotFoundException( op, WBEMOperation.DELETEINSTANCE, null );
		}
	}

	@Override
	/**
	 * @param op The classname of the instances to return.
	 * @param propertyList If null, then return all properties.
	 * @param filterQueryLanguage passed to the internal provider
	 * @param filterQuery passed to the internal provider
	 * @param continueOnError passed to the internal provider
	 * @return An iterator over all the instances of the provider.
	 */
		public synchronized CloseableIterator<CIMInstance> enumerateInstances( CIMObjectPath op,
																			   String[] propertyList,
																			   String filterQueryLanguage, 
																			   String filterQuery,
																			   boolean continueOnError )
			throws WBEMException
	{
		ArrayList<CIMInstance> l = new ArrayList<CIMInstance>();
		Iterator<CIMInstance> i = mInternalProvider.enumerateInstances( op, 
																		propertyList, 
																		filterQueryLanguage, 
																		filterQuery, 
																		continueOnError );
		while( i.hasNext() )
			l.add( cleanInstance( op, i.next() ));

		return new CloseableAddableIterator<CIMInstance>( l );
	}

	@Override
	/**
	 * @param op The object path of the instance to retrieve.
	 * @param propertyList The properties to return; if null, all properties.
	 * @return The instance that was requested.
	 */
		public synchronized CIMInstance getInstance( CIMObjectPath op, String[] propertyList )
			throws WBEMException
	{
		CIMInstance inst = null;
		inst = cleanInstance( op, mInternalProvider.getInstance( op, propertyList ));
		return inst;		
	}

	@Override
	public void initialize(ProviderHandle cimom)
			throws WBEMException
	{
		super.initialize(cimom);
		mClassName = JServerSettings.replaceSchemaClassName("WS_WBEMServerLibraryPath");
		mService = (JServerClasspathService) JServerServiceAdapterFactory.getService("Classpath");
	}

	private static final String URL = "url";
	private JServerClasspathService mService;
}
