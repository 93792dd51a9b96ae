/*
 * Publishes a CIM association between two storage volumes that form a snapshot pair, with the
 * primary volume in the SystemElement role and the secondary in the SyncedElement role. Pair
 * records come from a managed device through SnapshotInfo2.getSnapshotInfo2 into callback
 * collectors, and are turned into volume paths by the two reference instrumentations and into
 * association instances by generateInstance, which maps the integer pair status through the static
 * switch helpers. Enumeration methods stream results into a CustomCloseableIterator and end it
 * with done(), or with setException then close on failure. processIndicationFilter toggles listen
 * flags and registers or unregisters this object with the snapshot cache updater, whose callbacks
 * then build creation, deletion or modification indications and deliver them through mHandle.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.ClosableAddableIteratorCB;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.SnapshotInfo2;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.JServerProperties;

import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * Association instrumentation for HITACHI_SnapshotSynchronized between two storage volumes.
 *
 */
public final class SnapshotSynchronizedInstrumentation extends BaseAssocInstrumentation implements CacheUpdateNotifier {
	
	/**
	 * Maps a pair status code to the CopyState value: 528, 544, 576, 584 and 593 all give
	 * UINT16_THREE, 560 gives UINT16_FOUR and 592 gives UINT16_FIVE. Code 0 and any unlisted code
	 * log a warning and return null, and that null becomes the CopyState property value in
	 * generateInstance.
	 */
	private static UnsignedInteger16 getCopyState(final int pairStatus) {
        UnsignedInteger16 ret = null;
        final Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
        switch (pairStatus) {
           case 528:
           case 544: ret = ProviderConstants.UINT16_THREE; break;
           case 560: ret = ProviderConstants.UINT16_FOUR; break;
           case 592: ret = ProviderConstants.UINT16_FIVE; break;
           case 576:
           case 584: ret = ProviderConstants.UINT16_THREE; break;
           case 593: ret = ProviderConstants.UINT16_THREE; break;
           // Code 0 differs from unlisted codes only in the warning text; both leave ret null.
           case 0: logger.log(Level.WARNING, "Status ({0}) has no CopyState mapping", pairStatus); break;
           default: logger.log(Level.WARNING, "Status ({0}) is an unknown CopyState", pairStatus); break;
        }
        return ret;
    }
	
	/**
	 * Maps a pair status code to ProgressStatus: 528 and 544 give UINT16_SIX, 576 gives
	 * UINT16_SEVEN, 584 gives UINT16_EIGHT, 560 gives UINT16_TWO, and 592 and 593 both give a
	 * fresh UnsignedInteger16 of 15. Any other code, 0 included, logs a warning and returns null.
	 */
	private static UnsignedInteger16 getProgressStatus(final int pairStatus) {
        UnsignedInteger16 ret = null;
        final Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
        switch (pairStatus) {
           case 528:
           case 544: ret = ProviderConstants.UINT16_SIX; break;
           case 576: ret = ProviderConstants.UINT16_SEVEN; break;
           case 584: ret = ProviderConstants.UINT16_EIGHT; break;
           case 560: ret = ProviderConstants.UINT16_TWO; break;
           case 592:
           case 593: ret = new UnsignedInteger16(15); break;
           case 0: logger.log(Level.WARNING, "Status ({0}) has no ProgressStatus mapping", pairStatus); break;
           default: logger.log(Level.WARNING, "Status ({0}) is an unknown ProgressStatus", pairStatus); break;
        }
        return ret;
    }
	
	/**
	 * Maps a pair status code to RequestedCopyState: 528, 544, 576 and 584 give UINT16_FOUR, while
	 * 560, 592 and 593 give 15. Other codes log a warning and return null.
	 */
	private static UnsignedInteger16 getRequestedCopyState(final int pairStatus) {
        UnsignedInteger16 ret = null;
        final Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
        switch (pairStatus) {
           case 528:
           case 544: ret = ProviderConstants.UINT16_FOUR; break;
           case 560: ret = new UnsignedInteger16(15); break;
           case 592:
           case 593: ret = new UnsignedInteger16(15); break;
           case 576:
           case 584: ret = ProviderConstants.UINT16_FOUR; break;
           case 0: logger.log(Level.WARNING, "Status ({0}) fhas no CopyState mapping", pairStatus); break;
           default: logger.log(Level.WARNING, "Status ({0}) is an unknown CopyState", pairStatus); break;
        }
        return ret;
    }
	
