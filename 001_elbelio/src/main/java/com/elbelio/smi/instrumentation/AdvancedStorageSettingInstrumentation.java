/*
 * Produces HITACHI_AdvancedStorageSetting CIM instances, object paths or references for LDEVs that
 * are AOU volumes in a tier-enabled thin pool of the managed storage systems. enumerate either
 * resolves a single volume from an expected InstanceID or walks every device number of every
 * managed device. Each candidate passes through processAOUVol, which filters it and emits the
 * requested form into the iterator. generateObjectPath builds the InstanceID key as the storage
 * system name, a dot and the DN string, and generateInstance and getInstance build on that key.
 * Every public path rethrows WBEMException unchanged and wraps any other Throwable as
 * CIM_ERR_FAILED.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ClosableAddableIteratorCB;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.LDevNickname;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ThinPool;
import com.ws.wbem.CloseableAddableIterator;

import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * The AdvancedStorageSetting represent LDEV Setting info
 *
 */
public class AdvancedStorageSettingInstrumentation extends BaseInstrumentation {

    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues,
            ReferenceInfo refInfo) throws WBEMException {
        try {
            /**
             * The question is, do we support references to a storage system ID even if it isn't in our list of managed
             * systems??? We must have the serial number in the object path somewhere so that means we must have the
             * ID::SN in the given system list passed into us
             */
            ClosableAddableIteratorCB<DeviceNumber> callback;
            String instID;
            DeviceNumber dn;
            // Managed devices are selected using the InstanceID in the object path and the
            // expected values.
            List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues, new String[]{"InstanceID"});
            // With expected values, only a single matching device is processed, and only the
            // volume named by its InstanceID; if zero or several devices match, nothing is added.
            if (null != expectedValues) {
                if (1 == devices.size()) {
                    RMIObjectMapping device = devices.get(0);
                    instID = (String) expectedValues.get("InstanceID");
                    dn = getDNFromInstanceID(instID, device);
                    processAOUVol(op, device, dn, refInfo, isObjectPath, propertyList, iter);
                }
            } else {
                for (RMIObjectMapping device : devices) {
                    callback = new ClosableAddableIteratorCB<>();
                    // Collects this device's numbers through the callback, then sends each one
                    // through the same AOU filter as the single-volume case.
                    DeviceNumber.getDNs(device.getRMIObject(), callback, (short) -1);
                    CloseableAddableIterator<DeviceNumber> dns = callback.getWrappedCloseableAddableIter();
                    while (dns.hasNext()) {
                        processAOUVol(op, device, dns.next(), refInfo, isObjectPath, propertyList, iter);
                    }
                }

            }
        } catch (WBEMException we) {
            // On failure the iterator is given the exception and closed before rethrowing, so
            // consumers see the error rather than a normal end.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } finally {
            // done is called only when an error path has not already closed the iterator.
            if (null != iter && !iter.isClosed()) {
                iter.done();
            }
        }
    }

    @Override
    public CIMInstance generateInstance(CIMObjectPath op, String[] propList, Object... o) throws Exception {
        // Builds the path first, so its validation of the var args runs before anything else and
        // keys[0] below is its InstanceID key.
        CIMObjectPath retOP = generateObjectPath(op, o);
        // Expects o[0] to be the device and o[1] the DeviceNumber; returns null when op or the
        // device is null.
        RMIObjectMapping device = (RMIObjectMapping) o[0];
        DeviceNumber dn = (DeviceNumber) o[1];
        try {
            CIMInstance instRet = null;
            if (null != op && null != device) {

                //We need the nickname, which may NOT exist. If it does, use that, else show the storage system name and LDEV ID
                String nickName;
                // Without a nickname, a system name S and an LDEV ID string L give the ElementName
                // S.L.
                LDevNickname nickNameObj = LDevNickname.find(dn);
                if (null != nickNameObj) {
                    nickName = nickNameObj.getNickname();
                } else {
                    StringBuilder t = new StringBuilder(device.getStorageSystemName());
                    t = t.append(".");
                    t = t.append(dn.getLDEVIDString());
                    nickName = t.toString();
                }
                // Description and Caption share one value: the system name, a dot, then
                // dn.getDn().
                String capDesc = device.getStorageSystemName() + "." + dn.getDn();
                CIMProperty<?> keys[] = retOP.getKeys();
                // Apart from the key, Description, Caption, ElementName and StorageTieringFrozen,
                // every property is a fixed constant.
                CIMProperty<?>[] props = new CIMProperty<?>[]{
                    keys[0],
                    new CIMProperty<>("InitialStorageTieringSelection", CIMDataType.UINT16_T, ProviderConstants.UINT16_THREE, false),
                    new CIMProperty<>("InitialStorageTierMethodology", CIMDataType.UINT16_T, ProviderConstants.UINT16_FOUR, false),
                    new CIMProperty<>("RelativePerformanceOrderLimit", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
                    new CIMProperty<>("StorageTieringFrozen", CIMDataType.BOOLEAN_T, dn.isTierRelocationFrozen(), false),
                    new CIMProperty<>("InitialRelativePerformanceOrderSet", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]{ProviderConstants.UINT16_ZED, ProviderConstants.UINT16_ONE, ProviderConstants.UINT16_TWO}, false),
                    new CIMProperty<>("Description", CIMDataType.STRING_T, capDesc, false),
                    new CIMProperty<>("Caption", CIMDataType.STRING_T, capDesc, false),
                    new CIMProperty<>("ElementName", CIMDataType.STRING_T, nickName, false),
                    new CIMProperty<>("ChangeableType", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false),
                    new CIMProperty<>("NoSinglePointOfFailure", CIMDataType.BOOLEAN_T, false, false),
                    new CIMProperty<>("DataRedundancyMax", CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE, false),
                    new CIMProperty<>("DataRedundancyMin", CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE, false),
                    new CIMProperty<>("DataRedundancyGoal", CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE, false),
                    new CIMProperty<>("PackageRedundancyMax", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false),
                    new CIMProperty<>("PackageRedundancyMin", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false),
                    new CIMProperty<>("PackageRedundancyGoal", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false)
                };
                // Properties not named in propList are removed from the result.
                instRet = new CIMInstance(retOP, props).filterProperties(propList);
            }
            return instRet;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
    }

    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
        //We need the LDKC:CU:LDEV and the serial number (from the RMIObjectMapping)
        ProviderLibs.validateVARArgs(new Class[]{RMIObjectMapping.class, DeviceNumber.class}, o, "HITACHI_AdvancedStorageSetting");
        CIMObjectPath ret = null;
        RMIObjectMapping device = (RMIObjectMapping) o[0];
        DeviceNumber dn = (DeviceNumber) o[1];
        try {
            if (null != op) {
                StringBuilder systemName = new StringBuilder();
                // Errors from the device or DN while the name is built are wrapped as
                // CIM_ERR_FAILED.
                try {
                    systemName = systemName.append(device.getStorageSystemName());
                    systemName = systemName.append(".");
                    systemName = systemName.append(dn.getDNAsString());
                } catch (Throwable th) {
                    throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
                }
                CIMProperty<?>[] keys = new CIMProperty<?>[]{
                    new CIMProperty<>("InstanceID", CIMDataType.STRING_T, systemName.toString(), true)
                };
                // Scheme, host, port, namespace and schema name come from the incoming path; only
                // the class name and the single InstanceID key are set here.
                ret = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_AdvancedStorageSetting", keys, op.getXmlSchemaName());
            }
            return ret;
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
    }

    private DeviceNumber getDNFromInstanceID(String instID, RMIObjectMapping device) throws WBEMException {
        // The string that ProviderLibs.getEndString derives from the InstanceID is used as the DN
        // key looked up in that device's RMI cache; callers check for a null result.
        String devID = ProviderLibs.getEndString(instID);
        mLogger.log(Level.FINE, "Looking up DN {0} on device {1} parsed from {2}",
                new Object[]{devID, device.getSerialNumber(), instID});
        return DeviceNumber.find(devID, device.getRMIObject());
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
        try {
            // A missing InstanceID is reported as CIM_ERR_NOT_FOUND.
            String instID = (String) op.getKeyValue("InstanceID");
            if (null == instID) {
                throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
            } else {
                RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
                // The InstanceID must begin with the device's storage system name; a mismatch or
                // an unknown DN falls through to CIM_ERR_NOT_FOUND below.
                if (instID.startsWith(device.getStorageSystemName())) {
                    DeviceNumber dn = getDNFromInstanceID(instID, device);
                    if (null != dn) {
                        // Unlike enumerate, this path applies no AOU or thin pool check.
                        return generateInstance(op, propertyList, device, dn);
                    }
                }
            }
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }

    private void processAOUVol(CIMObjectPath op, RMIObjectMapping device, DeviceNumber dn, ReferenceInfo refInfo, boolean isObjectPath, String[] propertyList, CustomCloseableIterator<?> iter) throws Exception {
        // A volume is emitted only if it is an AOU volume whose thin pool is found, has pool kind
        // 2 and has the tier allocation function on; any other volume is skipped without logging.
        if (null != dn && dn.isAOUVol()) {
            ThinPool tp = ThinPool.find(device.getRMIObject(), dn.getThinPoolID(), ThinPool.ThinPoolType.AOU);
            if ((null != tp)
                    && (2 == tp.getByPoolKind() && tp.isTierAllocationFunctionON())) {
                // A reference request takes precedence over isObjectPath, and its object path is
                // handed to refInfo rather than added to the iterator directly.
                if (null != refInfo) {
                    CIMObjectPath retOP = generateObjectPath(op, device, dn);
                    refInfo.addReference(iter, retOP);
                } else if (isObjectPath) {
                    iter.add(generateObjectPath(op, device, dn));
                } else {
                    iter.add(generateInstance(op, propertyList, device, dn));
                }
            }
        }
    }
}
