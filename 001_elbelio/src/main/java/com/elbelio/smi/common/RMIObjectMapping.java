/*
 * Keeps one object per managed storage device, keyed by serial number in a shared static registry,
 * and builds that registry in the background. initializeRMIMapping reads the numbered device
 * settings into managedDevices, then starts a daemon thread. That thread connects to each device,
 * registers the mapping and submits a CacheStarter to a pool. It keeps retrying devices that fail
 * to connect, watches the starters until they finish, then starts health monitoring and marks the
 * provider Ready. Each instance wraps an RMIObjectCache and fills in vendor, model, serial and
 * system name lazily, using "UNKNOWN" to mean not yet resolved.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheStarter;
import com.elbelio.smi.cache.DeviceData;
import com.elbelio.smi.cache.HealthStateMonitor;
import com.elbelio.smi.cache.HitachiCacheMangerService;
import com.elbelio.smi.cache.RMIObjectCache;
import com.ws.wbem.jserver.DaemonThreadFactory;

import java.io.FileNotFoundException;
import java.rmi.RemoteException;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

import lanvivan.common.Robj_interface_DISKgetSubsystemInfoEx2;
import lanvivan.serverux.data.GetRmiException;

public class RMIObjectMapping {
	
	/**
	 * Runs on the daemon thread started by initializeRMIMapping and drives the whole cache warm-up
	 * from connection to the Ready status.
	 */
	private static final class RMIInitializerThread implements Runnable {
		
		/**
		 * CacheStarters still being watched; entries leave the list in validateCacheStatus, and
		 * the list is set to null once run stops waiting.
		 */
		static List<CacheStarter> threads = new ArrayList<CacheStarter>();
		
		/**
		 * Created lazily in run under a lock on this runnable, and shut down and cleared at the
		 * end of run.
		 */
		private ExecutorService exec = null;
		
		/**
		 * Makes one pass over the devices not yet connected; a WBEMException leaves the device in
		 * the set for the next pass, while any other Throwable ends the pass and reaches the catch
		 * in run.
		 */
		private final void initializeRMIObjects() {
			Iterator<DeviceData> iter = managedDevices.iterator();
			while( iter.hasNext() ) {
				DeviceData dd = iter.next();
				mLogger.log(Level.INFO,"Attempting to connect to {0}",
							dd.getDeviceHostName());
				try {
					RMIObjectMapping mapping = new RMIObjectMapping(dd);
					String serialNum = mapping.getSerialNumber();
					mLogger.log(Level.INFO,"Connected to {0} it will be referred to as {1} now",
							new Object[]{ dd.getDeviceHostName(),serialNum });
					// Registered before its CacheStarter runs: the fillers look the mapping up by serial.
					rmiObjects.put(serialNum, mapping);
					// Setting embeddedSerial releases callers blocked in
					// getEmbeddedRMIObjectMapping.
					if( ProviderProperties.isEmbedded() ) {
						embeddedSerial = serialNum;
					}
					CacheStarter cs = new CacheStarter(mapping);
					exec.execute(cs);
					threads.add(cs);
					// Removing the connected device is what lets the retry loop in run end once
					// every device has connected.
					iter.remove();
				}catch(WBEMException we) {
					mLogger.log(Level.SEVERE,"Could not get RMI object for "+dd.getDeviceHostName(), we);
				}
			}	
		}
		
		public void run() {
			synchronized( this ) {
				if( null == exec ) {
					// Pool size is the CPU count with a floor of two: one CPU gives 2 threads,
					// eight CPUs give 8.
					exec = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() < 2 ? 2 :
						Runtime.getRuntime().availableProcessors(), new DaemonThreadFactory());
				}
			}
			boolean firstRun = true;
			mLogger.info("RMI initializer starting to populate cache for "+
									     RMIObjectMapping.managedDevices.size() + 
									     " managed devices");
			// Keeps making passes as long as any device remains unconnected; the first pass runs
			// at once and later ones sleep for the version-check interval first.
			while( 0 != RMIObjectMapping.managedDevices.size() ) {
				if( firstRun ) {
					firstRun = false;
				}else{
					try {
						int wait = ProviderProperties.getVersionCheckIntervalSeconds();
						mLogger.log(Level.INFO,"Waiting for {0} managed devices...",
											   RMIObjectMapping.managedDevices.size());
						Thread.sleep( wait * 1000);
					}catch(InterruptedException e) {
						mLogger.log(Level.WARNING,"Sleep interrupted - non-fatal", e);
					}
				}
				try {
					initializeRMIObjects();
				}catch(Throwable t) {
					mLogger.log(Level.SEVERE,"Unexpected exception while initailizing RMI Objects",t);
				}
			}
			// Starting at -1 makes the first poll increment to 0 and log, then every 15th poll
			// logs, which is about every 75 seconds with 5-second sleeps.
			int count=-1;
			// Ends when every starter has been dropped from the list or the service begins
			// shutting down.
			while( 0 != threads.size() && !HitachiCacheMangerService.isShuttingDown() ) {
				validateCacheStatus();
				int numLeft = threads.size();
				if( 0 != numLeft ) {
					count++;
					if( 0 == (count % 15) ) {
						mLogger.log(Level.INFO,"{0} CacheStarters are not done, waiting...", numLeft);
					}
					try {
						Thread.sleep(5000);
					}catch(InterruptedException e) {
						mLogger.log(Level.WARNING,"Sleep interrupted - non-fatal", e);
					}
				}
			}
			threads = null;
			exec.shutdownNow();
			exec = null;

			// Cache should be warmed up
			HealthStateMonitor.startHealthStateMonitor();
			// The providers are ready unless suspended or stopped meanwhile.
			if( ProviderStatusUtils.ProviderStatus.Initializing == ProviderStatusUtils.getCurrentStatusEnum() ) {
				ProviderStatusUtils.setProviderStatus(ProviderStatusUtils.ProviderStatus.Ready,
						ProviderStatusUtils.ProviderStatusDetailCode.NONE);
			}
			mLogger.info("RMI Initializer thread exiting.");
		}
		
		/**
		 * A starter still processing is left alone; one that finished cleanly is dropped; one that
		 * failed is resubmitted once to the same pool and dropped if it fails again.
		 */
		private void validateCacheStatus() {
			Iterator<CacheStarter> iter = threads.iterator();
			mLogger.log(Level.FINE, "Validating {0} cache threads", threads.size());
			while( iter.hasNext() ) {
				CacheStarter cs = iter.next();
				if( !cs.isProcessing() ) {
					if( !cs.isProcessingError() ) {
						iter.remove();
						continue;
					}
					if (!cs.isCacheStarterReAddedToThreadPool()) {
						cs.CacheStarterReAddedToThreadPool();
						// The CacheStarter has errored out, restart
						exec.execute(cs);
					}else{
						mLogger.log(Level.SEVERE,"CacheStarter failed again after restart, giving up on it");
						iter.remove();
					}
				}
			}
		}
		
	}
	
	/**
	 * Derived in getVendorAndType from the vendor string and the storage type reported by the
	 * device.
	 */
	public static enum VendorAndType { HITACHI_HM800, HITACHI_HM850, DEFAULT };

	/**
	 * The first real serial recorded for a virtual serial is kept; getRMIObjectMapping consults it
	 * when a serial has no direct entry.
	 */
	private static final Map<String,String> virtual2RealMap = new HashMap<String,String>();
	
	/**
	 * Filled by populateManagedDevices and drained by the initializer as devices connect.
	 */
	private static AbstractSet<DeviceData> managedDevices = new HashSet<DeviceData>();
	
	/**
	 * Concurrent map because the initializer writes entries while other threads look them up.
	 */
	private static Map<String,RMIObjectMapping> rmiObjects = new ConcurrentHashMap<String,RMIObjectMapping>();

	private static final String VENDOR_HITACHI = "HITACHI";

	private static final String MGT_CONSOLE_HITACHI = "Device Manager WebService";

	/**
	 * Returns the map's live values view, so mappings registered later show up in it.
	 */
	public static Collection<RMIObjectMapping> getAllRMIObjectMappings()
	{
		return rmiObjects.values();
	}

	private static String embeddedSerial = null;
	/**
	 * When non-null, getSerialNumber attaches it as the cause of its failure.
	 */
	private static Exception exceptionOccurred = null;
	
	/**
	 * Polls every 10 seconds until the initializer records the embedded serial; an interrupt does
	 * not end the wait, and outside embedded mode it throws instead.
	 */
	public static RMIObjectMapping getEmbeddedRMIObjectMapping() {
		if( ProviderProperties.isEmbedded() ) {
			while( null == embeddedSerial ) {
				try {
					Thread.sleep(10000);
				}catch(InterruptedException e) {
					mLogger.log(Level.INFO,"Sleep interuptted waiting for embedded serial", e);
				}
			}
			return getRMIObjectMapping(embeddedSerial);
		}else{
			throw new IllegalArgumentException("getEmbeddedRMIObjectMapping() can only"
											   +" be used when in embedded mode");
		}
	}

	/**
	 * Looks the serial up directly, then as a virtual serial through virtual2RealMap; returns null
	 * if neither finds a mapping.
	 */
	public static final RMIObjectMapping getRMIObjectMapping(String serialNumber) {
		RMIObjectMapping ret = rmiObjects.get(serialNumber);
		if( null == ret ) {
			String realSerial = virtual2RealMap.get(serialNumber);
			if( null != realSerial ) {
				ret = rmiObjects.get(realSerial);
			}
		}
		return ret;
	}
	
	/**
	 * Returns as soon as the daemon thread starts, so mappings become available later; it fails
	 * only when no device settings are found at all.
	 */
	public static void initializeRMIMapping(ProviderHandle handle) throws WBEMException {
		populateManagedDevices(handle);
		if( 0 == managedDevices.size() ) {
			throw new WBEMException("Unable to find any devices to manage");
		}
		Thread t = new Thread( new RMIInitializerThread(),"RMI object initializer thread");
		t.setDaemon(true);
		t.start();
	}
	
	/**
	 * In embedded mode adds a single default device and returns 0. Otherwise it tries
	 * DeviceData(1), DeviceData(2) and so on until a file is missing. With two devices present,
	 * attempt 3 fails and the method returns 3.
	 */
	private static final int populateManagedDevices(ProviderHandle handle) throws WBEMException {
		boolean stop=false;
		int count=0;
		while( !stop ) {
			try {
				DeviceData dev; 
				if( ProviderProperties.isEmbedded() ) {
					// By default if we're embedded we're only managing ONE device
					dev = new DeviceData();
					stop = true;
				}else{
					dev = new DeviceData(++count);
				}
				managedDevices.add(dev);
			}catch( FileNotFoundException fne) {
				// A missing first file means no devices exist yet, so the count is reset and the
				// numbered scan restarts after the lock wait time; a later missing file marks the
				// end of the set.
				if( 1 == count && ( !ProviderProperties.isEmbedded() ) ) {
					int seconds = ProviderProperties.getLockWaitTime();
					mLogger.log(Level.SEVERE,"Unable to locate required properties file, will retry in {0} seconds",
							seconds);
					// We don't have any, wait for them to be created
					count=0;
					try {
						Thread.sleep(seconds * 1000);
					}catch(InterruptedException iie){
						// Interrupted while waiting, retry right away
					}
				}else{
					stop = true;
				}
			}
		}
		return count;
	}
	
	/**
	 * Returns true when the pair is new or matches the stored real serial ignoring case, and false
	 * on conflict, keeping the first value: after (V1, ab), (V1, AB) gives true and (V1, cd) gives
	 * false.
	 */
	static final boolean setVirtual2RealMapping(String virtSerial,String realSerial) {
		boolean ret;
		String val = virtual2RealMap.get(virtSerial);
		if( null != val ) {
			ret = val.equalsIgnoreCase(realSerial) ? true : false;
		}else{
			virtual2RealMap.put(virtSerial,realSerial);
			ret = true;
		}
		return ret;
	}
	
	// system info instance variables
	private volatile Robj_interface_DISKgetSubsystemInfoEx2 mSysInfo = null;

	private String mVendor;
	private String mModel;
	private String mMgtConsole;
	/**
	 * Volatile so the unlocked check in getSerialNumber sees a serial resolved by another thread.
	 */
	private volatile String mSerialNumber;
	private RMIObjectCache rmiObj;
	private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.cache");
	/**
	 * Cached "model.serial" name built once by getStorageSystemName.
	 */
	private String StorageVolumeName = null;
	
	/**
	 * rmiObj must be set before getStorageSystemName, because every lazy getter reads it;
	 * resolving the name here makes a device that cannot report its model or serial fail
	 * construction. Non-WBEM failures are wrapped as CIM_ERR_FAILED.
	 */
	public RMIObjectMapping( DeviceData dd )
		throws WBEMException {
		mVendor		="UNKNOWN";
		mMgtConsole	="UNKNOWN";
		mModel		="UNKNOWN";
		mSerialNumber="UNKNOWN";
		try {
			rmiObj = new RMIObjectCache(dd,this);
			getStorageSystemName();
		}catch( WBEMException we ) {
			throw we;
		}catch( Throwable e ) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					"Unable to get RMI connection to " + dd.getDeviceHostName(),null,e);
		}

	}
	
	/**
	 * Codes not listed keep the zero default. Since isHitachiSystem returns true here, code 3 maps
	 * to 3 and code 8 logs and yields zero. The call also fills in vendor and console name as a
	 * side effect.
	 */
	public UnsignedInteger16 getHostMode(byte pHost)
	{
		boolean isHitachiSystem = isHitachiSystem();
		UnsignedInteger16 ret = ProviderConstants.UINT16_ZED;
		switch(pHost){
		case 0:
			ret = ProviderConstants.UINT16_ZED;
			break;
		case 1:
			ret = ProviderConstants.UINT16_ONE;
			break;
		case 3:
			if( isHitachiSystem ) {
				ret = ProviderConstants.UINT16_THREE;
			}else{
				mLogger.log(Level.SEVERE,"Host mode is 0x03 but shouldn't be");
			}
			break;
		case 5:
			ret = ProviderConstants.UINT16_FIVE;
			break;
		case 7:
			ret = ProviderConstants.UINT16_SEVEN;
			break;
		case 8:
			if( isHitachiSystem ) {
				mLogger.log(Level.SEVERE,"Host mode is 0x08 but shouldn't be");
			}else{
				ret = ProviderConstants.UINT16_EIGHT;
			}
			break;
		case 9:
			ret = ProviderConstants.UINT16_NINE;
			break;
		case 10:
			ret = ProviderConstants.UINT16_TEN;
			break;
		case 12:
			ret = ProviderConstants.UINT16_TWELVE;
			break;
		case 0x0F:
			ret = new UnsignedInteger16(15);
			break;
		case 0x21:
			ret = new UnsignedInteger16(33);
			break;
		case 0x2C:
			ret = new UnsignedInteger16(44);
			break;
		case 0x4C:
			ret = new UnsignedInteger16(76);
			break;
		}
		return ret;
	}
	
	/**
	 * Tries once more to resolve the console name; it stays "UNKNOWN" unless the device is an
	 * HM800 or HM850.
	 */
	public String getMgtConsoleName() throws Exception {
		if(mMgtConsole == null || mMgtConsole.equals("UNKNOWN"))
		{
			isHitachiSystem();
		}
		return mMgtConsole;
	}
	
	/**
	 * Only HM800 and HM850 devices are asked for a model name; any other type keeps "UNKNOWN" and
	 * logs again on each call.
	 */
	public String getModel() throws WBEMException
	{
		if("UNKNOWN".equals(mModel)) {
			VendorAndType vt = getVendorAndType();
			switch( vt )
			{
				case HITACHI_HM800:
				case HITACHI_HM850:
					mModel = getRMIObject().getSMIHm8XXModelName();
					break;
				default:
					mLogger.log(Level.SEVERE,"Unknown model detected: {0}",vt);
					break;
			}
		}
		return mModel;
	}
	
	/**
	 * Kinds 3 and 4 give role 3, kinds 5 and 6 give role 2, and every other kind gives 0; a null
	 * argument fails when it is unboxed for the switch.
	 */
	public UnsignedInteger16 getPortRole(Byte pPortKind)
	{
		UnsignedInteger16 ret;
		switch(pPortKind) {
		case 0:
			ret = ProviderConstants.UINT16_ZED;
			break;
		case 3:
			ret = ProviderConstants.UINT16_THREE;
			break;
		case 4:
			ret = ProviderConstants.UINT16_THREE;
			break;
		case 5:
			ret = ProviderConstants.UINT16_TWO;
			break;
		case 6:
			ret = ProviderConstants.UINT16_TWO;
			break;
		default:
			ret = ProviderConstants.UINT16_ZED;
			break;
		}
		return ret;
	}

	public RMIObjectCache getRMIObject() throws WBEMException
	{
		if( null == rmiObj ) {
			throw new WBEMException("No RMI object for device with " +
									"serial number "+mSerialNumber);
		}else {
			return rmiObj;
		}
	}
	
	/**
	 * Double-checked under the instance lock, so the subsystem info is read only until a serial is
	 * cached. If that info cannot be fetched, it throws CIM_ERR_FAILED.
	 */
	public String getSerialNumber() throws WBEMException
	{
		String ret = mSerialNumber;
		if("UNKNOWN".equals(ret)) {
			synchronized(this) {
				ret = mSerialNumber;
				if("UNKNOWN".equals(ret)) {
					WBEMException we=null;
					Robj_interface_DISKgetSubsystemInfoEx2 info = getSubsystemInfo();
					if(null == info) {
						if(null == exceptionOccurred) {
							we = new WBEMException(WBEMException.CIM_ERR_FAILED,
									"Serial number is NULL");
						} else {
							we = new WBEMException(WBEMException.CIM_ERR_FAILED,
								"Serial number is NULL",null,exceptionOccurred);
						}
						throw we;
					}
					ret = String.valueOf(info.getStrDKCFullSerialNumber());
				}
				mSerialNumber= ret;
			}
		}
		return ret;
	}
	
	/**
	 * Built once under the instance lock; isHitachiSystem runs first so vendor and console are set
	 * before getModel classifies the device.
	 */
	public final String getStorageSystemName() throws WBEMException
	{
		if(null == StorageVolumeName) {
			synchronized(this) {
				if(null == StorageVolumeName) {
					isHitachiSystem();
					String model        = getModel();
					String serialNumber = getSerialNumber();
					// Model + SN is unique within the realm of the CIMOM
					StorageVolumeName = model+"."+serialNumber;
				}
			}
		}
		return StorageVolumeName;
	}
	
	/**
	 * Locks on the class, so the first fetch is serialized across all mappings. A failed or null
	 * fetch is logged and leaves mSysInfo null, so the next call tries again.
	 */
	public Robj_interface_DISKgetSubsystemInfoEx2 getSubsystemInfo() {
		if( mSysInfo == null) {
				synchronized( RMIObjectMapping.class ) {
					if( mSysInfo == null ) {
						if( null != rmiObj ) {
							Exception e=null;
							try {
								mSysInfo = (Robj_interface_DISKgetSubsystemInfoEx2)rmiObj.getSubsystemInfoEx();
							} catch (RemoteException re) {
								e = re;
							} catch (GetRmiException ge) {
								e = ge;
							}
							if( null == mSysInfo ) {
								mLogger.log(Level.SEVERE,"SVP getSubSystemInfo returned null",e);
							}
						}else{
							mLogger.log(Level.SEVERE,"Unable to get system info, RMI object null");
						}
					}
				}
		}
		return mSysInfo;
	}
	
	public String getVendor() throws Exception
	{
		if(mVendor == null || mVendor.equals("UNKNOWN")) {
			isHitachiSystem();
		}
		return mVendor;
	}
	
	/**
	 * Asks the device for its storage type on every call; if the vendor cannot be read, it is
	 * treated as "UNKNOWN" and the result is DEFAULT.
	 */
	public VendorAndType getVendorAndType() throws WBEMException
	{
		VendorAndType ret = VendorAndType.DEFAULT;
		String storageType = getRMIObject().smisGetStorageType();
		String vendor;
		try {
			vendor = getVendor();
		}catch(Exception e){
			vendor = "UNKNOWN";
		}
		if( VENDOR_HITACHI.equals(vendor) ) {
			if( "HM800".equals(storageType) ) {
				ret = VendorAndType.HITACHI_HM800;
			}else if("HM850".equals(storageType)) {
				ret = VendorAndType.HITACHI_HM850;
			}
		}
		return ret;
	}
	
	/**
	 * Always returns true; with a connection it also fills in the vendor and console name.
	 */
	public boolean isHitachiSystem() {
		boolean ret = true;
		if(rmiObj != null)
		{
			setVendorString();
			// Runs after setVendorString so the nested getVendor call finds the vendor already set
			// and does not call back into isHitachiSystem.
			setMgtConsole();
		}
		else
		{
			mLogger.log(Level.SEVERE, "unable to determine vendor, no connection");
		}
		return ret;
	}
	
	@Override
	public String toString() {
		return mSerialNumber;
	}
	
	/**
	 * Double-checked under the instance lock; a device that is neither HM800 nor HM850 leaves the
	 * value "UNKNOWN", so later calls try again.
	 */
	private void setMgtConsole()
	{
		if(null == mMgtConsole || mMgtConsole.equals("UNKNOWN")) {
			synchronized(this) {
				if(null == mMgtConsole || mMgtConsole.equals("UNKNOWN")) {
					try {
						VendorAndType vt = getVendorAndType();
						if( VendorAndType.HITACHI_HM800 == vt ||
							VendorAndType.HITACHI_HM850 == vt ) {
							mMgtConsole = MGT_CONSOLE_HITACHI;
						}
					}catch(WBEMException e) {
						mLogger.log(Level.WARNING,"Failed to get vendor type will default to UNKNOWN",e);
						mMgtConsole = "UNKNOWN";
					}
				}
			}
		}
	}
	
	private synchronized void setVendorString() {
		if(null == mVendor || mVendor.equals("UNKNOWN") )
		{
			mVendor = VENDOR_HITACHI;
		}
	}
}