	/**
	 * Maps a pair status code to SyncState, the one property that the modification filter in
	 * processIndicationFilter compares between new and previous instances. Each listed code has
	 * its own value: 528 and 544 give THREE, 576 FIVE, 584 TEN, 560 SIX, 592 TWELVE and 593 gives
	 * 16. Other codes return null after a warning.
	 */
	private static UnsignedInteger16 getSyncState(final int pairStatus) {
        UnsignedInteger16 ret = null;
        final Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
        switch (pairStatus) {
           case 528:
           case 544: ret = ProviderConstants.UINT16_THREE; break;
           case 576: ret = ProviderConstants.UINT16_FIVE; break;
           case 584: ret = ProviderConstants.UINT16_TEN; break;
           case 560: ret = ProviderConstants.UINT16_SIX; break;
           case 592: ret = ProviderConstants.UINT16_TWELVE; break;
           case 593: ret = new UnsignedInteger16(16); break;
           case 0: logger.log(Level.WARNING, "Status ({0}) has no SyncState mapping", pairStatus); break;
           default: logger.log(Level.WARNING, "Status ({0}) is an unknown SyncState", pairStatus); break;
        }
        return ret;
    }
	
	/**
	 * Unlike the other helpers this returns a primitive boolean boxed to Boolean, so the result is
	 * never null. It is true for 528, 544, 560 and 584, and false for 592, 593 and 513. Code 0 and
	 * unlisted codes log a warning and also yield false; for example 576 is not listed here, so it
	 * logs "unknown SyncState" and gives false even though the other helpers map it.
	 */
	private static Boolean isSyncMaintained(final int pairStatus) {
        boolean ret = false;
        final Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
        switch (pairStatus) {
           case 528:
           case 560:
           case 544: ret = true; break;
           case 584: ret = true; break;
           case 592:
           case 593:
           case 513: ret = false; break;
           case 0: logger.log(Level.WARNING, "Status ({0}) has no SyncState mapping", pairStatus); break;
           default: logger.log(Level.WARNING, "Status ({0}) is an unknown SyncState", pairStatus); break;
        }
        return ret;
    }
	
