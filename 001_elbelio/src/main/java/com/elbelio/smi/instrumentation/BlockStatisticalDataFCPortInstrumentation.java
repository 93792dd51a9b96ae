/*
 * Reports block statistics per Fibre Channel port as CIM instances keyed by the system name plus
 * the port WWN. enumerate walks the individual PortStats of each managed device, matches each one
 * by port ID to an OPEN-type FCPort, and emits an instance or an association reference. Stats
 * without a matching port are logged and dropped. generateInstance and generateObjectPath both
 * take the FCPort and PortStats pair. getInstance reverses the key by splitting off the WWN and
 * serial, then scans that device's stats for the port's number.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.PortStats;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.ws.wbem.CloseableAddableIterator;

import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMDateTimeInterval;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

public class BlockStatisticalDataFCPortInstrumentation extends
		BaseInstrumentation {

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues,
			ReferenceInfo refInfo) throws WBEMException {
		try {

			// Devices come from the SystemName key of the path or from matching expected values.
			final List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "SystemName", expectedValues);

			for(RMIObjectMapping device : devices) {

				final CloseableAddableIterator<PortStats> psIter = new CloseableAddableIterator<PortStats>();
				PortStats.getIndividualPortStats(device, psIter);
				while(psIter.hasNext()) {
					PortStats portStats = psIter.next();
					// Only ports found as OPEN type on this device produce output; unmatched stats
					// are logged below.
					FCPort fcPort = FCPort.find(portStats.getPortID(), FCPort.PortTypeRequested.OPEN, device.getRMIObject());

					if(null != fcPort) {
						CIMInstance inst = generateInstance(op, propertyList, fcPort, portStats);
						// isObjectPath is not consulted: without refInfo a full instance is added.
						if(null != refInfo) 
							refInfo.addReference(iter, inst.getObjectPath());
						else
							iter.add(inst);	 
					}
					else {
						mLogger.log(Level.SEVERE,"No FCPort associated to {0}",portStats);
					}					
				}

			}
		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			// Any non-WBEM failure is wrapped as CIM_ERR_FAILED, set on the iterator, which is
			// then closed, and rethrown.
			final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} finally {
			if (null != iter && !iter.isClosed()) {
				iter.done();
			}
		}
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath pOP, String[] propList,
			Object... args) throws Exception {
		// Validates the (FCPort, PortStats) pair and builds the InstanceID key before properties.
		final CIMObjectPath retOP = generateObjectPath(pOP,args);
		FCPort pInfo = (FCPort)args[0];
		final PortStats stats = (PortStats)args[1];
		CIMInstance ret = null;
		try {
			CIMProperty<?>[] keys = retOP.getKeys();
			// keys[0] is the single InstanceID key, so the instance carries the same ID as its
			// path; ElementType comes from the port, counters and time from the stats.
			CIMProperty<?>[] props = {
					keys[0],
					new CIMProperty<UnsignedInteger16>("ElementType", CIMDataType.UINT16_T, pInfo.getElementType(), false),
					new CIMProperty<UnsignedInteger64>("TotalIOs", CIMDataType.UINT64_T, stats.getIOs(), false),
					new CIMProperty<UnsignedInteger64>("KBytesTransferred", CIMDataType.UINT64_T, stats.getTransRate(), false),
					new CIMProperty<CIMDateTimeAbsolute>("StatisticTime", CIMDataType.DATETIME_T, stats.getTargetTime(), false),
					new CIMProperty<CIMDateTimeInterval>("SampleInterval", CIMDataType.DATETIME_T, new CIMDateTimeInterval("00000000000500.000000:000"), false),		// 00:05:00		    
					new CIMProperty<String>("Caption", CIMDataType.STRING_T, "HITACHI_BlockStatisticalDataFCPort", false),
					new CIMProperty<String>("ElementName", CIMDataType.STRING_T, "HITACHI_BlockStatisticalDataFCPort", false),     
					new CIMProperty<String>("Description", CIMDataType.STRING_T, "HITACHI_BlockStatisticalDataFCPort", false), 
					new CIMProperty<UnsignedInteger64>("IOTimeCounter", CIMDataType.UINT64_T, stats.getTotalIOTime(), false),
			};
			ret = new CIMInstance(retOP, (CIMProperty<?>[])props).filterProperties(propList);
		} catch(Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,th.toString(),null,th);
		}
		return ret;
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args)
	throws Exception {
		ProviderLibs.validateVARArgs(new Class[] {FCPort.class, PortStats.class}, args, "HITACHI_BlockStatisticalDataFCPort");
		FCPort pInfo = (FCPort)args[0];
		// The system name is looked up through the port's serial number, e.g. system SYS and WWN W
		// give the InstanceID SYS.W.
		final RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(pInfo.getSerialNumber());
		final String instanceID = device.getStorageSystemName() + "." + pInfo.getPortWWN();
		
		CIMProperty<?>[] keys = {new CIMProperty<String>("InstanceID", CIMDataType.STRING_T,instanceID,true)};
		return new CIMObjectPath(op.getScheme(),op.getHost(),op.getPort(),op.getNamespace(),"HITACHI_BlockStatisticalDataFCPort",(CIMProperty<?>[])keys,op.getXmlSchemaName());
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
	throws WBEMException {
		try {
				final String instID = (null != op.getKey("InstanceID")) ? (String)op.getKey("InstanceID").getValue() : null;
				// The WWN is the end part of the InstanceID at the ID separator; a missing key
				// skips straight to NOT_FOUND.
				final String portWWN = (null == instID) ? null : ProviderLibs.getEndString(instID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
				if(null != portWWN) {
					// The serial taken from the same InstanceID selects the device.
					final String serial = ProviderLibs.getSerialFromString(instID);
					final RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serial);
					if(null != device) {
						final FCPort fcPort = FCPort.find(portWWN, FCPort.PortTypeRequested.OPEN, device.getRMIObject());
						if(fcPort != null) {
							final CloseableAddableIterator<PortStats> statIter = new CloseableAddableIterator<PortStats>();
					    	PortStats.getIndividualPortStats(device, statIter);
					    	CIMInstance inst = null;
					    	// Scans stats until one carries the port's number; done() then ends
					    	// the stats iterator early, and the loop stops because inst is set.
					    	while(null == inst && statIter.hasNext()) {
					    		final PortStats stats = statIter.next();
					    		if(stats.getPortID() == fcPort.getPort()) {
					    			inst = generateInstance(op, propertyList, fcPort, stats);
					    			statIter.done();
					    		}
					    	}
					    	// Any miss along the way falls through to NOT_FOUND below.
					    	if(null != inst)
					    		return inst;
						}
					}
				}
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,op.toString());
	}

}
