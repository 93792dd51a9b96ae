/*
 * Serves the TierDomain class, with one instance per thin pool whose tier allocation is on. Its
 * Name key is built from the storage system name, the separator and the pool ID. getInstance
 * reverses this by parsing the trailing pool ID, finding the ThinPool on the device and handing it
 * to generateInstance, which calls generateObjectPath for the keys. enumerate lists qualifying
 * pools per managed device and emits paths, instances or references. invokeMethod answers the one
 * supported extrinsic method with a fixed return code.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ThinPool;

import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;

public class TierDomainInstrumentation extends BaseInstrumentation {

    @Override
    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
            throws WBEMException {
        // Resolved outside the try, so a failure while locating the device reaches the caller as
        // thrown rather than being wrapped.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
                op, "Name");
        try {
            String name = op.getKey("Name") != null ? (String) op.getKey("Name")
                    .getValue()
                    : null;
            if (null != name) {
                // Only the last segment of the Name matters for the lookup; for a Name ending in
                // the separator and 12, poolID is 12.
                String sPoolID = ProviderLibs.getEndString(name,ProviderConstants.ID_SEPERATOR_AS_CHAR);
                try {
                    // A non-numeric or out-of-range suffix, such as 40000 (above Short.MAX_VALUE),
                    // is swallowed, and the method ends with CIM_ERR_NOT_FOUND.
                    short poolID = Short.parseShort(sPoolID);
                    ThinPool thinPool = ThinPool
                            .find(device.getRMIObject(), poolID, true);
                    if (null != thinPool) {
                        return generateInstance(op, propertyList, thinPool);
                    }
                } catch (NumberFormatException nfe) {
                    // do nothing, let code fall out of try block
                }
            }
        } catch (WBEMException we) {
            // CIM_ERR_NOT_FOUND and CIM_ERR_FAILED pass through unchanged; any other WBEMException
            // code is rewrapped as CIM_ERR_FAILED.
            if (WBEMException.CIM_ERR_NOT_FOUND == we.getID()
                    || WBEMException.CIM_ERR_FAILED == we.getID()) {
                throw we;
            }
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, we.toString(),
                    null, we);
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
                    null, th);
        }

        // if we've reached this point then error has occurred
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
                op.toString());
    }

    @Override
    public CIMInstance generateInstance(CIMObjectPath op, String[] propList,
            Object... o) throws Exception {
        // The object path is built first and its keys are reused, so the instance and its path
        // agree on CreationClassName and Name.
        CIMObjectPath retOP = generateObjectPath(op, o);
        ThinPool thinPool = (ThinPool) o[0];
        RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(
                thinPool.getSerialNumber());
        // Built the same way as the Name key in generateObjectPath, and reused as Caption,
        // Description and ElementName.
        String caption = device.getStorageSystemName() +
                ProviderConstants.ID_SEPERATOR_AS_CHAR + thinPool.getPoolID();

        String[] otherIDInfo = {
                "TIER"
        };
        String[] idDesc = {
            "SNIA:DetailedType"
        };
        try {

            // keys[0] and keys[1] rely on generateObjectPath creating the keys in the order
            // CreationClassName, then Name.
            CIMProperty<?> keys[] = retOP.getKeys();
            // Apart from the keys and the caption text, every property is a fixed value. The same
            // data-movement, enabled-state and status settings are reported for every tier domain.
            CIMProperty<?>[] props = {
                    keys[0],
                    keys[1],
                    new CIMProperty<UnsignedInteger16>(
                            "DataMovement", CIMDataType.UINT16_T,
                            ProviderConstants.UINT16_TWO, false),
                    new CIMProperty<UnsignedInteger16>(
                            "DataMovementState", CIMDataType.UINT16_T,
                            ProviderConstants.UINT16_ZED, false),
                    new CIMProperty<String>(
                            "NameFormat", CIMDataType.STRING_T,
                            "Other", false),
                    new CIMProperty<String[]>(
                            "OtherIdentifyingInfo", CIMDataType.STRING_ARRAY_T,
                            otherIDInfo, false),
                    new CIMProperty<String[]>(
                            "IdentifyingDescriptions",
                            CIMDataType.STRING_ARRAY_T, idDesc, false),
                    new CIMProperty<UnsignedInteger16>(
                            "EnabledState", CIMDataType.UINT16_T,
                            ProviderConstants.UINT16_FIVE, false),
                    new CIMProperty<UnsignedInteger16>(
                            "RequestedState", CIMDataType.UINT16_T,
                            ProviderConstants.UINT16_TWELVE, false),
                    new CIMProperty<UnsignedInteger16>(
                            "EnabledDefault", CIMDataType.UINT16_T,
                            ProviderConstants.UINT16_TWO, false),
                    new CIMProperty<UnsignedInteger16[]>(
                            "OperationalStatus", CIMDataType.UINT16_ARRAY_T,
                            new UnsignedInteger16[] {
                                ProviderConstants.UINT16_TWO
                            }, false),
                    new CIMProperty<String[]>(
                            "StatusDescriptions", CIMDataType.STRING_ARRAY_T,
                            new String[] {
                                ProviderConstants
                                        .getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)
                            }, false),
                    new CIMProperty<String>(
                            "Caption", CIMDataType.STRING_T, caption, false),
                    new CIMProperty<String>(
                            "Description", CIMDataType.STRING_T, caption, false),
                    new CIMProperty<String>(
                            "ElementName", CIMDataType.STRING_T, caption, false) };
            // filterProperties trims the built instance down to the requested property list.
            return new CIMInstance(retOP, props).filterProperties(propList);
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
                    null, th);
        }
    }

    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o)
            throws Exception {
        // Throws unless the varargs match the single ThinPool signature, which is what allows o[0]
        // to be cast below.
        ProviderLibs.validateVARArgs(new Class<?>[] {
            ThinPool.class
        }, o,
                "HITACHI_TierDomain");
        ThinPool thinPool = (ThinPool) o[0];
        RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(
                thinPool.getSerialNumber());
        // Joins the storage system name of the device that the pool's serial number maps to, the
        // separator and the pool ID. Pool 12 on a system named S gives S, the separator, then 12.
        String name = device.getStorageSystemName() +
                ProviderConstants.ID_SEPERATOR_AS_CHAR + thinPool.getPoolID();

        try {
            CIMProperty<?>[] keys = {
                    new CIMProperty<String>("CreationClassName",
                            CIMDataType.STRING_T,
                            "HITACHI_TierDomain",
                            true),
                    new CIMProperty<String>("Name",
                            CIMDataType.STRING_T, name, true)
            };
            // Scheme, host, port, namespace and XML schema name are copied from the request path,
            // so the generated path stays in the caller's namespace.
            return new CIMObjectPath(op.getScheme(), op.getHost(),
                    op.getPort(), op.getNamespace(),
                    "HITACHI_TierDomain",
                    keys, op.getXmlSchemaName());
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
                    null, th);
        }
    }

    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
            String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath,
            Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
            throws WBEMException {

        // Picks the devices to scan from the request path and expectedValues, passing Name and
        // SystemName as the keys to match against.
        Collection<RMIObjectMapping> devices = ProviderLibs
                .getManagedDevices(
                        op, "Name", expectedValues, new String[] {
                            "Name", "SystemName"
                        });
        /*
         * One entry per thin pool with tier allocation on, limited to the pool
         * given via expectedValues when one is specified.
         */
        try {
            // -1 is passed on when no PoolID is expected. A PoolID that does not parse, such as
            // 40000, aborts the whole enumeration with CIM_ERR_FAILED instead of returning
            // nothing.
            short poolID = -1;
            String expPoolID = null != expectedValues ? (String) expectedValues.get("PoolID") : null;
            if (expPoolID != null) {
                try {
                    poolID = Short.parseShort(expPoolID);
                } catch (NumberFormatException nfe) {
                    throw new WBEMException(WBEMException.CIM_ERR_FAILED,"Unable to convert " + expPoolID + " to short", null, nfe);
                }
            }

            for (RMIObjectMapping device : devices) {
                CommonClassAsList<ThinPool> list = new CommonClassAsList<ThinPool>();
                // Fills list with that device's tier-allocation-on pools for the given poolID; the
                // results are read back through getReturnValue.
                ThinPool.getThinPoolsTierAllocationOn(device.getRMIObject(), list, poolID);
                LinkedList<ThinPool> thinPools = list.getReturnValue();
                for (ThinPool thinPool : thinPools) {
                    // refInfo takes precedence over isObjectPath. Association traversal gets
                    // references; otherwise bare paths or full instances are added.
                    if (null != refInfo) {
                        refInfo.addReference(iter, generateObjectPath(op, thinPool));
                    } else if (isObjectPath) {
                        iter.add(generateObjectPath(op, thinPool));
                    } else {
                        iter.add(generateInstance(op, propertyList, thinPool));

                    }
                }
            }
        } catch (WBEMException we) {
            // Before rethrowing, the error is recorded on the iterator and the iterator is closed,
            // including for the PoolID parse failure above. done() is reached only after every
            // device has been processed without error.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        if (null != iter) {
            iter.done();
        }
    }


     /**
      * Null or empty input arguments log a warning and return UINT32_FIVE without checking the
      * method name. Otherwise RequestDataMovementStateChange, matched case-insensitively, returns
      * UINT32_ONE, and any other name throws CIM_ERR_METHOD_NOT_AVAILABLE.
      */
     public Object invokeMethod(CIMObjectPath pOp,
             String pMethodName,
             CIMArgument<?>[] pInArgs,
             CIMArgument<?>[] pOutArgs) throws WBEMException {
         UnsignedInteger32 ret = null;
         if (pInArgs == null || pInArgs.length == 0) {
             mLogger.log(Level.WARNING, "input arguments are null or empty");
             ret = ProviderConstants.UINT32_FIVE;
         } else {
             if ("RequestDataMovementStateChange".equalsIgnoreCase(pMethodName)) {
                 ret = ProviderConstants.UINT32_ONE;
             } else {
                 throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_AVAILABLE,"TierDomain doesn't know the method: " + pMethodName);
             }
         }
         return ret;
     }

}
