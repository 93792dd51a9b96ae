/*
 * Publishes one masking-capabilities object per managed storage system, keyed by an InstanceID
 * equal to the system's name and filled with a fixed set of capability properties. It also answers
 * the GetElementNameCapabilities method. enumerate fetches the devices matching expectedValues and
 * either passes each path to a ReferenceInfo or adds paths or instances to the iterator.
 * getInstance checks the InstanceID against the device's storage system name before building the
 * instance. generateInstance calls generateObjectPath first, so the key and the properties come
 * from the same RMIObjectCache argument.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * This object is our own and is Hitachi specific.
 * 
 */
public class MaskingCapabilitiesInstrumentation extends BaseInstrumentation {
	/**
	 * Used as the value of ElementName, Caption and Description.
	 */
	private static final String MASKING_CAP = "MaskingCapabilities";
	

	@Override
	public void enumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath op,
			final String[] propertyList, final String filterQueryLanguage,
			final String filterQuery, final boolean continueOnError,
			final boolean isObjectPath, final Hashtable<String, Object> expectedValues,
			final ReferenceInfo refInfo) throws WBEMException {

		try {
			// Only devices matching expectedValues are returned, selected by their InstanceID.
			final List<RMIObjectMapping> devices =
					ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues);
			for (final RMIObjectMapping device: devices) {
				// A non-null refInfo takes priority over isObjectPath. When this class is the far
				// end of an association, it hands over only paths, never instances.
				if (null != refInfo) {
					refInfo.addReference(iter, generateObjectPath(op, device.getRMIObject()));
				}
				else if (isObjectPath) {	//ObjectPaths
					iter.add(generateObjectPath(op, device.getRMIObject()));
				} else {	//Instances
					iter.add(generateInstance(op, propertyList, device.getRMIObject()));
				}	//Instances
			}	//for	(final RMIObjectMapping device : devices)	{
		// Marks the iterator done after the last device, unless it has already been closed.
		if	(null != iter && !iter.isClosed())	{
			iter.done();
		}
	}	//end try{}
		catch(final WBEMException we)	{
			if	(null != iter)	{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch(final Throwable th)	{
			// Non-WBEM failures are wrapped as CIM_ERR_FAILED and stored on the iterator before
			// rethrowing.
			final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,th.toString(),null,th);
			if	(null != iter)	{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}	//public void enumerate(...)


	@Override
	public CIMInstance generateInstance(final CIMObjectPath op, final String[] propList,
			final Object ... args)
	throws Exception {
		// generateObjectPath builds exactly one key, so keys[0] below is always the InstanceID.
		final CIMObjectPath retOP = generateObjectPath(op, args);
		//After we call generateObjectPath(), we have transposed args into keys.
		final CIMProperty<?>[] keys =retOP.getKeys();
		
		final UnsignedInteger16[] cvValidHWTypes ={ProviderConstants.UINT16_TWO,	//PortWWN
																ProviderConstants.UINT16_FIVE};	//iSCSIName
		// Apart from the key, every value here is constant and does not depend on the device.
		final CIMProperty<?>[] retProps = new CIMProperty<?>[] {
			keys[0],	//keyInstanceID
			new CIMProperty("ValidHardwareIdTypes",
					CIMDataType.UINT16_ARRAY_T,
					cvValidHWTypes,
					false),
			new CIMProperty("PortsPerView", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),	//uint16
			new CIMProperty("ClientSelectableDeviceNumbers", CIMDataType.BOOLEAN_T, Boolean.TRUE, false),	//boolean
			new CIMProperty("AttachDeviceSupported", CIMDataType.BOOLEAN_T, Boolean.TRUE, false),	//boolean
			new CIMProperty("OneHardwareIDPerView", CIMDataType.BOOLEAN_T, Boolean.FALSE, false),	//boolean
			new CIMProperty("UniqueUnitNumbersPerPort", CIMDataType.BOOLEAN_T, Boolean.FALSE, false),	//boolean
			new CIMProperty("PrivilegeDeniedSupported", CIMDataType.BOOLEAN_T, Boolean.FALSE, false),	//boolean
			new CIMProperty("ProtocolControllerRequiresAuthorizedIdentity", CIMDataType.BOOLEAN_T, Boolean.FALSE, false),	//boolean
			new CIMProperty("ProtocolControllerSupportsCollections", CIMDataType.BOOLEAN_T, Boolean.FALSE, false),	//boolean
			new CIMProperty("ExposePathsWithNameAndHostTypeSupported", CIMDataType.BOOLEAN_T, Boolean.TRUE, false),	//boolean
			new CIMProperty("ExposePathsSupported", CIMDataType.BOOLEAN_T, Boolean.TRUE, false),	//boolean
			new CIMProperty("CreateProtocolControllerSupported", CIMDataType.BOOLEAN_T, Boolean.FALSE, false),	//boolean
			new CIMProperty("MaximumMapCount", CIMDataType.UINT16_T, new UnsignedInteger16(0), false),	//uint16
			new CIMProperty("SPCAllowsNoLUs", CIMDataType.BOOLEAN_T, Boolean.TRUE, false),	//boolean
			new CIMProperty("SPCAllowsNoTargets", CIMDataType.BOOLEAN_T, Boolean.FALSE, false),	//boolean
			new CIMProperty("SPCAllowsNoInitiators", CIMDataType.BOOLEAN_T, Boolean.TRUE, false),	//boolean
			new CIMProperty("SPCSupportsDefaultViews", CIMDataType.BOOLEAN_T, Boolean.FALSE, false),	//boolean
			new CIMProperty("ElementName", CIMDataType.STRING_T, MASKING_CAP, false),	//string
			new CIMProperty("Caption", CIMDataType.STRING_T, MASKING_CAP, false),	//string
			new CIMProperty("Description", CIMDataType.STRING_T, MASKING_CAP, false),	//string
		};	//final CIMProperty<?>[] retProps = new CIMProperty<?>[] {
		
		// Builds the full instance first, then trims it to the requested propList.
		return new CIMInstance(retOP, (CIMProperty[])retProps).filterProperties(propList);
	}	//end generateInstance(...)

		
	@Override
	public CIMObjectPath generateObjectPath(final CIMObjectPath op, final Object ... args) throws Exception {
		// The args are checked against the expected single RMIObjectCache type before args[0] is
		// cast.
		ProviderLibs.validateVARArgs(
				new Class<?>[] {RMIObjectCache.class, },
				args,
				"HITACHI_MaskingCapabilities");

		final RMIObjectCache rmiObj = (RMIObjectCache)args[0];

		// The storage system name is the only key, which gives one capabilities object per system.
		final String systemName = rmiObj.getSMISMappingContainer().getStorageSystemName();
		final CIMProperty<?>[] keys = new CIMProperty<?>[]
		{new CIMProperty("InstanceID",
				CIMDataType.STRING_T, systemName, true)};

		return new CIMObjectPath(op.getScheme(), op.getHost(),
				op.getPort(), op.getNamespace(),
				"HITACHI_MaskingCapabilities", keys, op.getXmlSchemaName());
	}

	@Override
	public CIMInstance getInstance(final CIMObjectPath op, final String[] propertyList)
	throws WBEMException {
		// Resolved outside the try block, so any failure here propagates without the
		// CIM_ERR_FAILED wrapping below.
		final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
		try {
			final String instID = null != op.getKey("InstanceID") ?
							(String)op.getKey("InstanceID").getValue() :
							null;
			final String ssName = device.getStorageSystemName();
			// A missing InstanceID, or one that differs from the device's system name, is reported
			// as not found.
			if	(null == instID	||
				!instID.equals(ssName)) {
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
						op != null ? op.toString() : null);
			}
			return generateInstance(op, propertyList, device.getRMIObject());
		} catch(final WBEMException we) {
			throw we;
		} catch(final Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(),null,th);
		}
	}
	
	
	// Hitachi defined method!
	public Object invokeMethod(final CIMObjectPath pOp, final String pMethodName, final CIMArgument<?>[] pInArgs, final CIMArgument<?>[] pOutArgs)
			throws WBEMException {
		if	("GetElementNameCapabilities".equalsIgnoreCase(pMethodName)) {
			// -1 marks a missing ElementType, which the check below rejects with 5. isFC starts as
			// true, so when no Goal is given the Fibre Channel answer is used.
			int elType = -1;
			boolean isFC = true;
			String goalClz = null;
            // Arguments are matched by name regardless of case. A later duplicate overwrites an
            // earlier one.
            for(final CIMArgument<?> arg : pInArgs) {
                if (arg.getName().equalsIgnoreCase("ElementType")) {
                    final UnsignedInteger16 val =  (UnsignedInteger16) arg.getValue();
                	elType = val.intValue();
                }
                if (arg.getName().equalsIgnoreCase("Goal")) {
        			final CIMObjectPath obj = (CIMObjectPath)arg.getValue();
        			goalClz = obj.getObjectName();
                    if ("HITACHI_FCPort".equalsIgnoreCase(goalClz)) {
                    	isFC = true;
                    } else if ("HITACHI_iSCSIProtocolEndpoint".equalsIgnoreCase(obj.getObjectName())) {
                        isFC = false;
                    } else {
                		//set a warning message and bail!
                		mLogger.log(Level.SEVERE,"Invalid 'Goal' reference: {0}",arg);
                		// An unknown Goal class returns 5 at once, leaving pOutArgs unset.
                		return ProviderConstants.UINT32_FIVE;
                    }
                }

            }  
			// Only element types 2 and 3 are accepted. Any other value, including the -1 default,
			// returns 5.
			if	(2 != elType
			&&	3 != elType) {
				mLogger.log(Level.SEVERE,"{0} returning 5 because ElementType has an invalid value: {1}",new Object[]{"GetElementNameCapabilities",Integer.valueOf(elType)});
				return ProviderConstants.UINT32_FIVE;
			}
			// Each branch below fills out slots 0 to 2, so pOutArgs must hold at least three
			// entries.
			if	(isFC) {
//				Our ElementName is an 8 object WWPN thats max in length is 16.
//				"The maximum length of port names is 16 character."
//				However, The portName on the SPF is a COLON SEPARATED name< include colon’s
//				(20 characters): 55:55:55:55:55:55:55:55.
				pOutArgs[0] = new CIMArgument("ElementNameMask", CIMDataType.STRING_T, "[0-9 a-z A-Z \\b ! # \\$ % & ' \\( \\) + \\- \\. = @ \\[ \\] \\^ _ ` \\{ \\} ~]*");
				// Type 2 gets feature 2 and a 16-character limit. Type 3 gets features 2 and 4 and
				// a 64-character limit. Both use the same mask.
				if (2 == elType) {
					pOutArgs[1] = new CIMArgument("SupportedFeatures", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]{ProviderConstants.UINT16_TWO});
                    
					pOutArgs[2] = new CIMArgument("MaxElementNameLen", CIMDataType.UINT16_T, new UnsignedInteger16(16));
				} else {	// 3
					pOutArgs[1] = new CIMArgument("SupportedFeatures", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]{ProviderConstants.UINT16_TWO, ProviderConstants.UINT16_FOUR});
					pOutArgs[2] = new CIMArgument("MaxElementNameLen", CIMDataType.UINT16_T, new UnsignedInteger16(64));
				}
			} else {	// iSCSI
				// For iSCSI, the mask, the features and the length limit all vary: 223 characters
				// for type 2 and 32 characters for type 3.
				if (2 == elType) {	// Host
					pOutArgs[0] = new CIMArgument("ElementNameMask", CIMDataType.STRING_T, "[0-9 a-z A-Z : ,]*");
					pOutArgs[1] = new CIMArgument("SupportedFeatures", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]{ProviderConstants.UINT16_TWO});
					pOutArgs[2] = new CIMArgument("MaxElementNameLen", CIMDataType.UINT16_T, new UnsignedInteger16(223));
				} else {	// Port
					pOutArgs[0] = new CIMArgument("ElementNameMask", CIMDataType.STRING_T, "[0-9 a-z A-Z \\b ! # \\$ % & ' \\( \\) + \\- \\. = @ \\[ \\] \\^ _ \\{ \\} ~ :]*");
					pOutArgs[1] = new CIMArgument("SupportedFeatures", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]{ProviderConstants.UINT16_TWO, ProviderConstants.UINT16_FOUR});
					pOutArgs[2] = new CIMArgument("MaxElementNameLen", CIMDataType.UINT16_T, new UnsignedInteger16(32));
				}
			}
			// Returns 0 after all three out arguments have been filled.
			return ProviderConstants.UINT32_ZED;
		} else {
			// Every method name other than GetElementNameCapabilities, compared regardless of
			// case, is rejected as CIM_ERR_METHOD_NOT_FOUND.
			throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND, "HITACHI_MaskingCapabilities doesn't know the method: " + pMethodName);
		}
	}	//end invokeMethod(
}
