/*
 * Publishes one thin-provisioning storage-setting CIM instance per array group of each managed
 * storage system. enumerate selects the devices and, when an expected InstanceID is supplied,
 * parses a chassis and array group from it to narrow the search. It then runs
 * ChassisArrayGroup.getChassisArrayGroup with a CallbackHandler for each device. The handler
 * converts each delivered array group into a path, instance or reference through
 * generateObjectPath and generateInstance, writing into one PassthruIterator shared across
 * devices. getInstance parses an InstanceID back into chassis and array group, finds that group
 * and builds its instance. Errors are wrapped as WBEMExceptions, and in enumerate they are also
 * stored on the caller's iterator before it is closed.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.cim.UnsignedInteger8;
import javax.wbem.WBEMException;

/**
 * Instrumentation class for HITACHI_StorageSettingForThinProvisioning objects.
 *
 */
public class StorageSettingForThinProvisioningInstrumentation extends BaseInstrumentation
{
	/**
	 * Filters the array groups delivered for one device by the array group number parsed in
	 * enumerate, and pushes each kept group to the shared iterator as a path, instance or
	 * reference.
	 */
	private class CallbackHandler<E extends ChassisArrayGroup> extends IteratorCallbackIMPL<E>
	{
		/**
		 * Array group number to keep; -1 disables filtering so every item is emitted.
		 */
		private int mArrayGroup = -1;
		protected CallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo,
				                  CIMObjectPath op, String[] propertyList, int arrayGroup)
		{
			super(iter, isObjectPath, refInfo, op, propertyList);
			mArrayGroup = arrayGroup;
		}

		@Override
		public boolean returnItem(E item)
		{
			// Returns true for unfiltered or non-matching items. Returns false after the matching
			// array group has been emitted, or when the iterator was already closed.
			boolean ret = true;

			// A closed iterator, for example after an earlier failure, means nothing more is built
			// for this item.
			if (mIter.isClosed() == false)  {
				try {
					ChassisArrayGroup cag = item;
					// With mArrayGroup 2, an item in array group 7 keeps ret true and is not
					// emitted, while an item in array group 2 sets ret false and is emitted.
					if (mArrayGroup != -1)   {
						if (cag.getArrayGroup() != mArrayGroup)   {
							ret = true;
						}  else   {
							ret = false;
						}
					}

					if ((-1 == mArrayGroup) || ((mArrayGroup != -1) && (false == ret)))   {
						// When reference info is present, only the object path is added as a
						// reference, regardless of mIsObjectPath.
						if (null != mRefInfo)   {
							mRefInfo.addReference(mIter, StorageSettingForThinProvisioningInstrumentation.this.generateObjectPath(mOP, cag));
						}  else   {
							if (mIsObjectPath)   {
								mIter.add(StorageSettingForThinProvisioningInstrumentation.this.generateObjectPath(mOP, cag));
							}  else   {
								mIter.add(StorageSettingForThinProvisioningInstrumentation.this.generateInstance(mOP, mPropertyList, cag));
							}
						}
					}

				}  catch (Throwable thrown)   {
					// Any failure while building the item is stored on the iterator as
					// CIM_ERR_FAILED, and the iterator is closed, so later calls stop at the
					// closed check.
					WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown);
					mIter.setException(we);
					mIter.close();
				}

			}  else   {
				ret = false;
			}

