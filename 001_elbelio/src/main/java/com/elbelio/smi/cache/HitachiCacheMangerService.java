/*
 * Implements the JServerService hooks for the provider. The constructor sets up the trace loggers
 * and sends Ehcache's Cache logger output to the cache logger's first handler. initialize logs the
 * server version, keeps the server and handle in static fields, makes sure an install date is
 * recorded, loads provider properties and device mappings, and enables the CIM-XML HTTP endpoint
 * when configured. close marks shutdown and logs off every mapped device. reset runs close and
 * then initialize with the server and handle stored by the previous initialize. The static
 * shuttingDown flag is read through isShuttingDown and changed only under the class lock.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.ProviderProperties;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.UserDefinedProperties;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerService;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.WBEMServer;

import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

import net.sf.ehcache.Cache;

public class HitachiCacheMangerService implements JServerService {
    private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.cache");
    private static WBEMServer mServer;
    private static ProviderHandle mWBEMClient;
    /**
     * Static and shared by all instances. It is true from close until the next initialize.
     */
    private static boolean shuttingDown = false;

    /**
     * Boolean that tells if we are in the middle of shutting down
     * @return true if we are shutting down
     */
    public static synchronized boolean isShuttingDown() {
        return shuttingDown;
    }

    private static synchronized void setShuttingDown(boolean shuttingDown) {
        HitachiCacheMangerService.shuttingDown = shuttingDown;
    }

    /**
     * Enumerates CIM_TCPProtocolEndpoint instances in the interop namespace. It acts only on the
     * first one whose ProtocolIFType is 4204, calling RequestStateChange with RequestedState set
     * to ProviderConstants.UINT16_TWO, and then returns. A WBEMException or a null handle is
     * logged, never thrown.
     */
    private static void startHTTPService(ProviderHandle cimom) {
        Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
        if (cimom != null) {
            String ns = ProviderLibs.getInteropNamespace();
            CIMObjectPath obj = new CIMObjectPath(null, null, null, ns, "CIM_TCPProtocolEndpoint", null);
            try {
                CloseableAddableIterator<CIMInstance> tcpEndPts = new CloseableAddableIterator<CIMInstance>();
                ProviderLibs.enumerateCIMOMInstances(obj, tcpEndPts, cimom);
                while (tcpEndPts.hasNext()) {
                    CIMInstance tcpEndPt = tcpEndPts.next();
                    UnsignedInteger16 ifType = (UnsignedInteger16) tcpEndPt.getPropertyValue("ProtocolIFType");
                    // The null check covers endpoints that do not carry ProtocolIFType.
                    if (null != ifType && 4204 == ifType.intValue()) {
                        logger.fine("Found TCPProtocolEndpoint for HTTP");
                        CIMArgument<UnsignedInteger16> enabledState = new CIMArgument<UnsignedInteger16>("RequestedState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO);
                        cimom.invokeMethod(tcpEndPt.getObjectPath(), "RequestStateChange", new CIMArgument<?>[]{enabledState}, new CIMArgument<?>[0]);
                        // there should only be one!
                        return;
                    }
                }
            } catch (WBEMException e) {
                logger.log(Level.SEVERE,"Exception trying to start CIM-XML adapter", e);
            }
        } else {
            logger.log(Level.SEVERE, "No handle to CIMOM!");
        }
    }

    /**
     * mLogger must have at least one handler by the time this runs, because handlers[0] is read
     * without a length check.
     */
    public HitachiCacheMangerService() {
        // so our traces are enabled right away.
        new TraceManager("com.elbelio.smis.logger.cache", "CacheTrace");
        new TraceManager("com.elbelio.smis.logger.provider", "ProviderTrace");
        new TraceManager("com.elbelio.smis.logger.alert", "AlertManager");
        
        // route ehcache logging to the cache trace handler
        Logger t = Logger.getLogger(Cache.class.getName());
        Handler handlers[] = mLogger.getHandlers();
        Handler handler = handlers[0];
        t.addHandler(handler);

    }
    
    /**
     * Acts only when the server's install date property is null or empty. In that case
     * setInstallDate is always reached. It is given null when the user-defined date is missing or
     * empty, and otherwise the stored string. Errors reading the user-defined properties are
     * logged and leave the server property as it was.
     */
    private void checkInstallDate() {
		String installDate = JServerProperties.getInstallDate();
		// see if java property is set, else check other locations
		if (null == installDate || 0 == installDate.length()) {
			try {
				UserDefinedProperties udp = UserDefinedProperties.getUserDefinedProperties();
				installDate = udp.getInstallDate();
				if (null == installDate || 0 <= installDate.length()) {
					// default it to now if not found
					setInstallDate(udp, null == installDate || 0 == installDate.length() ? null : installDate);
				}
			} catch (WBEMException we) {
				mLogger.log(Level.WARNING, "Exception getting User defined properties.", we);
			}
		}
	}

    /**
     * Logs off from all managed devices.
     */
    @Override
    public void close() {
        // The flag is set before any logoff so that code checking isShuttingDown sees it during
        // the disconnects. A failed logoff is logged and the loop moves on to the next device.
        // Nothing is thrown out of this method.
        mLogger.info("HitachiCacheMangerService.close() called.");
        setShuttingDown(true);
        try {
            Collection<RMIObjectMapping> devs = RMIObjectMapping.getAllRMIObjectMappings();
            Iterator<RMIObjectMapping> iter = devs.iterator();
            while (iter.hasNext()) {
                RMIObjectMapping dev = iter.next();
                try {
                    dev.getRMIObject().logOff();
                    mLogger.log(Level.INFO, "Disconnected from {0}", dev);
                } catch (Throwable e) {
                    mLogger.log(Level.WARNING, "Unable to disconnect from "+dev, e);
                }
            }
        } catch (Throwable e) {
            mLogger.log(Level.WARNING, "Unexpected error while disconnecting from managed devices", e);
        } finally {
            mLogger.info("HitachiCacheMangerService.close() complete.");
        }
    }
    
    @Override
    public void initialize(WBEMServer server, ProviderHandle pch, Logger logger) {
        // logStartup runs first and uses pch directly, before the static fields are set. A failure
        // to initialize the RMI mapping is rethrown unchecked, which stops initialization before
        // the HTTP endpoint is started. The result of ProviderProperties.start is only logged.
        logStartup(pch);
        mServer = server;
        mWBEMClient = pch;
        setShuttingDown(false);
        checkInstallDate();
        // ensure loaded     
        if (ProviderProperties.start(mWBEMClient)) {
            mLogger.fine("provider.properties file read.");
        }
        try {
            RMIObjectMapping.initializeRMIMapping(pch);
        } catch (WBEMException e) {
            throw new RuntimeException(e);
        }
        try {
            if (ProviderProperties.isHttpEnabled()) {
                startHTTPService(mWBEMClient);
            }
        } catch (WBEMException we) {
            mLogger.log(Level.WARNING, "Caught exception determining if HttpEnabled property is set", we);
        }
        setShuttingDown(false);

        mLogger.fine("HitachiCacheMangerService initialized");
    }

    /**
     * Get version and log
     * @param pch
     */
    private void logStartup(ProviderHandle pch) {
        // Takes Version and Build from the first WS_ObjectManager instance, with the class name
        // passed through replaceSchemaClassName. If the enumeration fails or finds nothing, the
        // startup line logs nulls.
        String providerVersion = null, buildDate = null;
        try {
            CloseableAddableIterator<CIMInstance> tmpIter = new CloseableAddableIterator<CIMInstance>();
            ProviderLibs.enumerateCIMOMInstances(new CIMObjectPath(null, null, null, ProviderLibs.getInteropNamespace(),
                    JServerSettings.replaceSchemaClassName("WS_ObjectManager"), null), tmpIter, pch);
            if (tmpIter.hasNext()) {
                CIMInstance serverInst = tmpIter.next();
                providerVersion = (String) serverInst.getPropertyValue("Version");
                buildDate = (String) serverInst.getPropertyValue("Build");
            }
        } catch (WBEMException e1) {
            mLogger.log(Level.WARNING, "Error retrieving " + JServerSettings.replaceSchemaClassName("WS_ObjectManager"), e1);
        }
		mLogger.log(Level.INFO, "HitachiCacheMangerService {0} initializing build {1}", new Object[] { providerVersion, buildDate });
	}

    @Override
    public void reset() throws WBEMException {
        // Reuses the server and handle captured by the last initialize. Calling reset before any
        // initialize would pass nulls.
        mLogger.log(Level.INFO, "{0} resetting.", this.getClass().getSimpleName());
        close();
        mLogger.log(Level.INFO, "{0} has been stopped, restarting.", this.getClass().getSimpleName());
        initialize(mServer, mWBEMClient, mLogger);
        mLogger.log(Level.INFO, "{0} has been restarted", this.getClass().getSimpleName());
    }
    
	/**
	 * A null date means none was found anywhere. In that case the current time is written both to
	 * the server property and to the user-defined properties. A date that is already stored is
	 * parsed and written only to the server property, since the user-defined properties already
	 * hold it.
	 */
	private void setInstallDate(UserDefinedProperties udp, String installDate) {
		boolean setInstallDate;
		CIMDateTimeAbsolute dt;
		if (null == installDate) {
			setInstallDate = true;
			Calendar cal = Calendar.getInstance();
			dt = new CIMDateTimeAbsolute(cal);
			mLogger.log(Level.INFO, "installdate not found, defaulting: " + cal.toString());
		} else {
			setInstallDate = false;
			dt = new CIMDateTimeAbsolute(installDate);
		}
		JServerProperties.setInstallDate(dt.toString());
		if (setInstallDate) {
			udp.setInstallDate(dt);
		}
	}
}
