/*
 * Serves WindowsDomain instances held by the base class's internal provider and keeps a cached
 * copy of all of them. The cache is filled in initialize and rebuilt after each create and delete
 * made through this provider. Enumeration without a property list answers from the cache. With a
 * property list, it queries the internal provider and passes each result through cleanInstance, as
 * getInstance does.
 */
package com.ws.wbem.jserver.profiles.ws.wbemserver;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.profiles.common.BaseInstanceProvider;

import java.util.ArrayList;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

public class WindowsDomainProvider
    extends BaseInstanceProvider
{
    /**
     * Cache of every stored instance, replaced with an empty list if a refresh fails.
     */
    private ArrayList<CIMInstance> windowsDomains;
    
    // InstanceProvider
    
    @Override
    public CIMObjectPath createInstance(CIMInstance ci)
        throws WBEMException
    {   
        // The refresh runs only after the create returns, so a failed create leaves the cache
        // untouched.
        CIMObjectPath op = mInternalProvider.createInstance(ci);
        refreshWindowsDomainList();
        return op;
    }
    
    @Override
    public void deleteInstance(CIMObjectPath op)
        throws WBEMException
    {
        // Only paths with exactly one key are accepted. Null paths, paths without keys and paths
        // with several keys report instance-not-found before storage is touched.
        if(null == op || null == op.getKeys() || 1 != op.getKeys().length) {
            throw WBEMOperationErrors.getInstanceNotFoundException(op, WBEMOperation.DELETEINSTANCE, null);
        }        
        mInternalProvider.deleteInstance(op);
        refreshWindowsDomainList();
    }
    
    @Override
    public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath op, String[] propertyList,
	    									                 String filterQueryLanguage, String filterQuery,
	    									                 boolean continueOnError)
        throws WBEMException
    {   
        // With no property list, the cached instances are returned as they are, with no filter
        // query or cleanInstance applied.
        if(null == propertyList) {
            return new CloseableAddableIterator<>(windowsDomains);
        }
        CloseableAddableIterator<CIMInstance> l = new CloseableAddableIterator<>();
        CloseableIterator<CIMInstance> i = mInternalProvider.enumerateInstances(op, propertyList,
        						                                       filterQueryLanguage, filterQuery,
        						                                       continueOnError);
        // The finally block closes the internal iterator even if cleanInstance throws partway
        // through.
        try {
            while(i.hasNext()) {
                l.add(cleanInstance(op, i.next()));
            }
        } finally {
            i.close();
        }
        // Called once every cleaned instance has been added.
        l.done();
        return l;
    }
    
    @Override
    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
        throws WBEMException
    {
        return cleanInstance(op, mInternalProvider.getInstance(op, propertyList));
    }
    
    // Provider
    
    @Override
    public void initialize(ProviderHandle cimom)
        throws WBEMException
    {
        super.initialize(cimom);
		mClassName = JServerSettings.replaceSchemaClassName("WS_WindowsDomain");
        
        windowsDomains = new ArrayList<>();
        refreshWindowsDomainList();
    }
    
    private void refreshWindowsDomainList() {
        try {
            windowsDomains.clear();
            // Enumerates the whole class in the interop namespace, with no property list or
            // filter.
            CloseableIterator<CIMInstance> iter = mInternalProvider.enumerateInstances(new CIMObjectPath(null, null, null, JServerProperties.getInteropNamespace(), mClassName, null), null, null, null, false);
            try {
                while(iter.hasNext()) {
                    windowsDomains.add(iter.next());
                }
            } finally {
                iter.close();
            }
        } catch(Exception e) {
            // Any failure leaves an empty cache rather than a partially filled one.
            windowsDomains = new ArrayList<>();
        }
    }
}