			return ret;
		}
	}

    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
        try
        {
        	// The device list is narrowed by the InstanceID values found in expectedValues.
        	List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues, "InstanceID");
                int chassis = -1;
                int arrayGroup = -1;
                // Expected values require exactly one matching device. The WBEMException thrown
                // otherwise is handled by the catch below like any other failure.
                if (null != expectedValues) {
                        if (1 != devices.size())  {
                                throw new WBEMException("Found " + devices.size() + " managed devices, expected 1: " + op);
                        }
                        // Without an expected InstanceID, chassis and array group remain -1 and no
                        // narrowing is applied.
                        String expInstID = (String)expectedValues.get("InstanceID");
                        if (expInstID != null)   {
                                Integer[] rets = ProviderLibs.getStoragePoolChassisAndArrayGroup(expInstID);
                                chassis = rets[0];
                                arrayGroup = rets[1];
                        }
                }
                // One wrapper around iter is shared by every device callback, so all devices feed
                // the same caller iterator.
                PassthruIterator<?> deviceIter = new PassthruIterator<>(iter);
                for (RMIObjectMapping device : devices)
                {
                	// Each device gets its own callback carrying the same array group filter.
                	CallbackHandler<ChassisArrayGroup> callback = new CallbackHandler<ChassisArrayGroup>(deviceIter, isObjectPath, refInfo, op, propertyList, arrayGroup);
                	ChassisArrayGroup.getChassisArrayGroup(device.getRMIObject(), callback, isObjectPath, chassis, -1, -1, arrayGroup);
                }
        } catch (WBEMException we) {
                // The caller's iterator records the exception and is closed before rethrowing, so
                // the finally block does not call done() on it.
                if (null != iter)  {
                        iter.setException(we);
                        iter.close();
                }
                throw we;
        } catch (Throwable th) {
        	WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
                if (null != iter)  {
                        iter.setException(we);
                        iter.close();
                }
                throw we;
        }
        finally
        {
	    	// done() is sent only when no error path has closed the iterator.
	    	if (null != iter && !iter.isClosed())
	    		iter.done();
        }
    }

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propList, Object... objects) throws Exception
	{
		// The object path is built first, which applies the argument check and supplies the
		// InstanceID key property reused as keys[0].
		CIMObjectPath retOP = generateObjectPath(op, objects);
		ChassisArrayGroup cag = (ChassisArrayGroup)objects[0];
		/*
		 * Set the NoSinglePointOfFailure flag to true when the RAID Level is > RAID 0
		 * this is to indicate that RAID Level is >= RAID 1 since RAID0 doesn't
		 * have any data/parity redundancy associated with it.
		 */
		String rl = cag.getRaidLevel();
		boolean raid1Plus = true;
		// "UNKNOWN" is compared case-sensitively and "RAID0" ignoring case, so "Raid0" yields
		// false and "RAID6" yields true.
		if ((rl.compareTo("UNKNOWN") == 0) || (rl.equalsIgnoreCase("RAID0")))   {
			raid1Plus = false;
		}
		// The redundancy, stripe-length and parity values are all derived from the same RAID level
		// string, and each Max, Min and Goal triple shares one value.
		int valDataRedundancy = ProviderLibs.getDataRedudancy(rl);
		UnsignedInteger16 cvDataRedundancy = new UnsignedInteger16(valDataRedundancy);
	
		int valPackageRedundancy = ProviderLibs.getPackageRedudancy(rl);
		UnsignedInteger16 cvPackageRedundancy = new UnsignedInteger16(valPackageRedundancy);

		int valExtentStripeLength = ProviderLibs.getExtentStripeLen(rl);
		UnsignedInteger16 cvExtentStripeLength = new UnsignedInteger16(valExtentStripeLength);

		UnsignedInteger16 parityLayout = ProviderLibs.getParityLayout(rl); 

		CIMProperty<?>[] keys = retOP.getKeys();
    	// The InstanceID string is reused below as ElementName, Caption and Description.
    	String keyValue = (String)keys[0].getValue();
		// The thin-provisioning pool type, initial reserve, delta reservation, replication buffer,
		// synchronization and space limit are fixed constants rather than values read from the
		// array group.
		CIMProperty<?>[] props = new CIMProperty<?>[] 
        {
				keys[0],
				new CIMProperty<UnsignedInteger16>("DataOrganization", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
				new CIMProperty<String>("CUImage", CIMDataType.STRING_T, null, false),
				new CIMProperty<String>("SubsystemID", CIMDataType.STRING_T, null, false),
				new CIMProperty<String>("EmulatedDevice", CIMDataType.STRING_T, null, false),
				new CIMProperty<UnsignedInteger16>("ThinProvisionedPoolType", CIMDataType.UINT16_T, ProviderConstants.UINT16_EIGHT, false),
				new CIMProperty<UnsignedInteger64>("ThinProvisionedInitialReserve", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false),
				
				new CIMProperty<Boolean>("NoSinglePointOfFailure", CIMDataType.BOOLEAN_T, raid1Plus, false),
				new CIMProperty<UnsignedInteger16>("DataRedundancyMax", CIMDataType.UINT16_T, cvDataRedundancy, false),
				new CIMProperty<UnsignedInteger16>("DataRedundancyMin", CIMDataType.UINT16_T, cvDataRedundancy, false),
				new CIMProperty<UnsignedInteger16>("DataRedundancyGoal", CIMDataType.UINT16_T, cvDataRedundancy, false),
				
				new CIMProperty<UnsignedInteger16>("PackageRedundancyMax", CIMDataType.UINT16_T, cvPackageRedundancy, false),
				new CIMProperty<UnsignedInteger16>("PackageRedundancyMin", CIMDataType.UINT16_T, cvPackageRedundancy, false),
				new CIMProperty<UnsignedInteger16>("PackageRedundancyGoal", CIMDataType.UINT16_T, cvPackageRedundancy, false),
				
				new CIMProperty<UnsignedInteger8>("DeltaReservationMax", CIMDataType.UINT8_T, ProviderConstants.UINT8_100, false),
				new CIMProperty<UnsignedInteger8>("DeltaReservationMin", CIMDataType.UINT8_T, ProviderConstants.UINT8_100, false),
				new CIMProperty<UnsignedInteger8>("DeltaReservationGoal", CIMDataType.UINT8_T, ProviderConstants.UINT8_100, false),
				
				new CIMProperty<UnsignedInteger16>("ChangeableType", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED,  false),
				new CIMProperty<UnsignedInteger16>("ExtentStripeLength", CIMDataType.UINT16_T, cvExtentStripeLength, false),
				new CIMProperty<UnsignedInteger16>("ExtentStripeLengthMax", CIMDataType.UINT16_T, cvExtentStripeLength, false),
				new CIMProperty<UnsignedInteger16>("ExtentStripeLengthMin", CIMDataType.UINT16_T, cvExtentStripeLength, false),
				
				new CIMProperty<UnsignedInteger64>("UserDataStripeDepth", CIMDataType.UINT64_T, null, false),
				new CIMProperty<UnsignedInteger64>("UserDataStripeDepthMax", CIMDataType.UINT64_T, null, false),
				new CIMProperty<UnsignedInteger64>("UserDataStripeDepthMin", CIMDataType.UINT64_T, null, false),
				
				new CIMProperty<UnsignedInteger16>("UseReplicationBuffer", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false),
				new CIMProperty<UnsignedInteger16>("InitialSynchronization", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false),
				new CIMProperty<UnsignedInteger64>("SpaceLimit", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false),
				
				new CIMProperty<UnsignedInteger16>("ParityLayout", CIMDataType.UINT16_T, parityLayout, false),
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, keyValue, false),
				new CIMProperty<String>("Caption", CIMDataType.STRING_T, keyValue, false),
				new CIMProperty<String>("Description", CIMDataType.STRING_T, keyValue, false),
				new CIMProperty<UnsignedInteger16>("ExtentType", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false)
        };
		
		// All properties are built and then narrowed to the requested property list.
		return new CIMInstance(retOP, props).filterProperties(propList);
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... objects) throws Exception
	{
		// The expected type list and class name go to the argument check before objects[0] is
		// cast.
		ProviderLibs.validateVARArgs(new Class[]{ChassisArrayGroup.class}, objects, "HITACHI_StorageSettingForThinProvisioning");
		ChassisArrayGroup cag = (ChassisArrayGroup)objects[0];
		// Deleting the first eight characters leaves "StorageSettingForThinProvisioning". With
		// storage system SYS1, chassis 1 and array group 4, the key becomes
		// "StorageSettingForThinProvisioning.SYS1.1.4", the form getInstance parses.
		StringBuilder keyValue = new StringBuilder("HITACHI_StorageSettingForThinProvisioning");
		keyValue.delete(0, "HITACHI_".length());
		keyValue.append(".");
		// The system name is resolved from the array group's serial number, so that serial needs
		// an existing mapping.
		keyValue.append(RMIObjectMapping.getRMIObjectMapping(cag.getSerialNumber()).getStorageSystemName());
		keyValue.append(".");
		keyValue.append(cag.getChassis());
		keyValue.append(".");
		keyValue.append(cag.getArrayGroup());
        CIMProperty<?>[] keys = new CIMProperty<?>[] {
                new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, keyValue.toString(), true)
        };
		// Location parts come from the incoming path, with this class name and the single
		// InstanceID key replacing its own.
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_StorageSettingForThinProvisioning", (CIMProperty[])keys, op.getXmlSchemaName());
	}

    @Override
    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException
    {
        // The device lookup sits outside the try, so its exceptions are not rewrapped.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID", ".", 2);
        try  {
        	// A missing or null InstanceID key leads to CIM_ERR_NOT_FOUND below.
        	String instID = op.getKey("InstanceID") != null ? (String)op.getKey("InstanceID").getValue() : null;
	        if (null != instID)   {
	        	// The prefix is "StorageSettingForThinProvisioning." plus this device's system
	        	// name, the same start generateObjectPath writes. A mismatch ends in
	        	// CIM_ERR_NOT_FOUND.
	        	String instIDVal = "HITACHI_StorageSettingForThinProvisioning".substring("HITACHI_".length()) + "." + device.getStorageSystemName();
	        	if (instID.startsWith(instIDVal))
	        	{
	        		// The same parser as enumerate splits the chassis and array group out of the
	        		// InstanceID.
	        		Integer[] rets = ProviderLibs.getStoragePoolChassisAndArrayGroup(instID);
	        		int chassis = rets[0];
	        		int arrayGroup = rets[1];
	        		ChassisArrayGroup cag = ChassisArrayGroup.find(device.getRMIObject(), null, chassis, arrayGroup, false);
	        		return generateInstance(op, propertyList, cag);
	        	}
	        }
        } catch (WBEMException we) {
                // WBEMExceptions are rethrown as they are, while other failures become
                // CIM_ERR_FAILED.
                throw we;
        } catch (Throwable th) {
        	throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }
}
