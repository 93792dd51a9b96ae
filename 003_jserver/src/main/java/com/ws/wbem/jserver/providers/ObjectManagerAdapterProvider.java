/*
 * Implements the pull instance provider interface by forwarding every operation, unchanged, to the
 * object manager adapter service fetched in the constructor. Results and exceptions come straight
 * from that service. close and initialize do nothing, so the provider holds no state beyond the
 * service reference.
 */
package com.ws.wbem.jserver.providers;

import com.ws.wbem.jserver.JServerServiceAdapterFactory;
import com.ws.wbem.jserver.services.ObjectManagerAdapterService;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;
import javax.wbem.provider.PullInstanceProvider;

/**
 * <pre>
 *  ObjectManagerAdapter Provider
 *
 * Delegates all operations to the OMA service.
 * @see javax.wbem.provider.PullInstanceProvider
 * </pre>
 */
public class ObjectManagerAdapterProvider
    implements PullInstanceProvider
{
    /**
     * Looked up once per provider instance and never reassigned.
     */
    private final ObjectManagerAdapterService mOMAService;

    public ObjectManagerAdapterProvider()
        throws WBEMException
    {
		// The service registered under "OMA" is cast to ObjectManagerAdapterService, so a
		// different type there fails with ClassCastException at construction.
		mOMAService = (ObjectManagerAdapterService)JServerServiceAdapterFactory.getService("OMA");
    }

    /**
     * Nothing is released here, and the service itself is not closed.
     */
    public void close()
        throws WBEMException
    {
    }

    @Override
    public CIMObjectPath createInstance(CIMInstance target)
        throws WBEMException
    {
		return mOMAService.createInstance(target);
    }

    @Override
    public void deleteInstance(CIMObjectPath target)
        throws WBEMException
    {
		mOMAService.deleteInstance(target);
    }

    @Override
    public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath target,
															 String[] propertyList,
															 String filterQueryLanguage,
															 String filterQuery,
															 boolean continueOnError)
		throws WBEMException
    {
		// The filter query and continueOnError go to the service untouched, and this class applies
		// no filtering itself.
		return mOMAService.enumerateInstances(target,
											   propertyList,
											   filterQueryLanguage,
											   filterQuery,
											   continueOnError); 
    }
    
    @Override
    public CloseableIterator<CIMInstance> execQuery(CIMObjectPath target,
						    String query,
						    String ql)
		throws WBEMException
    {
		return mOMAService.execQuery(target, query, ql);
    }
    
    @Override
    public CIMInstance getInstance(CIMObjectPath target, String[] propertyList)
        throws WBEMException
    {
		return mOMAService.getInstance(target, propertyList);
    }

    /**
     * No setup is needed because the service is already bound in the constructor.
     */
    @Override
    public void initialize(ProviderHandle handle)
        throws WBEMException
    {
    }

    @Override
    public Object invokeMethod(CIMObjectPath target,
			       String methodName,
			       CIMArgument<?>[] inputArguments,
			       CIMArgument<?>[] outputArguments)
		throws WBEMException
    {
		return mOMAService.invokeMethod(target,
							            methodName,
							            inputArguments,
							            outputArguments);
    }

    @Override
    public void modifyInstance(CIMInstance target, String[] propertyList)
        throws WBEMException
    {
		mOMAService.modifyInstance(target, propertyList);
    }
}
