/*
 * Finds the object manager adapter instances in the interop namespace and sorts the enabled ones
 * into three lists by AdapterType. Later it starts or stops every adapter in one list by invoking
 * its StartService or StopService method. The constructor does all the discovery. It enumerates
 * CIM_ObjectManagerAdapter (the name is passed through the schema mapping) and then each of its
 * subclasses. The passed ObjectManagerAdapterService acts first as the instance provider and
 * afterwards as the target of the method invocations. The three lists are filled only there, so
 * adapters that appear after construction are never started or stopped.
 */
package com.ws.wbem.jserver.services;

import com.ws.logging.FailSafeLog;
import com.ws.utilities.WSIStandardMessages;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerSettings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMArgument;
import javax.cim.CIMClass;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;
import javax.wbem.provider.PullInstanceProvider;

final class CIMOMServices
{

    /**
     * Receives the StartService and StopService invocations; set once in the constructor.
     */
    private ObjectManagerAdapterService mAdapterService;
    private final Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");
    
    /**
     * cpaList, ppaList and ihaList hold enabled adapters whose AdapterType is 2, 3 and 4
     * respectively, the same codes that getList maps back to them.
     */
    private final ArrayList<CIMInstance> cpaList = new ArrayList<CIMInstance>();
    private final ArrayList<CIMInstance> ppaList = new ArrayList<CIMInstance>();
    private final ArrayList<CIMInstance> ihaList = new ArrayList<CIMInstance>();

    private CIMOMServices()
    {
    }

    public CIMOMServices(ProviderHandle handle, ObjectManagerAdapterService prov)
    {
        this();
        mAdapterService = prov;
        Iterator<CIMInstance> protocols=null;
        try 
        {
            // Throwable is caught so that any failure during discovery leaves protocols null and
            // ends in the exit below instead of an exception from the constructor.
            protocols = getAllProtocolAdapters(handle, prov);
        } 
        catch ( Throwable th ) 
        {
            mLogger.log( Level.SEVERE, "Received Exception trying to get Protocol Adapters", th );
        }
        
        // When nothing is discovered, the code writes the fail-safe message and ends the JVM with
        // status -1. If adapters are found but all are disabled, they pass this check and every
        // list stays empty.
        if(null == protocols || !protocols.hasNext()) 
        {
            FailSafeLog.failSafe(WSIStandardMessages.getMessage("ERROR_NO_PROTOCOL_ADAPTERS", null), (Object[]) null);
            System.exit(-1);
        }
        
        while (protocols.hasNext()) {
            CIMInstance ci = protocols.next();
            try {
                UnsignedInteger16 pType = null;
                UnsignedInteger16 cvEnabledDefault = null;
                // An instance whose EnabledDefault property is missing or not an UnsignedInteger16
                // throws here and is skipped without logging. A present property with a null value
                // gets past this step, fails at equals, and is logged by the outer catch.
                try {
                    cvEnabledDefault = (UnsignedInteger16) ci.getProperty("EnabledDefault").getValue();
                }catch( Exception ex ) {
                    continue;
                }
                // 2 = enabled
                if (cvEnabledDefault.equals(new UnsignedInteger16(2))) {
                   try{
                    pType = (UnsignedInteger16) ci.getProperty("AdapterType").getValue();
                   }catch(Exception ex) {
                       continue;
                   }
                    // An enabled instance lands in at most one list; an AdapterType other than 2,
                    // 3 or 4 keeps it out of all three.
                    if (pType.equals(new UnsignedInteger16(4))) {
                        ihaList.add(ci);
                    }
                    if (pType.equals(new UnsignedInteger16(2))) {
                        cpaList.add(ci);
                    }
                    if (pType.equals(new UnsignedInteger16(3))) {
                        ppaList.add(ci);
                    }
                }
            } 
            catch (Exception e) 
            {
                mLogger.log(Level.WARNING, "Received Exception trying to initialize services", e);
            }
        }
    }

   /**
    * Collects the instances of the base adapter class, then those of every class returned by a
    * deep enumerateClasses under it, and closes each iterator in a finally block. A WBEMException
    * stops the collection and returns whatever was gathered so far, possibly an empty iterator.
    */
   private Iterator<CIMInstance> getAllProtocolAdapters(ProviderHandle handle, PullInstanceProvider prov)
    {
        ArrayList<CIMInstance> retVal = new ArrayList<CIMInstance>();
        CIMObjectPath path = new CIMObjectPath(null, null, null, JServerProperties.getInteropNamespace(), JServerSettings.replaceSchemaClassName("CIM_ObjectManagerAdapter"), null);
        try {
            // A null result means the enumeration failed and was already logged; the loop
            // condition treats it as empty.
            Iterator<CIMInstance> mcIter = getProtocolAdaptersByName(handle, prov, path);
            try {
                while (null != mcIter && mcIter.hasNext()) {
                    retVal.add(mcIter.next());
                }
            } finally {
                closeIterator(mcIter);
            }
            CloseableIterator<CIMClass> i = handle.enumerateClasses(path, true, false, true);
            try {
                while (i.hasNext()) {
                    Iterator<CIMInstance> p = getProtocolAdaptersByName(handle, prov, i.next().getObjectPath());
                    try {
                        while (null != p && p.hasNext()) {
                            retVal.add(p.next());
                        }
                    } finally {
                        closeIterator(p);
                    }
                }
            } finally {
                i.close();
            }
        } catch (WBEMException e) {
            mLogger.log(Level.WARNING, "Received Exception trying to initialize services", e);
        }
        return retVal.iterator();
    }

