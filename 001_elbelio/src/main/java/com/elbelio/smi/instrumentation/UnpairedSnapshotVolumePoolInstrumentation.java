/*
 * Publishes one snapshot-pool instance per managed storage system, answering enumeration,
 * single-instance lookup and the GetSupportedSizeRange extrinsic. generateObjectPath builds the
 * single InstanceID key from the device's storage system name, and generateInstance wraps that
 * path with a fixed set of pool properties. Both enumerate and getInstance go through these two
 * methods, so the key format made by createInstanceID must stay stable for a path returned by
 * enumerate to be found again by getInstance. In enumerate and getInstance, throwables other than
 * WBEMException are wrapped as CIM_ERR_FAILED with the original as cause.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ThinPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

public class UnpairedSnapshotVolumePoolInstrumentation extends StoragePoolInstrumentation {

	/**
	 * Used as the CIM class name in generated paths and, with its vendor prefix removed, as the
	 * pool's PoolID, Name, Caption, Description and ElementName.
	 */
	private static String CCN_NAME = "HITACHI_UnpairedSnapshotVolumePool";
	
	/**
	 * Reported as VolumeSizeDivisor; 1048576 is 1024 × 1024, so reported sizes are multiples of
	 * that amount.
	 */
	private static final String VOLUMEDIVISORSIZE_VAL = "1048576";

	
	/**
	 * The key is the storage system name, the separator, then the fixed pool suffix; for a system
	 * SYS1 that is SYS1, the separator, UnpairedSnapshotVolumePool. getInstance rebuilds this from
	 * the device and compares it exactly with the incoming key.
	 */
	private String createInstanceID(RMIObjectMapping device)  throws Exception {
		StringBuilder ret = new StringBuilder(device.getStorageSystemName());
		ret.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
		ret.append("UnpairedSnapshotVolumePool");

		return ret.toString();
	}
	
	/**
	 * Device lookup sits before the try, so if it throws, the iterator is neither closed nor
	 * marked done here. For each device one output is chosen in priority order: a reference when
	 * refInfo is given, else an object path when isObjectPath is set, else a full instance.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String,Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		CIMInstance ci;

		// Get List of subsystem
		List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues, new String[] {"SystemName", "InstanceID"});
		try {
			for (RMIObjectMapping device : devices) {
				if (null != refInfo) {
					refInfo.addReference(iter, generateObjectPath(op, device.getRMIObject()));
				}
				else if (isObjectPath) {
					iter.add(generateObjectPath(op, device.getRMIObject()));
				}
				else {
					ci = generateInstance(op, propertyList, device.getRMIObject());
					iter.add(ci);
				}
			}
		}
		catch(WBEMException we) {
	        if (null != iter) {
	    		// The exception is recorded on the iterator before it is closed, so a consumer
	    		// reading the iterator sees the cause; because the iterator is then closed, the
	    		// finally block skips done().
	    		iter.setException(we);
	            iter.close();
	        }
	        throw we;
		}
		catch(Throwable th) {
			// Non-WBEM failures, such as runtime errors from generateInstance, become
			// CIM_ERR_FAILED carrying the original throwable.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
	        if (null != iter) {
	    		iter.setException(we);
	            iter.close();
	        }
	        throw we;			
		}
		finally {
			// Runs on both success and failure; only an iterator still open is marked done, so a
			// successful pass ends with done() and a failed one with close().
			if ((null != iter) && (!iter.isClosed())) {
				iter.done();
			}
		}
	}
	
	
	/**
	 * Reads Goal and ElementType from the input arguments by case-insensitive name and writes
	 * MinimumVolumeSize, MaximumVolumeSize and VolumeSizeDivisor into the first three output
	 * slots, so pOutArgs must hold at least three entries; the returned status stays zero.
	 */
	@Override
	protected UnsignedInteger32 extrinsic_GetSupportedSizeRange(CIMObjectPath pOp, CIMArgument<?>[] pInArgs, CIMArgument<?>[] pOutArgs) throws WBEMException {
		UnsignedInteger32 ret = ProviderConstants.UINT32_ZED;
		
		UnsignedInteger64 volumeSizeDivisor = new UnsignedInteger64(VOLUMEDIVISORSIZE_VAL);
		UnsignedInteger64 minVolSize = ProviderConstants.UINT64_ZED;
		UnsignedInteger64 maxVolSize = ProviderConstants.UINT64_ZED;
		CIMObjectPath goal = null;
		UnsignedInteger16 elementType = null;

		for(CIMArgument<?> arg : pInArgs) {
			if(arg.getName().equalsIgnoreCase("Goal")) {
				// The casts assume Goal carries an object path and ElementType an unsigned 16-bit
				// value; an argument of another type throws ClassCastException out of this method.
				goal = (CIMObjectPath)arg.getValue();
			} else if(arg.getName().equalsIgnoreCase("ElementType")){
				elementType = (UnsignedInteger16)arg.getValue();
			}
		}

		// A missing or non-3 ElementType is only logged; the call still completes and returns both
		// sizes as zero rather than throwing.
		if(elementType == null){
			String msg = "ElementType can not be null"; 
			mLogger.severe(msg);
			maxVolSize = minVolSize = ProviderConstants.UINT64_ZED;
		}else if(3 != elementType.intValue()) {
			// Only an ElementType of 3 is supported
			String msg = "ElementType must have a value of 3, passed in" + elementType; 
			mLogger.severe(msg);
			maxVolSize = minVolSize = ProviderConstants.UINT64_ZED;
		}

		if((maxVolSize.longValue() != 0) && (goal != null)) {
			ThinPool tp = ProviderLibs.getSnapShotPool(pOp);
			if ((tp == null) || (!ProviderLibs.checkSettingGoal(goal, tp, mHandle))) {
				maxVolSize = minVolSize = ProviderConstants.UINT64_ZED;
			}
			goal = null;
		}
				
		pOutArgs[0] = new CIMArgument<UnsignedInteger64>("MinimumVolumeSize", CIMDataType.UINT64_T, minVolSize);
		pOutArgs[1] = new CIMArgument<UnsignedInteger64>("MaximumVolumeSize", CIMDataType.UINT64_T, maxVolSize);
		// The divisor is written whatever ElementType or Goal was passed.
		pOutArgs[2] = new CIMArgument<UnsignedInteger64>("VolumeSizeDivisor", CIMDataType.UINT64_T, volumeSizeDivisor);
		
		return ret;
	}
	
	
	
	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#generateInstance(javax.cim.CIMObjectPath, java.lang.String[], java.lang.Object[])
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propList,
			Object... args) throws Exception {
		CIMInstance ci = null;
		
		// Building the path first validates args, so a wrong argument fails before any property is
		// created.
		CIMObjectPath retOP = generateObjectPath(op, args); 		
		// Stripping the vendor prefix gives UnpairedSnapshotVolumePool.
		String theName = CCN_NAME.substring("HITACHI_".length());
		
		ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
		CIMProperty<?>[] keys = retOP.getKeys();
		// The path carries only the InstanceID key, so keys[0] copies that key into the instance's
		// own properties.
		props.add(keys[0]);
		
		props.add(new CIMProperty<UnsignedInteger16>("Usage", CIMDataType.UINT16_T, ProviderConstants.UINT16_FOUR, false));
		props.add(new CIMProperty<String>("Label", CIMDataType.STRING_T, null, false));
		props.add(new CIMProperty<String>("PoolID", CIMDataType.STRING_T, theName, false));
		props.add(new CIMProperty<Boolean>("Primordial", CIMDataType.BOOLEAN_T, Boolean.FALSE, false));
		props.add(new CIMProperty<UnsignedInteger64>("TotalManagedSpace", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false));
		props.add(new CIMProperty<UnsignedInteger64>("RemainingManagedSpace", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false));
		props.add(new CIMProperty<String>("Name", CIMDataType.STRING_T, theName, false));
		props.add(new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, 
				new UnsignedInteger16[] { new UnsignedInteger16(ProviderConstants.OP_STATUS_INDEX.OK.getStatusValue())}, false));
		props.add(new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T, 
				new String[]{ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)}, false));		
		// OK
		props.add(new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, new UnsignedInteger16(5), false));
		props.add(new CIMProperty<String>("Caption", CIMDataType.STRING_T, theName, false));
		props.add(new CIMProperty<String>("Description", CIMDataType.STRING_T, theName, false));
		props.add(new CIMProperty<String>("ElementName", CIMDataType.STRING_T, theName, false));

		// TODO this needs to plug in real value
		
		props.add(new CIMProperty<UnsignedInteger16>("SpaceLimitDetermination", CIMDataType.UINT16_T, ProviderConstants.UINT16_THREE, false));
		// 4 × 1024 × 1024 × 1024 × 1024 = 4398046511104, computed in long arithmetic because it
		// exceeds the int range.
		props.add(new CIMProperty<UnsignedInteger64>("SpaceLimit", CIMDataType.UINT64_T, new UnsignedInteger64(BigInteger.valueOf(((long) 4 * 1024L *1024L *1024L * 1024L))), false));
		props.add(new CIMProperty<Boolean>("ElementsShareSpace",CIMDataType.BOOLEAN_T, Boolean.TRUE, false));
		props.add(new CIMProperty<UnsignedInteger64>("ReservedSpace", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false));
				
		ci = new CIMInstance(retOP , props.toArray(new CIMProperty<?>[props.size()]));
		// The full property set is built first and then trimmed to the requested property names.
		return ci.filterProperties(propList);
	}
	
	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#generateObjectPath(javax.cim.CIMObjectPath, java.lang.Object[])
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args)
			throws Exception {
		// Checks args against the RMIObjectCache type before the unchecked cast below, passing the
		// class name along with the check.
		ProviderLibs.validateVARArgs(new Class<?>[] { RMIObjectCache.class }, args, CCN_NAME);
				
		RMIObjectCache rmiObj = (RMIObjectCache) args[0];
		String instID = createInstanceID(rmiObj.getSMISMappingContainer());
		
		CIMProperty<?>[] keys = new CIMProperty<?>[] {
			new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, instID, true)
		};
		// Scheme, host, port, namespace and schema name are taken from the request path; only the
		// class name and the key are replaced.
		return new CIMObjectPath(op.getScheme(),
    			op.getHost(), op.getPort(), op.getNamespace(), CCN_NAME,
    			keys, op.getXmlSchemaName());		
	}

	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#getInstance(javax.cim.CIMObjectPath, java.lang.String[])
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
			throws WBEMException {
		// Resolved before the try, so an exception from this lookup is not remapped by the
		// handlers below.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");		
		CIMInstance ci;
		try {
			CIMProperty<?> key = op.getKey("InstanceID");

			if (null != key) {
				String value = (String)key.getValue();				
				// Requires an exact string match with the rebuilt ID; a missing key, null value or
				// mismatch falls through to CIM_ERR_NOT_FOUND at the end.
				if ((null != value) && (value.compareTo(createInstanceID(device)) == 0)) {
					ci = generateInstance(op, propertyList, device.getRMIObject());
					return ci;					
				}
			}
		}
		catch (WBEMException we) {
			// NOT_FOUND and FAILED pass through unchanged; any other WBEM error ID is collapsed to
			// CIM_ERR_FAILED.
			if (WBEMException.CIM_ERR_NOT_FOUND == we.getID() ||
					WBEMException.CIM_ERR_FAILED == we.getID()) {
				throw we;
			}

			throw new WBEMException(WBEMException.CIM_ERR_FAILED, we.toString(), null, we);					
		}
		catch(Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#processIndicationFilter(java.lang.String, boolean)
	 */
	@Override
	public void processIndicationFilter(String query, boolean startListening) {
		// Nothing to do
	}


}
