package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ThinPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * Association between a StoragePool (Antecedent) and a SnapshotPool (Dependent). Its instances
 * carry both references plus SpaceConsumed. SpaceConsumed sums only those snapshot pool LDEVs that
 * lie in the StoragePool's chassis and array group.
 */
public final class SnapshotPoolAllocatedFromStoragePoolInstrumentation
        extends BaseAssocInstrumentation {

    /**
     * Reference 1 is HITACHI_StoragePool in role Antecedent, and reference 2 is
     * HITACHI_SnapshotPool in role Dependent. All getReference1 and getReference2 calls in this
     * class resolve to these.
     */
    protected SnapshotPoolAllocatedFromStoragePoolInstrumentation() {
        super(
            "HITACHI_SnapshotPoolAllocatedFromStoragePool",
            "HITACHI_StoragePool",
            "Antecedent",
            BaseInstrumentation.getInstrumentationInstance(    
            "com.elbelio.smi.instrumentation.StoragePoolInstrumentation"),
            "HITACHI_SnapshotPool",
            "Dependent",
            BaseInstrumentation.getInstrumentationInstance(    
            "com.elbelio.smi.instrumentation.SnapshotPoolInstrumentation"));
    }

    /**
     * Gets the Associated objects for the given path.
     * <p/>
     * If one parameter is given to the InstanceProviders, this can be one of
     * the following:
     * <ul>
     * <li>AssociatorNames - Both assocName and resultClass will be null</li>
     * <li>ReferenceNames - assocName will be null</li>
     * </ul>
     * If 2 parameters are given to the InstanceProviders then one of the
     * following will be true:
     * <ul>
     * <li>AssociatorNames</li>
     * <li>ReferenceNames</li>
     * <li>Associators</li>
     * <li>References</li>
     * </ul>
     * If assocName is given, then the InstanceProvider knows that one of
     * ReferenceNames, References are being called. If the resultClass is given,
     * then the InstanceProvider knows that one of AssociatorNames or
     * Associators are being called.
     * <p/>
     *
     * @param iter The IteratorHelper to fill with CIMObjectPaths
     * @param assocName The CIMObject representing an Associator or null if this
     * is one part of a User Call
     * @param objectName The CIMObjectPath for which to find associators
     * @param resultClass If not null, only search for associations of this
     * class
     * @param role If not null, only search for associations where this is the
     * objectName's role
     * @param resultRole If not null, only look for associations valid for this
     * role.
     * @param propertyList Property list as specified for the operation
     * @param filterQueryLanguage Filter query language specified for operation
     * @param filterQuery Filter query specified for operation
     * @param continueOnError Flag to continue on iterator elements causing
     * exceptions
     * @param isObjectPath If true, the pull is for a Associator/Reference
     * Names, else is pull for a Associators/References.
     * @param shouldTestInst If true, check for the existence of the instance.
     * If false, the instance has already been tested.
     * @throws javax.wbem.WBEMException If something goes wrong
     */
    @Override
    public void assocEnumerate(
            CustomCloseableIterator<?> iter,
            CIMObjectPath assocName,
            CIMObjectPath objectName,
            String resultClass,
            String role,
            String resultRole,
            String[] propertyList,
            String filterQueryLanguage,
            String filterQuery,
            boolean continueOnError,
            boolean isObjectPath,
            boolean shouldTestInst)
            throws WBEMException {
        try {
            boolean needToCloseIter = true;

            // Only this association class is served. A null or different assocName adds no
            // elements, and the iterator is still finished normally.
            if (null != assocName && "HITACHI_SnapshotPoolAllocatedFromStoragePool".equalsIgnoreCase(assocName.getObjectName())) {
                // Walking from a StoragePool requires the role to be null or Antecedent. Class and
                // role names are compared ignoring case.
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && (null == role || role.equalsIgnoreCase(getReference1PropertyName()))) {
                    // Collect the SnapshotPools allocated from the given StoragePool
                    Hashtable<Short, CIMObjectPath> poolObject = new Hashtable<Short, CIMObjectPath>();
                    Hashtable<Short, ThinPool> thinPoolObject = new Hashtable<Short, ThinPool>();
                    // poolIDs fixes output order and keeps each pool once. The two hashtables only
                    // map a pool ID to its path and pool, because Hashtable enumeration order is
                    // unspecified.
                    ArrayList<Short> poolIDs = new ArrayList<Short>(); // Use array list to preserves order

                    // If the StoragePool does not exist, the lists stay empty and no elements are
                    // returned; this is not treated as an error.
                    if (getReference1Instrumentation().instanceExists(objectName)) {
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
                        CIMProperty<?> instID = objectName.getKey("InstanceID");
                        if (instID != null) {
                            String val = (String) instID.getValue();
                            if (val != null && val.length() > 0) {
                                // The StoragePool InstanceID is the lookup key of its chassis
                                // array group. The DNs contained in that group lead to the
                                // snapshot pools.
                                ChassisArrayGroup cag = ChassisArrayGroup.find(device.getRMIObject(), false, val);
                                if (cag != null) {
                                    getThinProvisioningDataFromCAG(objectName, poolIDs, poolObject, thinPoolObject, cag.getContainedDNs());
                                } else {
                                    mLogger.severe("Can not find CAG: " + objectName);
                                }
                            } else {
                                mLogger.severe("InstanceID property doesn't have a value: " + objectName);
                            }
                        } else {
                            mLogger.severe("ObjectPath doesn't have aInstanceID property: " + objectName);
                        }
                    }

                    // Called even when nothing was collected; an empty poolIDs adds nothing.
                    returnAssocElementByThinPool(objectName, isObjectPath, poolIDs, thinPoolObject, iter, propertyList);
                } else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && (null == role || role.equalsIgnoreCase(getReference2PropertyName()))) {
                    if (getReference2Instrumentation().instanceExists(objectName)) {
                        getThinPoolCags(iter, objectName, isObjectPath, propertyList, false);
                    }
                }
            }

            // done() is reached only on success. On failure the iterator gets the exception and is
            // closed instead, so a caller sees either completion or failure.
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
            // Any non-WBEM failure is logged and rethrown as CIM_ERR_FAILED, with the original
            // cause attached.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }

    /**
     * Gets the CIMObjectPaths/CIMInstances for all the objects
     * <p/>
     *
     * @param iter The IteratorHelper to fill with CIMObjectPaths
     * @param op The CIMObjectPath (may contain CIMInstance).
     * @param propertyList Property list as specified for the operation
     * @param filterQueryLanguage Filter query language specified for operation
     * @param filterQuery Filter query specified for operation
     * @param continueOnError Flag to continue on iterator elements causing
     * exceptions
     * @param isObjectPath If true, the pull is for a Associator/Reference
     * Names, else is pull for a Associators/References.
     * @param expectedValues a hashtable containing the key/value pairs that must
     * be matched
     * @param refInfo A valid instance, when not null, the association end point
     * i.e. the Associator, references etc. must only be returned
     * @throws javax.wbem.WBEMException If something goes wrong
     */
    @Override
    public void enumerate(
            CustomCloseableIterator<?> iter,
            CIMObjectPath op,
            String[] propertyList,
            String filterQueryLanguage,
            String filterQuery,
            boolean continueOnError,
            boolean isObjectPath,
            Hashtable<String, Object> expectedValues,
            ReferenceInfo refInfo)
            throws WBEMException {
        // Lists every association instance across all managed devices. Elements go through
        // deviceIter, which wraps iter; deviceIter.done() is called once per device.
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
        PassthruIterator<?> deviceIter = new PassthruIterator<>(iter);

        try {
            Hashtable<Short, CIMObjectPath> poolObject = new Hashtable<Short, CIMObjectPath>();
            Hashtable<Short, ThinPool> thinPoolObject = new Hashtable<Short, ThinPool>();
            ArrayList<Short> poolIDs = new ArrayList<Short>(); // Use array list to preserves order

            for (RMIObjectMapping device : devices) {
                // Get all the snapshot pools
                CommonClassAsList<ThinPool> callback = new CommonClassAsList<ThinPool>();
                // Collects the device's snapshot pools of type QS into the callback list.
                ThinPool.getThinPools(device.getRMIObject(), callback, (short) -1, ThinPool.ThinPoolType.QS);
                LinkedList<ThinPool> tps = callback.getReturnValue();
                callback = null;
                // poll() removes each pool from the list as it is processed and returns null when
                // the list is empty.
                ThinPool tp = tps.poll();
                while (tp != null) {
                    CIMObjectPath tpOP = getReference2Instrumentation().generateObjectPath(op, tp);
                    // true makes getThinPoolCags emit association objects for every CAG the pool's
                    // LDEVs sit in.
                    getThinPoolCags(deviceIter, tpOP, isObjectPath, propertyList, true);

                    tp = tps.poll();
                }

                returnRefElementByThinPool(op, isObjectPath, poolIDs, poolObject, thinPoolObject, deviceIter, propertyList);

                deviceIter.done();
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
            // Runs on every exit. After an error iter is already closed, so done() is skipped.
            if (null != iter && !iter.isClosed()) {
                iter.done();
            }
        }
    }

    /**
     * Generate an Association's CIMInstance. The first element in the varArgs
     * is the CIMObjectPath of the StoragePool, and the second is the ThinPool.
     * <p/>
     *
     * @param opObjectName The association's CIMObjectPath
     * @param propList List of properties to be set on the instance
     * @param o Varying Arguments
     * @return The generated CIMInstance for the Associator
     * @throws java.lang.Exception If something goes wrong
     */
    @Override
    public CIMInstance generateInstance(
            CIMObjectPath opObjectName,
            String[] propList,
            Object... o)
            throws Exception {
        // Argument order is fixed: the StoragePool CIMObjectPath first, then the ThinPool.
        ProviderLibs.validateVARArgs(new Class[]{CIMObjectPath.class, ThinPool.class}, o, "HITACHI_SnapshotPoolAllocatedFromStoragePool");

        ThinPool tp = (ThinPool) o[1];

        // Find the managed device
        RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(tp.getSerialNumber());

        // The SnapshotPool instance is built only to obtain its full object path, which becomes
        // the Dependent reference.
        CIMInstance tpInst = getReference2Instrumentation().generateInstance(opObjectName, null, tp);
        //Need the object name for the association, not the instance name.
        CIMObjectPath opAssoc = generateObjectPath(opObjectName, o[0], tpInst.getObjectPath());
        
        CIMObjectPath poolOP = (CIMObjectPath)o[0];
        CIMProperty<?> poolInstID = poolOP.getKey("InstanceID");
        String poolInstIDVal = (String)poolInstID.getValue(); 
        // The StoragePool InstanceID is split into chassis (rets[0]) and array group (rets[1]).
        // These two values select which LDEVs count towards SpaceConsumed below.
        Integer[] rets = ProviderLibs.getStoragePoolChassisAndArrayGroup(poolInstIDVal );
        int poolFB4 = rets[0];
        int poolAG = rets[1];
        poolOP = null;
        poolInstID = null;
        poolInstIDVal = null;
        rets = null;


        UnsignedInteger64 value = ProviderConstants.UINT64_ZED;
        BigInteger spaceConsumed = BigInteger.ZERO;

        // Need to see what LDEVs are part of this pool, to get the
        // SpaceConsumed.
        Set<String> ldevs = tp.getContainingLDEVs();

        // Only LDEVs whose chassis and array group both match the StoragePool are counted. For
        // example, LDEVs of 10 GiB and 5 GiB in the group plus one of 20 GiB elsewhere give 15
        // GiB. The sum is kept in a BigInteger, so adding many byte counts cannot overflow a long.
        // An empty LDEV set leaves SpaceConsumed at zero.
        for (String ldev : ldevs) {
            DeviceNumber dn = DeviceNumber.find(ldev, device.getRMIObject());
            if (dn == null) {
                mLogger.log(Level.SEVERE, "Unable to find DN: {0}", ldev);
                continue;
            }
            int dnAG = ChassisArrayGroup.makeArrayGroup(dn.getFb4(), dn.getPg(), dn.getVdev(), true);
            
            // Get the device size
            if (dnAG == poolAG && dn.getFb4() == poolFB4) {
                spaceConsumed = spaceConsumed.add(BigInteger.valueOf(dn.getNumOfBytes()));
            }        }
        value = new UnsignedInteger64(spaceConsumed);

        // The instance holds the first two keys of the association path plus SpaceConsumed. If the
        // key layout of generateObjectPath changes, the indexes here must change with it.
        CIMProperty<?>[] keys = opAssoc.getKeys();

        CIMProperty<?>[] props = {
            keys[0],
            keys[1],
            new CIMProperty("SpaceConsumed", CIMDataType.UINT64_T, value, false)};

        // Properties not named in propList are dropped from the instance.
        CIMInstance inst = new CIMInstance(opAssoc, props).filterProperties(propList);

        return inst;
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath opObjectName, String[] propertyList)
            throws WBEMException {
        try {
            // We need to check the reference1 and reference2 properties.
            String pnReference1 = getReference1PropertyName();
            // A missing Antecedent key yields a null path, which is passed to instanceExists as
            // is.
            CIMObjectPath opStoragePool = (opObjectName.getKey(pnReference1) != null) ? (CIMObjectPath) opObjectName.getKey(pnReference1).getValue() : null;

            if (getReference1Instrumentation().instanceExists(opStoragePool)) {
                // Get the thinpool once we get the correct device
                String pnReference2 = getReference2PropertyName();
                CIMObjectPath opThinPool = (opObjectName.getKey(pnReference2) != null) ? (CIMObjectPath) opObjectName.getKey(pnReference2).getValue() : null;

                if (getReference2Instrumentation().instanceExists(opThinPool)) {
                    ThinPool tp = ProviderLibs.getSnapShotPool(opThinPool);

                    if (tp != null) {
                        CIMInstance instReturn =
                                generateInstance(opObjectName, propertyList, opStoragePool, tp);
                        return instReturn;
                    }
                }
            }
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        // Reached when either reference does not exist or the snapshot pool cannot be resolved;
        // the caller gets CIM_ERR_NOT_FOUND.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
    }

    /**
     * Returns the distinct CAGs holding the given DNs, keyed by ChassisArrayID, so several DNs in
     * one group give a single entry. Unknown DNs and groups are logged and skipped. An empty set
     * gives an empty table.
     */
    private Hashtable<String, ChassisArrayGroup> getPoolDataFromDNs(RMIObjectCache objCache, Set<String> dns)
            throws WBEMException {
        // Collect the distinct CAGs of the given DNs, keyed by ChassisArrayID
        Hashtable<String, ChassisArrayGroup> cags = new Hashtable<String, ChassisArrayGroup>();

        for (String dnStr : dns) {
            DeviceNumber dn = DeviceNumber.find(dnStr, objCache);

            if (dn != null) {
                int ag = ChassisArrayGroup.makeArrayGroup(dn.getFb4(), dn.getPg(), dn.getVdev(), true);
                ChassisArrayGroup cag = ChassisArrayGroup.find(objCache, null, Integer.valueOf(dn.getFb4()), Integer.valueOf(ag), false);
                
                if (null != cag) {
                    if (!cags.containsKey(cag.getChassisArrayID())) {
                        cags.put(cag.getChassisArrayID(), cag);
                    }
                } else {
                    mLogger.log(Level.SEVERE,"Could not find ArrayGroup, {0}, for SnapshotPool with DN: {1}", new Object[]{ag, dnStr});
                }
            } else {
                mLogger.log(Level.SEVERE,"Unable to find DN: {0}", dnStr);
            }
        }
        return cags;
    }

    /**
     * Resolves the snapshot pool at objectName and emits one element per distinct CAG its LDEVs
     * span. referenceCall true emits association objects; false emits the StoragePools. A pool
     * that cannot be found is only logged.
     */
    private void getThinPoolCags(CustomCloseableIterator<?> iter, CIMObjectPath objectName, boolean isObjectPath,
            String[] propertyList, boolean referenceCall) throws Exception {
        // Get the ThinPool
        ThinPool tp = ProviderLibs.getSnapShotPool(objectName);

        if (tp != null) {
            // Find the managed device
            RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(tp.getSerialNumber());

            // Get the CAG's for the ThinProvisioning ThinPools
            Hashtable<String, ChassisArrayGroup> cags =
                    getPoolDataFromDNs(device.getRMIObject(), tp.getContainingLDEVs());
            if (referenceCall) {
                returnRefElementByCAG(iter, objectName, isObjectPath, propertyList, tp, cags);
            } else {
                returnAssocElementByCAG(iter, objectName, isObjectPath, propertyList, cags);
            }
        } else {
            mLogger.severe("Unable to find ThinPool(" + objectName + ")");
        }
    }

    /**
     * Collects every QS pool backing a pool volume among containedDNs. poolIDs keeps first-seen
     * order and skips IDs already present, so a pool with several volumes in the CAG is returned
     * once. The list and both tables are always filled together under the same pool ID.
     */
    private void getThinProvisioningDataFromCAG(
            CIMObjectPath poolOP,
            ArrayList<Short> poolIDs,
            Hashtable<Short, CIMObjectPath> poolObject,
            Hashtable<Short, ThinPool> thinPoolObject,
            List<BaseDeviceNumber> containedDNs)
            throws WBEMException {
        if (poolIDs != null && poolObject != null && thinPoolObject != null && containedDNs != null) {
            for (BaseDeviceNumber bdn : containedDNs) {
                // Find the managed device
                RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(bdn.getSerialNumber());
                DeviceNumber dn = DeviceNumber.find(bdn.getDNAsString(), true, device.getRMIObject());

                // Only volumes flagged as pool volumes lead to a snapshot pool; all other DNs are
                // ignored.
                if (dn != null && dn.isVolumeIsPool()) {
                    // Get the thinpool and pool ID
                    ThinPool tp = ThinPool.find(device.getRMIObject(), dn.getSPoolID(), ThinPool.ThinPoolType.QS);
                    if (tp != null) {
                        if (!poolIDs.contains(tp.getPoolID())) {
                            poolIDs.add(tp.getPoolID());
                            poolObject.put(tp.getPoolID(), poolOP);
                            thinPoolObject.put(tp.getPoolID(), tp);
                        }
                    } else {
                        // A pool ID with no QS pool is logged at info level and skipped, so it
                        // does not fail the request.
                        mLogger.info("Unable to locate ThinPool(" + dn.getSPoolID() + "), probably an AOU");
                    }
                }
            }
        } else {
            mLogger.info("A required parameter was null\npoolIDs = " + poolIDs + ", poolObject = " + poolObject + ", thinPoolObject = " + containedDNs);
        }
    }

    /**
     * Gets the CIMObject representing the Reference for the given path.
     * <p/>
     *
     * @param iter The IteratorHelper to fill with CIMObjectPaths
     * @param assocName The CIMObject representing an Associator
     * @param objectName The CIMObjectPath for which to find objects referencing
     * it
     * @param role If not null, only search for associations where this is the
     * objectName's role
     * @param propertyList Property list to be added
     * @param filterQueryLanguage Filter query language specified for operation
     * @param filterQuery Filter query specified for operation
     * @param continueOnError Flag to continue on iterator elements causing
     * exceptions
     * @param isObjectPath If true, the pull is for a Associator/Reference
     * Names, else is pull for a Associators/References.
     * @throws javax.wbem.WBEMException If something goes wrong
     */
    @Override
    public void refEnumerate(
            CustomCloseableIterator<?> iter,
            CIMObjectPath assocName,
            CIMObjectPath objectName,
            String role,
            String[] propertyList,
            String filterQueryLanguage,
            String filterQuery,
            boolean continueOnError,
            boolean isObjectPath)
            throws WBEMException {
        // Same lookup as assocEnumerate, but it emits association objects instead of the
        // associated elements.
        try {
            boolean needToCloseIter = true;

            if (null != assocName && "HITACHI_SnapshotPoolAllocatedFromStoragePool".equalsIgnoreCase(assocName.getObjectName())) {
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && (null == role || role.equalsIgnoreCase(getReference1PropertyName()))) {
                    // Collect the SnapshotPools allocated from the given StoragePool
                    Hashtable<Short, CIMObjectPath> poolObject = new Hashtable<Short, CIMObjectPath>();
                    Hashtable<Short, ThinPool> thinPoolObject = new Hashtable<Short, ThinPool>();
                    ArrayList<Short> poolIDs = new ArrayList<Short>(); // Use array list to preserves order

                    if (getReference1Instrumentation().instanceExists(objectName)) {
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
                        CIMProperty<?> instID = objectName.getKey("InstanceID");
                        if (instID != null) {
                            String val = (String) instID.getValue();
                            if (val != null && val.length() > 0) {
                                ChassisArrayGroup cag = ChassisArrayGroup.find(device.getRMIObject(), false, val);
                                if (cag != null) {
                                    getThinProvisioningDataFromCAG(objectName, poolIDs, poolObject, thinPoolObject, cag.getContainedDNs());
                                } else {
                                    mLogger.severe("Can not find CAG: " + objectName);
                                }
                            } else {
                                mLogger.severe("InstanceID property doesn't have a value: " + objectName);
                            }
                        } else {
                            mLogger.severe("ObjectPath doesn't have aInstanceID property: " + objectName);
                        }
                    }

                    // Each collected snapshot pool is paired with the StoragePool path stored for
                    // it in poolObject.
                    returnRefElementByThinPool(objectName, isObjectPath, poolIDs, poolObject, thinPoolObject, iter, propertyList);
                } else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && (null == role || role.equalsIgnoreCase(getReference2PropertyName()))) {
                    if (getReference2Instrumentation().instanceExists(objectName)) {
                        // true here (and false in assocEnumerate) is the only difference between
                        // the reference walk and the associator walk from a SnapshotPool.
                        getThinPoolCags(iter, objectName, isObjectPath, propertyList, true);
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
            mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }

    /**
     * CAGs come from a Hashtable, so the order of returned elements is unspecified.
     */
    private void returnAssocElementByCAG(CustomCloseableIterator<?> iter, CIMObjectPath objectName, boolean isObjectPath,
            String[] propertyList, Hashtable<String, ChassisArrayGroup> cags) throws Exception {
        ChassisArrayGroup cag;
        Enumeration<ChassisArrayGroup> theList = cags.elements();
        while (theList.hasMoreElements()) {
            cag = theList.nextElement();
            if (isObjectPath) {
                CIMObjectPath poolOP = getReference1Instrumentation().generateObjectPath(objectName, cag);
                iter.add(poolOP);
            } else {
                CIMInstance inst = getReference1Instrumentation().generateInstance(objectName, propertyList, cag);
                iter.add(inst);
            }
        }
    }

    private void returnAssocElementByThinPool(CIMObjectPath objectName, boolean isObjectPath, ArrayList<Short> poolIDs,
            Hashtable<Short, ThinPool> thinPoolObject, CustomCloseableIterator<?> iter, String[] propertyList)
            throws Exception {
        for (Short poolID : poolIDs) {
            ThinPool tp = thinPoolObject.get(poolID);
            if (isObjectPath) {
                CIMObjectPath tpOP = getReference2Instrumentation().generateObjectPath(objectName, tp);
                iter.add(tpOP);
            } else {
                CIMInstance inst = getReference2Instrumentation().generateInstance(objectName, propertyList, tp);
                iter.add(inst);
            }
        }
    }

    /**
     * Emits one association per CAG, each built around the same ThinPool tp.
     */
    private void returnRefElementByCAG(CustomCloseableIterator<?> iter, CIMObjectPath objectName, boolean isObjectPath,
            String[] propertyList, ThinPool tp, Hashtable<String, ChassisArrayGroup> cags) throws Exception {
        ChassisArrayGroup cag;
        CIMObjectPath poolOP;
        Enumeration<ChassisArrayGroup> theList = cags.elements();
        while (theList.hasMoreElements()) {
            cag = theList.nextElement();
            poolOP = getReference1Instrumentation().generateObjectPath(objectName, cag);
            if (isObjectPath) {
                // objectName is reassigned on every pass. It is rebuilt from its own parts with
                // the fixed resource URI, and the rebuilt path is then used both as the base path
                // and as the Dependent reference of the association path.
                objectName = new CIMObjectPath(
                        objectName.getScheme(),
                        objectName.getHost(),
                        objectName.getPort(),
                        objectName.getNamespace(),
                        objectName.getObjectName(),
                        objectName.getKeys(),
                        "http://schemas.vendor.example/wbem/wsman/1/vsp");
                CIMObjectPath op = generateObjectPath(objectName, poolOP, objectName);
                iter.add(op);
            } else {
                iter.add(generateInstance(objectName, propertyList, poolOP, tp));
            }
        }
    }

    private void returnRefElementByThinPool(CIMObjectPath op, boolean isObjectPath, ArrayList<Short> poolIDs,
            Hashtable<Short, CIMObjectPath> poolObject, Hashtable<Short, ThinPool> thinPoolObject,
            CustomCloseableIterator<?> iter, String[] propertyList) throws Exception {
        CIMObjectPath poolOP;
        ThinPool tp;
        for (Short poolID : poolIDs) {
            poolOP = poolObject.get(poolID);
            // The stored StoragePool path is rebuilt with scheme, host and port taken from op. Its
            // own namespace, class and keys are kept, and the fixed resource URI is added.
            poolOP = new CIMObjectPath(
                    op.getScheme(),
                    op.getHost(),
                    op.getPort(),
                    poolOP.getNamespace(),
                    poolOP.getObjectName(),
                    poolOP.getKeys(),
                    "http://schemas.vendor.example/wbem/wsman/1/vsp");
            tp = thinPoolObject.get(poolID);
            if (isObjectPath) {
                CIMObjectPath tpOP = getReference2Instrumentation().generateObjectPath(op, tp);
                iter.add(generateObjectPath(op, poolOP, tpOP));
            } else {
                iter.add(generateInstance(op, propertyList, poolOP, tp));
            }
        }
    }
}
