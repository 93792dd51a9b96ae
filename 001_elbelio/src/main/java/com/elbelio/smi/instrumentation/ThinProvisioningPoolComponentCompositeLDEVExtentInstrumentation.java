/*
 * Serves the association between thin provisioning pools and the composite LDEV extents they
 * contain, for the association, reference and enumeration requests of the base association class.
 * Requests about one pool take the device and pool number from its path; requests about one extent
 * find its owning AOU pool through ThinPool.find, and full enumeration visits every device
 * mapping. The shared helper getCompositeLDEVsFromThinPool loads pools, walks each pool's
 * contained LDEV numbers to DeviceNumber records, and its isAssocCall flag picks whether it emits
 * the far-end extent or the association itself. Each public method ends by calling done on the
 * result iterator; on failure it instead stores the exception there, closes it and rethrows.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ThinPool;

import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Set;
import java.util.logging.Level;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public final class ThinProvisioningPoolComponentCompositeLDEVExtentInstrumentation extends BaseAssocInstrumentation {
    /**
     * Compared case-insensitively with assocName in both association methods; a request naming any
     * other association produces no results and only a completed iterator.
     */
    private static final String CCN_HITACHI_THINPROVISIONINGPOOLCOMPONENTCOMPOSITELDEVEXTENT = "HITACHI_ThinProvisioningPoolComponentCompositeLDEVExtent";
    private static final String CCN_GROUPCOMPONENT = "HITACHI_ThinProvisioningPool";
    private static final String CPN_GROUPCOMPONENT = "GroupComponent";
    private static final String CCN_PARTCOMPONENT = "HITACHI_CompositeLDEVExtent";
    private static final String CPN_PARTCOMPONENT = "PartComponent";

    /**
     * The argument order fixes reference 1 as the pool side (GroupComponent) and reference 2 as
     * the extent side (PartComponent), and every role check below depends on that order.
     */
    protected ThinProvisioningPoolComponentCompositeLDEVExtentInstrumentation() {
        super("HITACHI_ThinProvisioningPoolComponentCompositeLDEVExtent",
                "HITACHI_ThinProvisioningPool", "GroupComponent",
                BaseInstrumentation
                        .getInstrumentationInstance("com.elbelio.smi.instrumentation.ThinProvisioningPoolInstrumentation"),
                "HITACHI_CompositeLDEVExtent", "PartComponent",
                BaseInstrumentation
                        .getInstrumentationInstance("com.elbelio.smi.instrumentation.CompositeLDEVExtentInstrumentation"));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role, String resultRole, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, boolean shouldTestInst) throws WBEMException {
        try {
            boolean needToCloseIter = true;
            // A null or different association name skips both branches, so the caller receives an
            // empty, finished iterator rather than an error.
            if ((null != assocName) && (CCN_HITACHI_THINPROVISIONINGPOOLCOMPONENTCOMPOSITELDEVEXTENT.equalsIgnoreCase(assocName.getObjectName()))) {
                // Pool-to-extent direction: role must be null or GroupComponent and resultRole
                // null or PartComponent; a mismatched role gives an empty result, not an error.
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && ((null == role) || (role.equalsIgnoreCase(getReference1PropertyName()))) && ((null == resultRole) || (resultRole.equalsIgnoreCase(getReference2PropertyName())))) {
                    // When shouldTestInst is false, the pool lookup runs without first confirming
                    // that the pool instance exists.
                    if (!shouldTestInst || (getReference1Instrumentation().instanceExists(objectName))) {
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
                        CIMProperty<?> cpPoolID = objectName.getKey("InstanceID");
                        String strPoolID = (String) cpPoolID.getValue();
                        // The pool number is the trailing segment getEndString takes from
                        // InstanceID at the ID separator; a segment that is not numeric or lies
                        // outside -32768..32767 throws NumberFormatException, which the Throwable
                        // handler turns into CIM_ERR_FAILED.
                        short poolID = Short.parseShort(ProviderLibs.getEndString(strPoolID, ProviderConstants.ID_SEPERATOR_AS_CHAR));
                        // isAssocCall true makes the helper emit the extent paths or extent
                        // instances themselves instead of association objects.
                        getCompositeLDEVsFromThinPool(device, (CustomCloseableIterator<CIMObjectPath>) iter, objectName, propertyList, isObjectPath, poolID, true);
                    }
                } else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && ((null == role) || (role.equalsIgnoreCase(getReference2PropertyName()))) && ((null == resultRole) || (resultRole.equalsIgnoreCase(getReference1PropertyName())))) {
                    if (!shouldTestInst || (getReference2Instrumentation().instanceExists(objectName))) {
                        // Extent-to-pool direction: the device comes from SystemName and DeviceID
                        // is parsed as a Long, so a non-numeric DeviceID also ends as
                        // CIM_ERR_FAILED.
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
                        CIMProperty<?> cpDevID = objectName.getKey("DeviceID");
                        String strDevID = (String) cpDevID.getValue();
                        // Finds the AOU-type pool tied to that device number; a null result means
                        // no owning pool, and nothing is added.
                        ThinPool tp = ThinPool.find(device.getRMIObject(), Long.valueOf(strDevID), ThinPool.ThinPoolType.AOU);
                        if (tp != null) {
                            if (isObjectPath) {
                                CIMObjectPath retOP = getReference1Instrumentation().generateObjectPath(objectName, tp);
                                if (retOP != null) {
                                    iter.add(retOP);
                                }
                            } else {
                                CIMInstance ret = getReference1Instrumentation().generateInstance(assocName, propertyList, tp);
                                if (ret != null) {
                                    iter.add(ret);
                                }
                            }
                        }
                    }
                }
            }
            // Reached by every request that did not throw, including those that matched no branch.
            if (null != iter) {
                iter.done();
            }
        } catch (WBEMException we) {
            // The exception is stored on the iterator before it is closed, so whoever reads the
            // results sees the failure, and it is also rethrown to the caller.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            // Any other failure, such as a number parse error, is wrapped as CIM_ERR_FAILED with
            // the original kept as cause.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws javax.wbem.WBEMException {
        // Enumerates association objects for every known device mapping, with no pool filter.
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
        try {
            for (RMIObjectMapping device : devices) {
                // -1 stands for no single pool, the same value the setting class uses when no
                // InstanceID filter is given; isAssocCall false makes the helper emit pool and
                // extent pairs.
                getCompositeLDEVsFromThinPool(device, (CustomCloseableIterator<CIMObjectPath>) iter, op, propertyList, isObjectPath, (short) -1, false);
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
        }
        // done is called only after every device succeeded, because a failure has already closed
        // the iterator and thrown.
        if (null != iter) {
            iter.done();
        }
    }

    /**
     * Loads the device's pools for tPoolID into a list, then for each pool builds its path once
     * and pairs it with the path of every contained LDEV number that DeviceNumber.find resolves;
     * numbers that resolve to null are skipped. With isAssocCall false each result is the
     * association, with the pool path as the first reference and the extent path as the second;
     * with true it is the extent path or extent instance alone. Example: a pool holding three LDEV
     * numbers, one unknown, yields two results.
     */
    @SuppressWarnings("unchecked")
    private void getCompositeLDEVsFromThinPool(RMIObjectMapping device, CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, boolean isObjectPath, short tPoolID, boolean isAssocCall) throws Exception {
        CommonClassAsList<ThinPool> callback = new CommonClassAsList<ThinPool>();
        ThinPool.getThinPools(device.getRMIObject(), callback, tPoolID, true);
        LinkedList<ThinPool> tPools = callback.getReturnValue();
        // The callback is dropped once its list is taken, and poll below drains that list, so each
        // pool is handled exactly once.
        callback = null;
        for (ThinPool tp = tPools.poll(); tp != null; tp = tPools.poll()) {
            CIMObjectPath antObj = getReference1Instrumentation().generateObjectPath(op, tp);
            Set<String> containedDNs = tp.getContainingLDEVs();
            for (String DN : containedDNs) {
                DeviceNumber data = DeviceNumber.find(DN, true, device.getRMIObject());
                if (data != null) {
                    CIMObjectPath depObj = getReference2Instrumentation().generateObjectPath(op, data);
                    if (isObjectPath) {
                        CIMObjectPath retOP;
                        if (!isAssocCall) {
                            retOP = this.generateObjectPath(op, antObj, depObj);
                        } else {
                            retOP = depObj;
                        }
                        if (retOP != null) {
                            iter.add(retOP);
                        }
                    } else {
                        CIMInstance ret;
                        if (!isAssocCall) {
                            ret = this.generateInstance(op, propertyList, antObj, depObj);
                        } else {
                            ret = getReference2Instrumentation().generateInstance(op, propertyList, data);
                        }
                        if (ret != null) {
                            iter.add(ret);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the association objects that refer to the given pool or extent; unlike
     * assocEnumerate there is no resultRole, and the existence check on the given object always
     * runs.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        try {
            boolean needToCloseIter = true;
            if ((null != assocName) && (CCN_HITACHI_THINPROVISIONINGPOOLCOMPONENTCOMPOSITELDEVEXTENT.equalsIgnoreCase(assocName.getObjectName()))) {
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && ((null == role) || (role.equalsIgnoreCase(getReference1PropertyName())))) {
                    if (getReference1Instrumentation().instanceExists(objectName)) {
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
                        CIMProperty<?> cpPoolID = objectName.getKey("InstanceID");
                        String strPoolID = (String) cpPoolID.getValue();
                        short poolID = Short.parseShort(ProviderLibs.getEndString(strPoolID, ProviderConstants.ID_SEPERATOR_AS_CHAR));
                        // With isAssocCall false the helper emits association paths or instances
                        // pairing this pool with each of its resolvable extents.
                        getCompositeLDEVsFromThinPool(device, (CustomCloseableIterator<CIMObjectPath>) iter, objectName, propertyList, isObjectPath, poolID, false);
                    }
                } else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && ((null == role) || (role.equalsIgnoreCase(getReference2PropertyName()))) && (getReference2Instrumentation().instanceExists(objectName))) {
                    {
                        // For an extent, the single owning AOU pool is found from DeviceID and at
                        // most one association is built.
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
                        CIMProperty<?> cpDevID = objectName.getKey("DeviceID");
                        String strDevID = (String) cpDevID.getValue();
                        ThinPool tp = ThinPool.find(device.getRMIObject(), Long.valueOf(strDevID), ThinPool.ThinPoolType.AOU);
                        if (tp != null) {
                            // The extent reference is a fresh path copying the caller's scheme,
                            // host, port, namespace, class, keys and schema, rather than one
                            // regenerated by the extent instrumentation.
                            CIMObjectPath depOp = new CIMObjectPath(objectName.getScheme(),
                                    objectName.getHost(), objectName.getPort(), objectName.getNamespace(),
                                    objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());
                            CIMObjectPath antObj = getReference1Instrumentation().generateObjectPath(objectName, tp);
                            if (isObjectPath) {
                                CIMObjectPath retOP = this.generateObjectPath(assocName, antObj, depOp);
                                if (retOP != null) {
                                    iter.add(retOP);
                                }
                            } else {
                                CIMInstance ret = this.generateInstance(assocName, propertyList, antObj, depOp);
                                if (ret != null) {
                                    iter.add(ret);
                                }
                            }
                        }
                    }
                }
            }
            if (null != iter) {
                iter.done();
            }
        } catch (WBEMException we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            // Among the three public methods, only this one logs unexpected failures before
            // wrapping them.
            mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }
}