	/**
	 * Hands the base class the association class name and, for each end, the volume class, the
	 * role name and an instrumentation. Both ends are looked up with the same class name, so
	 * getReference1Instrumentation and getReference2Instrumentation both serve volumes.
	 */
	protected SnapshotSynchronizedInstrumentation() {
		super("HITACHI_SnapshotSynchronized", "HITACHI_StorageVolume",
																	"SystemElement",
																	BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"),
																	"HITACHI_StorageVolume",
																	"SyncedElement",
																	BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"));
		
	}
	
	/**
	 * Returns the volumes at the far end of the association from objectName. The two role blocks
	 * are independent ifs, not else-if, so with role and resultRole both null a volume that is
	 * primary of some pairs and secondary of another gets both sets of partners. If assocName does
	 * not name this association nothing is added and the iterator is still finished with done().
	 */
	@Override
	public void assocEnumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath assocName, final CIMObjectPath objectName, final String resultClass, final String role,
			final String resultRole, final String[] propertyList, final String filterQueryLanguage, final String filterQuery, final boolean continueOnError, final boolean isObjectPath)
			throws WBEMException {
		try {
			if (null != assocName) {
				if ("HITACHI_SnapshotSynchronized".equalsIgnoreCase(assocName.getObjectName())) {
					// objectName is dereferenced here without a null check; a NullPointerException
					// would reach the Throwable catch and come out as a WBEMException with code 1.
					if ((objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageVolume")) && ((null == role) || (role.equalsIgnoreCase("SystemElement"))) && ((null == resultRole)
									|| (resultRole.equalsIgnoreCase("SyncedElement")))) {
						// A volume path that its instrumentation does not recognise produces no
						// results rather than an error.
						if (getReference1Instrumentation().instanceExists(objectName)) {
							// The device is resolved from the path's SystemName key, and its RMI
							// object is the target of the snapshot query below.
							final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
							// From the reference object path, get the device number string
							final CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID"); // get the key
							if (null != cpDeviceID) {
								// we retrieved a device ID
								final String deviceNum = (String) cpDeviceID.getValue();
								
								// make a callback to get all of the snapshots who have this volume as the P (primary) volume
								final CommonClassAsList<SnapshotInfo2> callback = new CommonClassAsList<SnapshotInfo2>();
								
								// Results land in the callback list; getReturnValue yields a Queue
								// that the loop drains with poll, so each pair is handled once and
								// the loop ends on the first null.
								SnapshotInfo2.getSnapshotInfo2(device.getRMIObject(), callback, deviceNum, true);
								final Queue<SnapshotInfo2> pairDataList = callback.getReturnValue();
								SnapshotInfo2 pairData = null;
								while (null != (pairData = pairDataList.poll())) {
									final DeviceNumber sVolIndex = pairData.getSVol();
									if (isObjectPath) {
										// objectName serves as the template for the generated path
										// of the secondary volume, the opposite end from the
										// input.
										iter.add(getReference2Instrumentation().generateObjectPath(objectName, sVolIndex));
									} else {
										iter.add(getReference2Instrumentation().generateInstance(objectName, propertyList, sVolIndex));
									}
								}
							}
						}
					}
					if ((objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageVolume")) && ((null == role) || (role.equalsIgnoreCase("SyncedElement")))
								&& ((null == resultRole) || (resultRole.equalsIgnoreCase("SystemElement")))) {
						// Mirrors the block above for the SyncedElement side: the false flag
						// selects pairs where this volume is secondary, and each pair yields its
						// primary volume.
						if (getReference2Instrumentation().instanceExists(objectName)) {
							final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
							// From the reference object path, get the device number string
							final CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID"); // get the key
							if (null != cpDeviceID) {
								// we retrieved a device ID
								final String deviceNum = (String) cpDeviceID.getValue();
								
								// make a callback to get all of the snapshots who have this volume as the S (secondary) volume
								final CommonClassAsList<SnapshotInfo2> callback = new CommonClassAsList<SnapshotInfo2>();
								SnapshotInfo2.getSnapshotInfo2(device.getRMIObject(), callback, deviceNum, false);
								
								final Queue<SnapshotInfo2> pairDataList = callback.getReturnValue();
								SnapshotInfo2 pairData = null;
								while ((pairData = pairDataList.poll()) != null) {
									final DeviceNumber dn = pairData.getPVol();
									if (isObjectPath) {
										iter.add(getReference1Instrumentation().generateObjectPath(objectName, dn));
									} else {
										iter.add(getReference1Instrumentation().generateInstance(objectName, propertyList, dn));
									}
								}
							}
						}
					}
				}
			}
			// done() runs only after both role blocks complete without an exception; the catch
			// blocks close the iterator instead.
			if (null != iter) {
				iter.done();
			}
		} catch (final WBEMException we) {
			// The iterator records the failure and is closed before the rethrow, so its consumer
			// sees the error rather than waiting for more items.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (final Throwable th) {
			// Any other throwable is wrapped as a WBEMException with code 1, keeping the original
			// as its cause.
			final WBEMException we = new WBEMException(1, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}
	
	@Override
	public <T extends Serializable> void cacheItemAdded(final T pObj) {
		// Cache notifications are dropped unless at least one indication filter has put this
		// object into listening state.
		if (isListening()) {
			handleCacheUpdate(pObj, true);
		}
	}
	
	@Override
	public <T extends Serializable> void cacheItemDeleted(final T pObj) {
		if (isListening()) {
			handleCacheUpdate(pObj, false);
		}
	}
	
	/**
	 * Builds the previous instance from the cached pair passed in, queries the device again for
	 * the pair that has the same secondary volume to obtain its current state, and delivers a
	 * modification indication holding both.
	 */
	@Override
	public <T extends Serializable> void cacheItemModified(final T pObj) {
		if (isListening()) {
			try {
				
				// Base path on the local server host and implementation namespace, used only as a
				// template for the volume paths and instances below.
				final CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs.getImplementationNamespace(),
								"HITACHI_StorageVolume", null, "http://schemas.vendor.example/wbem/wsman/1/vsp");
				
				final SnapshotInfo2 si = (SnapshotInfo2) pObj;
				// The device is located by the pair's serial number rather than by any object
				// path.
				final RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(si.getSerialNumber());
				
				CIMObjectPath opPVol = getReference1Instrumentation().generateObjectPath(op, si.getPVol());
				CIMObjectPath opSVol = getReference2Instrumentation().generateObjectPath(op, si.getSVol());
				
				// The previous instance carries the cached pair status, so its SyncState and the
				// other mapped values reflect the state before the change.
				final CIMInstance prevInstance = generateInstance(op, null, opPVol, opSVol, si.getPairStatus());
				
				// make sure garbage collector can clean these up, they're now referenced by the CIMInstance above
				opSVol = null;
				opPVol = null;
				
				CommonClassAsList<SnapshotInfo2> callback = new CommonClassAsList<SnapshotInfo2>();
				
				// The false flag queries by secondary volume; since this method treats the pair as
				// one per secondary, exactly one record is expected.
				SnapshotInfo2.getSnapshotInfo2(device.getRMIObject(), callback, si.getSVol().getDNAsString(), false);
				
				List<SnapshotInfo2> sis = callback.getReturnValue();
				
				callback = null;
				
				// Only a single result produces an indication; zero or several results are logged
				// as SEVERE and nothing is delivered.
				if (sis.size() == 1) {
					
					final SnapshotInfo2 newSI = sis.remove(0);
					
					opPVol = getReference1Instrumentation().generateObjectPath(op, newSI.getPVol());
					opSVol = getReference2Instrumentation().generateObjectPath(op, newSI.getSVol());
					
					final CIMInstance sourceInstance = generateInstance(op, null, opPVol, opSVol, newSI.getPairStatus());
					
					// make sure garbage collector can clean these up, they're now referenced by the CIMInstance above
					opSVol = null;
					opPVol = null;
					
					final IndicationHelper helper = new IndicationHelper(mHandle);
					
					// The current instance is passed first and the cached one second, matching the
					// SourceInstance and PreviousInstance sides of the modification filter.
					final CIMInstance indication = helper.createInstModificationInstance(sourceInstance, prevInstance);
					
					mHandle.deliverEvent(indication, null);
				} else {
					mLogger.log(Level.SEVERE,
									"SnapshotSynchronized.cacheItemModified retrived {0} SnapshotInfo2, it should have only returned 1 for SVol {1}",
									new Object[] { sis.size(), si.getSVolDNString() });
				}
				
			} catch (final Throwable t) {
				// Any failure, including a ClassCastException when pObj is not a SnapshotInfo2, is
				// logged and swallowed, so the callback always returns normally.
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_SnapshotSynchronized modified indication instance", t);
			}
		}
	}
	
	/**
	 * Lists every snapshot pair on every managed device. Each pair's primary and secondary device
	 * numbers are looked up again with DeviceNumber.find against the device, and a pair is skipped
	 * silently if either lookup returns null.
	 */
	@Override
	public void enumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath op, final String[] propertyList, final String filterQueryLanguage, final String filterQuery,
			final boolean continueOnError, final boolean isObjectPath, final Hashtable<String, Object> expectedValues, final ReferenceInfo refInfo) throws WBEMException {
		final Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
		try {
			for (final RMIObjectMapping device : devices) {
				// This path uses the iterator-style collector with hasNext and next, and the
				// two-argument getSnapshotInfo2 overload that fetches every pair on the device.
				final ClosableAddableIteratorCB<SnapshotInfo2> callback = new ClosableAddableIteratorCB<SnapshotInfo2>();
				SnapshotInfo2.getSnapshotInfo2(device.getRMIObject(), callback);
				final CloseableAddableIterator<SnapshotInfo2> pairDataList = callback.getWrappedCloseableAddableIter();
				while (pairDataList.hasNext()) {
					final SnapshotInfo2 pairData = pairDataList.next();
					final DeviceNumber pVolDN = DeviceNumber.find(pairData.getPVol().getDNAsString(), device.getRMIObject());
					if (pVolDN != null) {
						final DeviceNumber sVolDN = DeviceNumber.find(pairData.getSVol().getDNAsString(), device.getRMIObject());
						if (sVolDN != null) {
							final CIMObjectPath opPVol = getReference1Instrumentation().generateObjectPath(op, pVolDN);
							final CIMObjectPath opSVol = getReference2Instrumentation().generateObjectPath(op, sVolDN);
							if (isObjectPath) {
								// Object paths need only the two reference paths; full instances
								// also need the pair status to fill in the mapped properties.
								iter.add(generateObjectPath(op, opPVol, opSVol));
							} else {// to generate instance we also need to know the pair status
								iter.add(generateInstance(op, propertyList, opPVol, opSVol, pairData.getPairStatus()));
							}
						}
					}
				}
			}
		} catch (final WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (final Throwable th) {
			final WBEMException we = new WBEMException(1, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		// done() sits after the try, so it runs only when every device was processed without
		// error; with no devices it finishes an empty result.
		if (null != iter) {
			iter.done();
		}
	}
	
	@Override
	public CIMInstance generateInstance(final CIMObjectPath objectName, final String[] propertyList, final Object... values) throws Exception {
		// values must hold the primary volume path, the secondary volume path and the pair status
		// Integer, in that order.
		ProviderLibs.validateVARArgs(new Class<?>[] { CIMObjectPath.class, CIMObjectPath.class, Integer.class }, values, "HITACHI_SnapshotSynchronized");
		
		// The reference properties of the instance are copied from the keys of this generated
		// path, so the instance's keys always match its path. Mode is fixed at UINT16_TWO and
		// SyncType at UINT16_SEVEN; the rest come from pairStatus. For example status 584 gives
		// SyncMaintained true, CopyState THREE, RequestedCopyState FOUR, SyncState TEN and
		// ProgressStatus EIGHT.
		final CIMObjectPath opAssoc = generateObjectPath(objectName, values[0], values[1]);
		final Integer pairStatus = (Integer) values[2];
		
		@SuppressWarnings("rawtypes")
		final CIMProperty<?>[] props = { opAssoc.getKey("SystemElement"), opAssoc.getKey("SyncedElement"),
			new CIMProperty<Boolean>("SyncMaintained", CIMDataType.BOOLEAN_T, isSyncMaintained(pairStatus), false),
			new CIMProperty<UnsignedInteger16>("CopyState", CIMDataType.UINT16_T, getCopyState(pairStatus), false),
			new CIMProperty<UnsignedInteger16>("Mode", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
			new CIMProperty<UnsignedInteger16>("SyncType", CIMDataType.UINT16_T, ProviderConstants.UINT16_SEVEN, false),
			new CIMProperty<UnsignedInteger16>("RequestedCopyState", CIMDataType.UINT16_T, getRequestedCopyState(pairStatus), false),
			new CIMProperty<UnsignedInteger16>("SyncState", CIMDataType.UINT16_T, getSyncState(pairStatus), false),
			new CIMProperty<UnsignedInteger16>("ProgressStatus", CIMDataType.UINT16_T, getProgressStatus(pairStatus), false) };
		
		// A null propertyList, as the indication paths pass, keeps every property.
		return new CIMInstance(opAssoc, props).filterProperties(propertyList);
	}
	
	/**
	 * Resolves an association path by fetching both referenced volumes from their
	 * instrumentations, then querying the device for the pairs whose secondary is the synced
	 * element. An instance is returned only when exactly one pair comes back and its primary
	 * matches the system element's DeviceID; every other outcome falls through to a not-found
	 * WBEMException with code 6.
	 */
	@Override
	public CIMInstance getInstance(final CIMObjectPath opObjectName, final String[] propertyList) throws WBEMException {
		CIMInstance instSystemElement, instSyncedElement;
		CIMObjectPath opSystemElement, opSyncedElement;
		String pnSystemElement, pnSyncedElement;
		RMIObjectMapping device;
		try {
			pnSystemElement = getReference1PropertyName();
			// A missing key leaves the path null, which is passed on to getInstance below.
			opSystemElement = (null != opObjectName.getKey(pnSystemElement)) ? (CIMObjectPath) opObjectName.getKey(pnSystemElement).getValue() : null;
			
			instSystemElement = null;
			try {
				// An empty property list is enough here, since only existence and the volume's own
				// object path are used.
				instSystemElement = getReference1Instrumentation().getInstance(opSystemElement, new String[0]);
			} catch (final WBEMException we) {
				// leave the system element instance null
			}
			
			// The device is resolved before checking whether the system element exists.
			device = ProviderLibs.getManagedDeviceFromObjectPath(opSystemElement, "SystemName");
			
			if (null != instSystemElement) {
				pnSyncedElement = getReference2PropertyName();
				opSyncedElement = (null != opObjectName.getKey(pnSyncedElement)) ? (CIMObjectPath) opObjectName.getKey(pnSyncedElement).getValue() : null;
				
				instSyncedElement = null;
				try {
					instSyncedElement = getReference2Instrumentation().getInstance(opSyncedElement, new String[0]);
				} catch (final WBEMException we) {
					// leave the synced element instance null
				}
				
				if (null != instSyncedElement) {
					// Both paths are replaced with those of the fetched instances, so the DeviceID
					// keys are read from the paths the volume instrumentation produced.
					opSystemElement = instSystemElement.getObjectPath();
					opSyncedElement = instSyncedElement.getObjectPath();
					final String dnStringSystemElement = (null != opSystemElement.getKey("DeviceID"))
									? (String) opSystemElement.getKey("DeviceID").getValue() : null;
							final String dnStringSyncedElement = (null != opSyncedElement.getKey("DeviceID"))
											? (String) opSyncedElement.getKey("DeviceID").getValue() : null;
											
											if ((null != dnStringSystemElement) && (null != dnStringSyncedElement)) {
												final CommonClassAsList<SnapshotInfo2> callback = new CommonClassAsList<SnapshotInfo2>();
												SnapshotInfo2.getSnapshotInfo2(device.getRMIObject(), callback, dnStringSyncedElement, false);
												
												final Queue<SnapshotInfo2> pairDataList = callback.getReturnValue();
												// Zero or several matching pairs are logged and the
												// method ends in not-found.
												if (pairDataList.size() != 1) {
													// something is wrong, this is a 1:1 relationship
													mLogger.log(Level.SEVERE, "There is more then 1  PairData for sync'd DN: ", dnStringSyncedElement);
												} else {
													final SnapshotInfo2 pd = pairDataList.poll();
													final DeviceNumber pVolDN = pd.getPVol();
													// A pair whose primary differs from the requested
													// system element means the path joins two volumes
													// that are not paired with each other, so no
													// instance is built.
													if ((null != pVolDN) && dnStringSystemElement.equals(pVolDN.getDNAsString())) { // sync'd element has same P vol?
														final CIMObjectPath opPVol = getReference1Instrumentation().generateObjectPath(opObjectName, pVolDN);
														final CIMObjectPath opSVol = getReference2Instrumentation().generateObjectPath(opObjectName, pd.getSVol());
														return generateInstance(opObjectName, propertyList, opPVol, opSVol, pd.getPairStatus());
													}
												}
											}
				}
			}
		} catch (final WBEMException we) {
			// WBEMExceptions from inside are rethrown as they are; other throwables are wrapped
			// with code 1.
			throw we;
		} catch (final Throwable th) {
			throw new WBEMException(1, th.toString(), null, th);
		}
		// Reached whenever a volume is missing, a DeviceID key is absent, the pair count is not
		// one or the primary does not match.
		throw new WBEMException(6, opObjectName.toString());
	}
	
	/**
	 * Delivers an instance creation or deletion indication for the cached <code>pObj</code>.
	 * @param pObj the cached snapshot pair
	 * @param createEvent true for a creation indication, false for a deletion indication
	 */
	private <T extends Serializable> void handleCacheUpdate(final T pObj, final boolean createEvent) {
		try {
			// Template path for the association class on the local server host, used to build both
			// volume paths and the source instance.
			final CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs.getImplementationNamespace(),
							"HITACHI_SnapshotSynchronized", null, "http://schemas.vendor.example/wbem/wsman/1/vsp");
			
			final SnapshotInfo2 si = (SnapshotInfo2) pObj;
			
			final CIMObjectPath opPVol = getReference1Instrumentation().generateObjectPath(op, si.getPVol());
			final CIMObjectPath opSVol = getReference2Instrumentation().generateObjectPath(op, si.getSVol());
			
			// The property list is null, so the indication carries every mapped property of the
			// pair.
			final CIMInstance sourceInstance = generateInstance(op, null, opPVol, opSVol, si.getPairStatus());
			
			final IndicationHelper helper = new IndicationHelper(mHandle);
			
			CIMInstance indication;
			if (createEvent) {
				indication = helper.createInstCreationInstance(sourceInstance);
			} else {
				indication = helper.createInstDeletionInstance(sourceInstance);
			}
			
			// The same helper and delivery call serve both event types; only the indication kind
			// depends on createEvent.
			mHandle.deliverEvent(indication, null);
		} catch (final Throwable t) {
			// Failures are logged with an "added" or "deleted" label taken from createEvent and
			// are not rethrown.
			mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_SnapshotSynchronized"
							+ (createEvent ? " added" : " deleted") + " indication instance", t);
		}
	}
	
	/**
	 * Tracks the active indication filters and registers for snapshot cache updates while any of them is active.
	 */
	@Override
	public void processIndicationFilter(final String query, final boolean startListening) {
		// The listen state is sampled before any flag changes, so the registration step below acts
		// only on a change across this call.
		boolean oldListenState = isListening();
		// Queries are matched as whole strings, ignoring case; any other query changes no flag and
		// so cannot alter registration.
		if ("SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StorageSynchronized".equalsIgnoreCase(query)) {
			setListen4InstAdd(startListening);
		} else if ("SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_StorageSynchronized".equalsIgnoreCase(query)) {
			setListen4InstDel(startListening);
		} else if ("SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageSynchronized AND SourceInstance.SyncState <> PreviousInstance.SyncState"
				.equalsIgnoreCase(query)) {
			setListen4InstMod(startListening);
		}
		// Registering only when isListening() goes from false to true, and unregistering only when
		// it goes from true to false, keeps this object registered at most once however many
		// filters start or stop.
		if ((!oldListenState) && isListening()) {
			CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.SNAPSHOT, this, null);
		} else if (oldListenState && (!isListening())) {
			CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.SNAPSHOT, this, null);
		}
	}
	
	/**
	 * Returns the association paths or instances that reference objectName. As in assocEnumerate
	 * the two role blocks are independent, so a null role runs both.
	 */
	@Override
	public void refEnumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath assocName, final CIMObjectPath objectName, final String role, final String[] propertyList,
			final String filterQueryLanguage, final String filterQuery, final boolean continueOnError, final boolean isObjectPath) throws WBEMException {
		try {
			if (null != assocName) {
				if ("HITACHI_SnapshotSynchronized".equalsIgnoreCase(assocName.getObjectName())) {
					// In the SystemElement role every pair with this volume as primary is
					// returned; pairs lacking either device number are skipped.
					if ((objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageVolume")) && ((null == role) || (role.equalsIgnoreCase("SystemElement")))) {
						if (getReference1Instrumentation().instanceExists(objectName)) {
							final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
							// From the reference object path, get the device number string
							final CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID"); // get the key
							if (null != cpDeviceID) {
								// we retrieved a device ID
								final String deviceNum = (String) cpDeviceID.getValue();
								
								// make a callback to get all of the snapshots who have this volume as the P (primary) volume
								final CommonClassAsList<SnapshotInfo2> callback = new CommonClassAsList<SnapshotInfo2>();
								
								SnapshotInfo2.getSnapshotInfo2(device.getRMIObject(), callback, deviceNum, true);
								final Queue<SnapshotInfo2> pairDataList = callback.getReturnValue();
								SnapshotInfo2 pairData;
								while ((pairData = pairDataList.poll()) != null) {
									final DeviceNumber pVolDN = pairData.getPVol();
									if (null != pVolDN) {
										final DeviceNumber sVolDN = pairData.getSVol();
										if (null != sVolDN) {
											final CIMObjectPath opPVol = getReference1Instrumentation().generateObjectPath(objectName, pVolDN);
											final CIMObjectPath opSVol = getReference2Instrumentation().generateObjectPath(objectName, sVolDN);
											if (isObjectPath) {
												iter.add(generateObjectPath(objectName, opPVol, opSVol));
											} else {
												iter.add(generateInstance(objectName, propertyList, opPVol, opSVol, pairData.getPairStatus()));
											}
										}
									}
								}
							}
						}
					}
					// In the SyncedElement role only a single matching pair is accepted.
					if ((objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageVolume")) && ((null == role) || (role.equalsIgnoreCase("SyncedElement")))) {
						if (getReference2Instrumentation().instanceExists(objectName)) {
							final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
							// From the reference object path, get the device number string
							final CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID"); // get the key
							if (null != cpDeviceID) {
								// we retrieved a device ID
								final String deviceNum = (String) cpDeviceID.getValue();
								// make a callback to get all of the snapshots who have this volume as the S (secondary) volume
								final CommonClassAsList<SnapshotInfo2> callback = new CommonClassAsList<SnapshotInfo2>();
								SnapshotInfo2.getSnapshotInfo2(device.getRMIObject(), callback, deviceNum, false);
								final Queue<SnapshotInfo2> pairDataList = callback.getReturnValue();
								// Any count other than one adds nothing and, unlike getInstance,
								// logs nothing.
								if (pairDataList.size() == 1) {
									final SnapshotInfo2 pd = pairDataList.poll();
									final DeviceNumber pVolDN = pd.getPVol();
									if (null != pVolDN) {
										final DeviceNumber sVolDN = pd.getSVol();
										if (null != sVolDN) {
											final CIMObjectPath opPVol = getReference1Instrumentation().generateObjectPath(objectName, pVolDN);
											final CIMObjectPath opSVol = getReference2Instrumentation().generateObjectPath(objectName, sVolDN);
											if (isObjectPath) {
												iter.add(generateObjectPath(objectName, opPVol, opSVol));
											} else {
												iter.add(generateInstance(objectName, propertyList, opPVol, opSVol, pd.getPairStatus()));
											}
										}
									}
								}
							}
						}
					}
				}
			}
			// done() runs only on normal completion; the catch blocks record the exception on the
			// iterator and close it before rethrowing.
			if (null != iter) {
				iter.done();
			}
		} catch (final WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (final Throwable th) {
			// Non-WBEM throwables are wrapped with code 1 and the original throwable as the cause.
			final WBEMException we = new WBEMException(1, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}
}