    /**
     * Null and plain iterators fail the instanceof test and are left alone; only closeable ones
     * are released.
     */
    private static void closeIterator(Iterator<?> it) {
        if (it instanceof CloseableIterator) {
            ((CloseableIterator<?>) it).close();
        }
    }

    /**
     * Any code other than 2, 3 or 4 yields null, so callers of startProtocolAdapters and
     * stopProtocolAdapters must pass one of those three.
     */
    private ArrayList<CIMInstance> getList(int type) {
        switch (type) {
            case 2:
                return cpaList;
            case 3:
                return ppaList;
            case 4:
                return ihaList;
            default:
                return null;
        }
    }

    private Iterator<CIMInstance> getProtocolAdaptersByName( ProviderHandle handle, PullInstanceProvider prov, CIMObjectPath name)
    {
        Iterator<CIMInstance> protocols = null;
        try 
        {
            // The provider is initialized with the handle on every call, before each enumeration.
            // A failure returns null rather than throwing.
            prov.initialize( handle );
            protocols = prov.enumerateInstances(name, null, null, null, false);
        }
        catch (Exception e) 
        {
            mLogger.log(Level.WARNING, "Received Exception trying to initialize services", e);
        }
        return protocols;
    }

    /**
     * Starts the adapters of the given type in list order and returns how many succeeded. A
     * failing adapter is logged with its cause, when it has one, and does not stop the others. For
     * example, three adapters of which the second fails give 2.
     */
    public int startProtocolAdapters(int type)
    {
        ArrayList<CIMInstance> list = getList(type);
        Iterator<CIMInstance> itr = list.iterator();
        int adpatersStarted = 0;
        for( int i = 0; i < list.size(); i++ ) 
        {
            try
            {
                startService( itr.next() );;
                adpatersStarted++;
            } catch ( Throwable e )
            {
                Throwable t = e;
                if ( null != e.getCause() ) {
                     t = e.getCause();
                }
                mLogger.log( Level.WARNING, "Received Exception trying to start service", t );
            }
        }
        return adpatersStarted;
    }

    /**
     * Succeeds only when StartService returns an UnsignedInteger32 equal to 0. A result of another
     * type, or a code such as 1, becomes a CIM failure exception that names the class and the
     * method.
     */
    private void startService(CIMInstance ci ) throws WBEMException
    {
        CIMObjectPath op = ci.getObjectPath();
        CIMArgument<?>[] outArgs = new CIMArgument[ 0 ];
        CIMArgument<?>[] inArgs = new CIMArgument[ 0 ];;
        Object ret = mAdapterService.invokeMethod( op, "StartService", inArgs, outArgs );
        if (ret instanceof UnsignedInteger32 == false) 
        {
            throw WBEMOperationErrors.getOtherFailureException(ci.getObjectPath(), "StartService did not return a valid value, expected a UnsignedInteger32 but received " + ret, WBEMOperation.INVOKEMETHOD, ci.getClassName() + ".StartService");
        }

        UnsignedInteger32 retVal = (UnsignedInteger32) ret;
        int val = retVal.intValue();
        if (val != 0) {
            throw WBEMOperationErrors.getOtherFailureException( ci.getObjectPath(), "StartService for "+op.getObjectName()+" returned: "+val, WBEMOperation.INVOKEMETHOD, ci.getClassName() + ".StartService" );
        } 
    }

    /**
     * Only WBEMException is caught here, so any other exception leaves the loop and the remaining
     * adapters are not stopped.
     */
    public void stopProtocolAdapters( int type )
    {
        ArrayList<CIMInstance> list = getList(type);
        Iterator<CIMInstance> itr = list.iterator();
        for (int i = 0; i < list.size(); i++) 
        {
            try
            {
                stopService( itr.next() );
            } catch ( WBEMException e )
            {
                mLogger.log( Level.WARNING, "Received Exception trying to stop service", e );
            }
        }
    }

    /**
     * The value returned by StopService is not examined; only an exception from invokeMethod
     * counts as failure.
     */
    private void stopService(CIMInstance ci) throws WBEMException
    {
        CIMObjectPath op = ci.getObjectPath();
        CIMArgument<?>[] outArgs = new CIMArgument[ 0 ];
        CIMArgument<?>[] inArgs = new CIMArgument[ 0 ];
        mAdapterService.invokeMethod( op, "StopService", inArgs, outArgs );
    }

   
}
