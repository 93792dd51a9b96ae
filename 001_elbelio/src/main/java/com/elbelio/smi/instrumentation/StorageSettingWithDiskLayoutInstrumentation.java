/*
 * Serves the CIM storage setting derived from the RAID level of each chassis array group on the
 * managed devices. enumerate finds the devices, may narrow chassis and array group from an
 * expected InstanceID, then passes each device to ChassisArrayGroup.getChassisArrayGroup with a
 * CallbackHandler. That handler turns each reported group into a reference, an object path or a
 * full instance on one shared iterator. generateInstance builds on generateObjectPath, so the
 * InstanceID key is made the same way for all three outputs. getInstance turns an InstanceID back
 * into chassis and array group numbers and looks that group up directly.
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
import javax.wbem.WBEMException;

public class StorageSettingWithDiskLayoutInstrumentation extends BaseInstrumentation {
    /***************************************************************************************************
     * INNER CLASS HANDLERS
     **************************************************************************************************/
    /***************************************************************************************************
     * callback class
     **************************************************************************************************/
    private class CallbackHandler<E extends ChassisArrayGroup> extends IteratorCallbackIMPL<E> {
        /**
         * All five arguments go to the base callback; returnItem later reads them as mIter,
         * mIsObjectPath, mRefInfo, mOP and mPropertyList.
         */
        protected CallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op, String[] propertyList) {
            super(iter, isObjectPath, refInfo, op, propertyList);
        }

        /**
         * Returns false only when the iterator is already closed, which tells the caller that
         * output is no longer accepted. A failure while building output is stored on the iterator
         * and closes it, but that call still returns true.
         */
        @Override
        public boolean returnItem(E item) {
            boolean ret = true;
            if (!mIter.isClosed()) {
                try {
                    ChassisArrayGroup cag = (ChassisArrayGroup) item;
                    // A reference collector takes priority over isObjectPath; a full,
                    // property-filtered instance is built only when neither applies.
                    if (null != mRefInfo) {
                        mRefInfo.addReference(mIter, generateObjectPath(mOP, cag));
                    } else if (mIsObjectPath) {
                        mIter.add(generateObjectPath(mOP, cag));
                    } else {
                        mIter.add(generateInstance(mOP, mPropertyList, cag));
                    }
                } catch (Throwable thrown) {
                    // Any Throwable, including runtime errors, becomes CIM_ERR_FAILED and keeps
                    // the original as its cause.
                    WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown);
                    mIter.setException(we);
                    mIter.close();
                }
            } else {
                ret = false;
            }
            return ret;
        }
    }

    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
            String filterQueryLanguage, String filterQuery, boolean continueOnError,
            boolean isObjectPath, Hashtable<String, Object> expectedValues,
            ReferenceInfo refInfo) throws WBEMException {
        try {
            // The device list comes from the request path and expected values; each returned
            // device is visited in the loop below.
            List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues, new String[] {"InstanceID", "SystemName"});
            // Both stay -1 unless an expected InstanceID supplies them. The same -1 is always
            // passed for the two middle arguments of getChassisArrayGroup.
            int chassis = -1;
            int ag = -1;

            if (null != expectedValues) {
                // A targeted request must resolve to exactly one device; zero or several devices
                // go to the WBEMException handler, which closes the iterator.
                if (1 != devices.size()) {
                    throw new WBEMException("Found " + devices.size() + " managed devices, expected 1: " + op);
                }
                String expVal;
                expVal = (String) expectedValues.get("InstanceID");
                if (null != expVal ) {
                    // ints[0] and ints[1] are read as chassis and array group, the same order in
                    // which generateObjectPath passes them to createInstanceID.
                    Integer[] ints = ProviderLibs.getInstanceIDInts(expVal);
                    chassis = ints[0];
                    ag = ints[1];
                }
            }
            // One PassthruIterator wraps iter and is shared by every device's callback, so the
            // groups from all devices go into one result stream.
            PassthruIterator<?> deviceIter = new PassthruIterator<>(iter);
            for (RMIObjectMapping device : devices) {
                CallbackHandler<ChassisArrayGroup> callback = new CallbackHandler<>(deviceIter, isObjectPath, refInfo, op, propertyList);
                ChassisArrayGroup.getChassisArrayGroup(device.getRMIObject(), callback, isObjectPath, chassis, -1, -1, ag);
            }
        } catch (WBEMException we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            // The exception is stored on the iterator and also rethrown, so both the iterator's
            // consumer and the direct caller see it.
            throw we;
        } catch (Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } finally {
            // Both failure paths close the iterator, so done() is reached only on normal
            // completion; a null iter is tolerated throughout.
            if (null != iter && !iter.isClosed()) {
                iter.done();
            }
        }
    }

    /**
     * The cast of o[0] is safe only because generateObjectPath, called first, checks the varargs
     * against ChassisArrayGroup. Max, min and goal each get the same value, so the setting is
     * fixed rather than a range.
     */
    @Override
    public CIMInstance generateInstance(CIMObjectPath op, String[] propList, Object... o) throws Exception {
        CIMObjectPath retOP = generateObjectPath(op, o);
        ChassisArrayGroup cag = (ChassisArrayGroup) o[0];
        CIMProperty<?>[] keys = retOP.getKeys();

        boolean raid1Plus = true;
        // "UNKNOWN" is matched exactly and is case-sensitive, while "RAID0" is not case-sensitive.
        // So "raid0" gives false, but "unknown" in lower case gives true.
        if (cag.getRaidLevel().compareTo("UNKNOWN") == 0) {
            /* if RAID level can't be determined, then we will call it RAID0. */
            raid1Plus = false;
        } else if (cag.getRaidLevel().equalsIgnoreCase("RAID0")) {
            raid1Plus = false;
        }

        //Data redundancy
        String rl = cag.getRaidLevel();
        // The redundancy, stripe length and parity values are all looked up from the same RAID
        // level string.
        int valDataRedundancy = ProviderLibs.getDataRedudancy(rl);
        UnsignedInteger16 cvDataRedundancy = new UnsignedInteger16(valDataRedundancy);

        //Package redundancy
        int valPackageRedundancy = ProviderLibs.getPackageRedudancy(rl);
        UnsignedInteger16 cvPackageRedundancy = new UnsignedInteger16(valPackageRedundancy);

        //extent stripe
        int valExtentStripeLength = ProviderLibs.getExtentStripeLen(rl);
        UnsignedInteger16 cvExtentStripeLength = new UnsignedInteger16(valExtentStripeLength);

        //ParityLayout
        UnsignedInteger16 value  = ProviderLibs.getParityLayout(rl);

        // keys[0] is the only key, InstanceID, that generateObjectPath builds. ElementName,
        // Caption and Description all carry the raw RAID level string.
        CIMProperty<?>[] props = new CIMProperty[]{
                keys[0],                        /* InstanceID */
                new CIMProperty("NoSinglePointOfFailure", CIMDataType.BOOLEAN_T,Boolean.valueOf(raid1Plus),false),
                new CIMProperty("DataRedundancyMax", CIMDataType.UINT16_T,cvDataRedundancy,false),
                new CIMProperty("DataRedundancyMin", CIMDataType.UINT16_T,cvDataRedundancy,false),
                new CIMProperty("DataRedundancyGoal", CIMDataType.UINT16_T,cvDataRedundancy,false),
                new CIMProperty("PackageRedundancyMax", CIMDataType.UINT16_T,cvPackageRedundancy,false),
                new CIMProperty("PackageRedundancyMin", CIMDataType.UINT16_T,cvPackageRedundancy,false),
                new CIMProperty("PackageRedundancyGoal", CIMDataType.UINT16_T,cvPackageRedundancy,false),
                new CIMProperty("DeltaReservationMax", CIMDataType.UINT8_T,ProviderConstants.UINT8_100,false),
                new CIMProperty("DeltaReservationMin", CIMDataType.UINT8_T,ProviderConstants.UINT8_100,false),
                new CIMProperty("DeltaReservationGoal", CIMDataType.UINT8_T,ProviderConstants.UINT8_100,false),
                new CIMProperty("ChangeableType", CIMDataType.UINT16_T,new UnsignedInteger16(0),false),
                new CIMProperty("ExtentStripeLength", CIMDataType.UINT16_T,cvExtentStripeLength,false),
                new CIMProperty("ExtentStripeLengthMax", CIMDataType.UINT16_T,cvExtentStripeLength,false),
                new CIMProperty("ExtentStripeLengthMin", CIMDataType.UINT16_T,cvExtentStripeLength,false),
                new CIMProperty("ParityLayout", CIMDataType.UINT16_T,value,false),
                new CIMProperty("ElementName", CIMDataType.STRING_T,cag.getRaidLevel(),false),
                new CIMProperty("Caption", CIMDataType.STRING_T,cag.getRaidLevel(),false),
                new CIMProperty("Description", CIMDataType.STRING_T,cag.getRaidLevel(),false),
                new CIMProperty("DataOrganization", CIMDataType.UINT16_T,ProviderConstants.UINT16_TWO,false),
                new CIMProperty("ExtentType", CIMDataType.UINT16_T,ProviderConstants.UINT16_TWO,false),
        };

        // Drops any property not named in propList before returning.
        return new CIMInstance(retOP, props).filterProperties(propList);
    }

    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
        // Throws unless o holds a ChassisArrayGroup first; both generateInstance and the callback
        // rely on this check.
        ProviderLibs.validateVARArgs(new Class<?>[]{ChassisArrayGroup.class}, o, "HITACHI_StorageSettingWithDiskLayout");
        ChassisArrayGroup cag = (ChassisArrayGroup) o[0];
        // The device is found by the group's serial number, so the key holds that device's storage
        // system name followed by chassis and array group.
        RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(cag.getSerialNumber());
        String keyValue = ProviderLibs.createInstanceID("HITACHI_StorageSettingWithDiskLayout", device.getStorageSystemName(), cag.getChassis(), cag.getArrayGroup(), null);
        CIMProperty<?>[] keys = {new CIMProperty("InstanceID", CIMDataType.STRING_T, keyValue, true)};
        // Scheme, host, port, namespace and schema are copied from the incoming path but the class
        // name is fixed, so a path of any class can be passed in.
        return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
                "HITACHI_StorageSettingWithDiskLayout", keys, op.getXmlSchemaName());
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
        // This lookup runs outside the try, so its exceptions are not wrapped below.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID", ".", 2);
        try {
            String instID = null != op.getKey("InstanceID") ? (String) op.getKey("InstanceID").getValue() : null;
            if (null != instID) {
                Integer[] intKeys = ProviderLibs.getInstanceIDInts(instID);
                // A missing InstanceID key or a null result from find falls through to
                // CIM_ERR_NOT_FOUND.
                ChassisArrayGroup data = ChassisArrayGroup.find(device.getRMIObject(), null, (int) intKeys[0], (int) intKeys[1], false);
                if (null != data) {
                    return generateInstance(op, propertyList, data);
                }
            }
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }

        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }
}
