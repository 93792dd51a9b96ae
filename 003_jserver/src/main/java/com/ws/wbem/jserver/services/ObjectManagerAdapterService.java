package com.ws.wbem.jserver.services;

import com.ws.wbem.jserver.JServerService;
import com.ws.wbem.jserver.JServerServiceAdapterFactory;
import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.jserver.profiles.common.WSBaseProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;
import javax.wbem.provider.PullInstanceProvider;

/**
 * The "OMA" service: serves the CIM_ObjectManagerAdapter instances stored in the repository and
 * runs the adapters. Each adapter's Handle names the JServerService class that implements it;
 * StartService creates and starts that service and registers it under the adapter's Name,
 * StopService closes it. On start-up every adapter enabled by default is started, by AdapterType
 * (client protocol, provider, indication handler); on close they are stopped in reverse order.
 */
public class ObjectManagerAdapterService extends WSBaseProvider
        implements JServerService, PullInstanceProvider
{
    private static final String START_SERVICE = "StartService";
    private static final String STOP_SERVICE = "StopService";

    private final Map<String, JServerService> mStarted = new ConcurrentHashMap<>();
    private CIMOMServices mCIMOMServices;
    private WBEMServer mServer;
    private Logger mServiceLogger;

    @Override
    public void initialize(WBEMServer pServer, ProviderHandle pHandle, Logger pLogger)
            throws WBEMException
    {
        mServer = pServer;
        mServiceLogger = pLogger;
        initialize(pHandle);
        mCIMOMServices = new CIMOMServices(pHandle, this);
        for (int type = 2; type <= 4; type++)
        {
            mCIMOMServices.startProtocolAdapters(type);
        }
    }

    @Override
    public void close()
    {
        for (int type = 4; null != mCIMOMServices && type >= 2; type--)
        {
            mCIMOMServices.stopProtocolAdapters(type);
        }
    }

    @Override
    public void reset()
    {
    }

    @Override
    public CIMObjectPath createInstance(CIMInstance ci) throws WBEMException
    {
        return mInternalProvider.createInstance(ci);
    }

    @Override
    public void deleteInstance(CIMObjectPath op) throws WBEMException
    {
        mInternalProvider.deleteInstance(op);
    }

    @Override
    public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath op, String[] propertyList,
            String filterQueryLanguage, String filterQuery, boolean continueOnError)
            throws WBEMException
    {
        return mInternalProvider.enumerateInstances(op, propertyList, filterQueryLanguage,
                filterQuery, continueOnError);
    }

    @Override
    public CloseableIterator<CIMInstance> execQuery(CIMObjectPath op, String query, String ql)
            throws WBEMException
    {
        return execQuery(op, query, ql, enumerateInstances(op, null, null, null, false));
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException
    {
        return mInternalProvider.getInstance(op, propertyList);
    }

    @Override
    public void modifyInstance(CIMInstance ci, String[] propertyList) throws WBEMException
    {
        mInternalProvider.modifyInstance(ci, propertyList);
    }

    /**
     * StartService and StopService return 0; a service that fails to start is reported as an
     * error.
     */
    @Override
    public Object invokeMethod(CIMObjectPath op, String methodName, CIMArgument<?>[] inArgs,
            CIMArgument<?>[] outArgs) throws WBEMException
    {
        boolean start = START_SERVICE.equalsIgnoreCase(methodName);
        if (!start && !STOP_SERVICE.equalsIgnoreCase(methodName))
        {
            throw WBEMOperationErrors.getMethodNotSupportedException(op, methodName,
                    WBEMOperation.INVOKEMETHOD);
        }
        CIMInstance adapter = mInternalProvider.getInstance(op, null);
        String name = (String) adapter.getPropertyValue("Name");
        // no lock is held while a service starts: a service that stops the JVM on start-up
        // (System.exit) has the shutdown hook stop the adapters
        if (start && !mStarted.containsKey(name))
        {
            JServerService service = null;
            try
            {
                service = (JServerService) Class.forName(
                        (String) adapter.getPropertyValue("Handle"), true,
                        getClass().getClassLoader()).getDeclaredConstructor().newInstance();
                if (null != mStarted.putIfAbsent(name, service))
                {
                    return new UnsignedInteger32(0);
                }
                JServerServiceAdapterFactory.register(name, service);
                service.initialize(mServer, mHandle, mServiceLogger);
            }
            catch (Exception e)
            {
                if (mStarted.remove(name, service))
                {
                    JServerServiceAdapterFactory.unregister(name);
                }
                throw WBEMOperationErrors.getOtherFailureException(op, e,
                        WBEMOperation.INVOKEMETHOD, methodName);
            }
        }
        else if (!start && mStarted.containsKey(name))
        {
            JServerServiceAdapterFactory.unregister(name);
            mStarted.remove(name).close();
        }
        return new UnsignedInteger32(0);
    }
}
