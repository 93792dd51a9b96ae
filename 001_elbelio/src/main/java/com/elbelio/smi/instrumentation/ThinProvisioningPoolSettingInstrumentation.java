/*
 * Publishes one setting instance per thin provisioning pool, keyed by an InstanceID built from the
 * device's storage system name and the pool number. enumerate chooses the devices and an optional
 * pool filter, then hands each pool to the inner CallbackHandler, which turns it into a path, an
 * instance or a recorded reference. generateInstance builds on generateObjectPath, so both carry
 * the same key, and getInstance reverses that key by parsing the pool number from InstanceID and
 * looking up the AOU pool. Apart from the key, every instance carries the same fixed property
 * values.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ThinPool;

import java.math.BigInteger;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class ThinProvisioningPoolSettingInstrumentation extends BaseInstrumentation {
    /**
     * Receives pools one at a time from ThinPool.getThinPools and writes them into the shared
     * iterator, using the iterator, reference info, path and property list it was constructed
     * with.
     */
    private class CallbackHandler<E extends ThinPool> extends IteratorCallbackIMPL<E> {

        protected CallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op, String[] propertyList) {
            super(iter, isObjectPath, refInfo, op, propertyList);
        }

        /**
         * Returns false once the iterator is closed, telling the caller that no more items are
         * wanted. A generation failure stores the exception, closes the iterator and still returns
         * true; the next pool then finds the iterator closed and gets false.
         */
        @Override
        public boolean returnItem(E item) {
            boolean ret = true;
            if (!mIter.isClosed()) {
                try {

                    ThinPool tp = item;

                    // When reference info is present, only the setting path is registered as a
                    // reference and isObjectPath has no effect.
                    if (null != mRefInfo) {
                        mRefInfo.addReference(mIter, ThinProvisioningPoolSettingInstrumentation.this.generateObjectPath(mOP, tp));
                    } else {
                        if (mIsObjectPath) {
                            mIter.add(ThinProvisioningPoolSettingInstrumentation.this.generateObjectPath(mOP, tp));
                        } else {
                            mIter.add(ThinProvisioningPoolSettingInstrumentation.this.generateInstance(mOP, mPropertyList, tp));
                        }
                    }
                } catch (Throwable thrown) {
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
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
        // Devices are chosen from the InstanceID of the path and of expectedValues, using the
        // given separators and positions. The call sits outside the try, so a failure here reaches
        // the caller without the iterator being closed.
        List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", ".", 2, expectedValues, "InstanceID", ".", 1);
        try {
            // -1 asks for every pool of each device; an expected InstanceID whose last segment is,
            // say, 12 narrows the call to pool 12. A non-numeric last segment throws and becomes
            // CIM_ERR_FAILED.
            short poolID = -1;
            if (expectedValues != null) {
                String expVal = (String) expectedValues.get("InstanceID");
                if (expVal != null) {
                    String pool = ProviderLibs.getEndString(expVal, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                    poolID = Short.parseShort(pool);
                }
            }
            // One pass-through wrapper is shared by every device's callback, so results from all
            // devices land in the same caller iterator.
            PassthruIterator<?> deviceIter = new PassthruIterator<>(iter);
            for (RMIObjectMapping device : devices) {
                CallbackHandler<ThinPool> callback = new CallbackHandler<ThinPool>(deviceIter, isObjectPath, refInfo, op, propertyList);
                ThinPool.getThinPools(device.getRMIObject(), callback, poolID, true);
            }
        } catch (WBEMException we) {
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
            // Runs both after success and after a catch block rethrows, so done is considered on
            // every path out of the method.
            if (null != iter && !iter.isClosed()) { // The Iterator may have already been shutdown.
                iter.done();
            }
        }
    }

    @Override
    public CIMInstance generateInstance(CIMObjectPath op, String[] propList, Object... o) throws Exception {
        // The path is built first, so keys[0] is the InstanceID key and the instance always
        // matches generateObjectPath.
        CIMObjectPath retOP = generateObjectPath(op, o);
        CIMProperty<?>[] keys = retOP.getKeys();
        // Apart from the key, all values are constants, so every pool reports identical settings;
        // the null entries leave those properties present but without a value.
        CIMProperty<?>[] props = {
            keys[0],
            new CIMProperty<Object>("DataOrganization", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
            new CIMProperty<Object>("CUImage", CIMDataType.STRING_T, null, false),
            new CIMProperty<Object>("SubsystemID", CIMDataType.STRING_T, null, false),
            new CIMProperty<Object>("EmulatedDevice", CIMDataType.STRING_T, null, false),
            new CIMProperty<Object>("ThinProvisionedPoolType", CIMDataType.UINT16_T, ProviderConstants.UINT16_EIGHT, false),//TODO: Determine type of ThinPool
            new CIMProperty<Object>("ThinProvisionedInitialReserve", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false),
            new CIMProperty<Boolean>("NoSinglePointOfFailure", CIMDataType.BOOLEAN_T, false, false), //TODO: Determine what this prop represents
            new CIMProperty<Object>("DataRedundancyMax", CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE, false), //TODO: Determine what this prop represents
            new CIMProperty<Object>("DataRedundancyMin", CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE, false), //TODO: Determine what this prop represents
            new CIMProperty<Object>("DataRedundancyGoal", CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE, false), //TODO: Determine what this prop represents
            new CIMProperty<Object>("PackageRedundancyMax", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false), //TODO: Determine what this prop represents
            new CIMProperty<Object>("PackageRedundancyMin", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false), //TODO: Determine what this prop represents
            new CIMProperty<Object>("PackageRedundancyGoal", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false), //TODO: Determine what this prop represents
            new CIMProperty<Object>("DeltaReservationMax", CIMDataType.UINT8_T, ProviderConstants.UINT8_100, false), //TODO: Determine what this prop represents
            new CIMProperty<Object>("DeltaReservationMin", CIMDataType.UINT8_T, ProviderConstants.UINT8_100, false), //TODO: Determine what this prop represents
            new CIMProperty<Object>("DeltaReservationGoal", CIMDataType.UINT8_T, ProviderConstants.UINT8_100, false), //TODO: Determine what this prop represents
            new CIMProperty<Object>("ChangeableType", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false), //TODO: Determine what this prop represents
            new CIMProperty<Object>("ExtentStripeLength", CIMDataType.UINT16_T, null, false),
            new CIMProperty<Object>("ExtentStripeLengthMax", CIMDataType.UINT16_T, null, false),
            new CIMProperty<Object>("ExtentStripeLengthMin", CIMDataType.UINT16_T, null, false),
            new CIMProperty<Object>("ParityLayout", CIMDataType.UINT16_T, null, false),
            new CIMProperty<String>("ElementName", CIMDataType.STRING_T, "UNKNOWN", false),
            new CIMProperty<String>("Caption", CIMDataType.STRING_T, "UNKNOWN", false),
            new CIMProperty<String>("Description", CIMDataType.STRING_T, "UNKNOWN", false),
            new CIMProperty<Object>("ExtentType", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false)
        };
        return new CIMInstance(retOP, (CIMProperty<?>[]) props).filterProperties(propList);
    }

    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
        // Checks the varargs against a single ThinPool type; the class name goes along for the
        // error text.
        ProviderLibs.validateVARArgs(new Class[]{ThinPool.class}, o, "HITACHI_ThinProvisioningPoolSetting");
        ThinPool tp = (ThinPool) o[0];
        // The device mapping is found by the pool's serial number, and its storage system name
        // plus the pool number, as a BigInteger, form InstanceID, the only key.
        RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(tp.getSerialNumber());
        String keyValue = ProviderLibs.createInstanceID("HITACHI_ThinProvisioningPoolSetting", device.getStorageSystemName(), null, BigInteger.valueOf(tp.getPoolID()), null);
        CIMProperty<?>[] keys = {
            new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, keyValue, true)
        };
        // Scheme, host, port, namespace and schema come from the request path; only the class name
        // and the keys are replaced.
        return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_ThinProvisioningPoolSetting", keys, op.getXmlSchemaName());
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
        // The device is taken from InstanceID with the same '.' separator and position 2 that
        // enumerate uses for the request path.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID", ".", 2);
        try {
            String instID = (null != op.getKey("InstanceID"))
                    ? (String) op.getKey("InstanceID").getValue() : null;
            String strPoolID = ProviderLibs.getEndString(instID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
            // A pool number that is not numeric or is outside the short range throws
            // NumberFormatException, which ends as CIM_ERR_FAILED rather than CIM_ERR_NOT_FOUND.
            short poolID = Short.valueOf(strPoolID);
            // Only AOU-type pools are looked up, the same type the association class uses when
            // resolving an extent's pool.
            ThinPool data = ThinPool.find(device.getRMIObject(), poolID, ThinPool.ThinPoolType.AOU);
            if (data != null) {
                return generateInstance(op, propertyList, data);
            }
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        // Reached only when find returns null, so an unknown pool number gives CIM_ERR_NOT_FOUND,
        // with the requested path as the message.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }
}
