/*
 * Serves the association between SCSI protocol controllers (a port plus a host group) and
 * arbitrary logical units, built from LU path records fetched from each managed device.
 * Association and reference queries start from one end: they parse its DeviceID key, fetch the
 * matching LU paths, and ask the other end's instrumentation to enumerate candidates filtered by
 * expected property values. The results are copied or wrapped into the caller's iterator. Full
 * enumeration walks every device mapping and lets a callback build results for each
 * port/host-group record. getInstance re-derives the link to confirm it exists, and LU path cache
 * callbacks turn command-device additions and deletions into indications once a filter has
 * switched listening on.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.LUPathObject;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class SCSIPCForSCSIArbitraryLogicalUnitInstrumentation extends BaseAssocInstrumentation implements CacheUpdateNotifier {

    protected SCSIPCForSCSIArbitraryLogicalUnitInstrumentation() {
        // Binds reference 1 to the protocol controller class under the Antecedent role and
        // reference 2 to the arbitrary logical unit class under the Dependent role; both partner
        // instrumentations are looked up by their fully qualified class names.
        super("HITACHI_SCSIPCForSCSIArbitraryLogicalUnit",
                "HITACHI_SCSIProtocolController", "Antecedent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SCSIProtocolControllerInstrumentation"),
                "HITACHI_SCSIArbitraryLogicalUnit", "Dependent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SCSIArbitraryLogicalUnitInstrumentation"));
    }

    /**
     * Returns the far-end objects associated with objectName: paths when isObjectPath is true,
     * instances otherwise. Nothing is added unless assocName names this association and
     * objectName's class plus the role/resultRole pair fit one direction; a null role or
     * resultRole matches either side. On success the iterator is marked done. A WBEMException is
     * recorded on the iterator, which is then closed and the exception rethrown; any other
     * Throwable is first wrapped as CIM_ERR_FAILED.
     */
    @Override
    public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role, String resultRole, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, boolean shouldTestInst) throws javax.wbem.WBEMException {
        try {
            // get class and property names
            String cnSCSIPC = getReference1ClassName();
            String cnSCSIArbitraryLogicalUnit = getReference2ClassName();
            String pnSCSIPC = getReference1PropertyName();
            String pnSCSIArbitraryLogicalUnit = getReference2PropertyName();

            // verify the assoc name is correct.
            if (null != assocName && "HITACHI_SCSIPCForSCSIArbitraryLogicalUnit".equalsIgnoreCase(assocName.getObjectName())) {
                // verify the objectName is a valid class name...
                if (objectName.getObjectName().equalsIgnoreCase(cnSCSIPC) && (null == role || role.equalsIgnoreCase(pnSCSIPC)) &&
                                (null == resultRole || resultRole.equalsIgnoreCase(pnSCSIArbitraryLogicalUnit))) {
                    // join class is looking for Ref2's
                    // test instance if necessary
                    if(!shouldTestInst ||
                            getReference1Instrumentation().instanceExists(objectName)) {
                        // Resolves the managed device from the controller path's SystemName key;
                        // its RMI object is the source of the LU path records used below.
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");

                        // -1 means "no port or host group"; both values must differ from -1 before
                        // any LU path lookup runs.
                        short sPortID = -1;
                        short sHostGroupID = -1;
                        CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID");
                        if (null != cpDeviceID) {
                            String cvDeviceID = (String) cpDeviceID.getValue();
                            // DeviceID is split at its last separator: the leading part is the
                            // port and the trailing part is the host group. For example, text "3"
                            // before the last separator and "5" after it gives sPortID 3 and
                            // sHostGroupID 5.
                            String portID = ProviderLibs.getAllButEndString(cvDeviceID,ProviderConstants.ID_SEPERATOR_AS_CHAR);
                            String hostGroup = ProviderLibs.getEndString(cvDeviceID,ProviderConstants.ID_SEPERATOR_AS_CHAR);

                            // NumberFormatException is an IllegalArgumentException, so non-numeric
                            // text lands here. If the port parses but the host group does not,
                            // sPortID keeps its value while sHostGroupID stays -1, and the check
                            // below still skips the lookup.
                            try {
                                sPortID = Short.parseShort(portID);
                                sHostGroupID = Short.parseShort(hostGroup);
                            }catch(IllegalArgumentException iae){
                                // not a valid NN string..no port or hostgroup
                            }
                        }


                        if (-1 != sPortID && -1 != sHostGroupID) {
                            CommonClassAsList<LUPathObject> callback = new CommonClassAsList<LUPathObject>();
                            // The lookup takes only the port, so it returns every LU path on that
                            // port; the host group is filtered path by path in the loop.
                            LUPathObject.getLUPaths(device.getRMIObject(), callback, sPortID);
                            LinkedList<LUPathObject> luPaths = callback.getReturnValue();
                            callback = null;
                            // poll() removes each element as it is read, so the list is empty once
                            // the loop ends.
                            for (LUPathObject luPath = luPaths.poll(); luPath != null; luPath = luPaths.poll()) {
                                // check host group first...
                                if (sHostGroupID == luPath.getSHostGrp()) {
                                    short ldkc = luPath.getDKC();
                                    short cu = luPath.getCU();
                                    short ldev = luPath.getLDEV();
                                    // The expected DeviceID is String.valueOf of the number
                                    // makeUniqueDN combines from the path's DKC, CU and LDEV;
                                    // SystemName comes from the controller path through
                                    // getReference2SearchProperties.
                                    long dn = BaseDeviceNumber.makeUniqueDN(ldkc, cu, ldev);
                                    Hashtable<String, Object> expectedValues = getReference2SearchProperties(objectName);
                                    String deviceID = String.valueOf(dn);
                                    expectedValues.put("DeviceID", deviceID);

                                    // The temporary iterator's element type follows isObjectPath,
                                    // so the casts used when copying into iter match what the
                                    // logical unit instrumentation produced.
                                    CustomCloseableIterator<?> iterSCSIArbitraryLogicalUnit;
                                    if(isObjectPath) {
                                        iterSCSIArbitraryLogicalUnit = new CustomCloseableIterator<CIMObjectPath>();
                                    }
                                    else {
                                        iterSCSIArbitraryLogicalUnit = new CustomCloseableIterator<CIMInstance>();
                                    }

                                    // Asks the logical unit instrumentation for entries matching
                                    // expectedValues, reusing the caller's property list and error
                                    // policy; each result is then copied into iter.
                                    getReference2Instrumentation().enumerate(
                                            iterSCSIArbitraryLogicalUnit, 
                                            objectName, 
                                            propertyList, 
                                            null, 
                                            null,
                                            continueOnError, 
                                            isObjectPath, 
                                            expectedValues, 
                                            null);
                                    while (iterSCSIArbitraryLogicalUnit.hasNext()) {   

                                        if(isObjectPath) {
                                            iter.add((CIMObjectPath)iterSCSIArbitraryLogicalUnit.next());
                                        }
                                        else {
                                            iter.add((CIMInstance)iterSCSIArbitraryLogicalUnit.next());
                                        }
                                    }
                                }
                            } // for (LUPathObject luPath...)
                        } // if (-1 != sPortID && -1 != sHostGroupID)
                    }
                }
                // verify the objectName is a valid class name...
                else if (objectName.getObjectName().equalsIgnoreCase(cnSCSIArbitraryLogicalUnit) && (null == role || role.equalsIgnoreCase(pnSCSIArbitraryLogicalUnit)) &&
                                (null == resultRole || resultRole.equalsIgnoreCase(pnSCSIPC))) {
                    // Reverse direction: objectName is a logical unit, and the controllers that
                    // expose it are wanted.
                    if(!shouldTestInst || getReference2Instrumentation().instanceExists(objectName)) {
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
                        // need to get LUPath from device number in the instance
                        CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID");
                        if (null != cpDeviceID) {
                            String deviceID = (String) cpDeviceID.getValue();
                            if (null != deviceID) {
                                // getDevIdStringValues splits the DeviceID into three numbers,
                                // used as DKC, CU and LDEV for the path lookup; a -1 in any of
                                // them means the DeviceID could not be decoded, and no lookup
                                // happens.
                                short[] deviceIDValues = BaseDeviceNumber.getDevIdStringValues(deviceID);
                                if (-1 != deviceIDValues[0] && -1 != deviceIDValues[1] && -1 != deviceIDValues[2]) {
                                    CommonClassAsList<LUPathObject> callback = new CommonClassAsList<LUPathObject>();
                                    // This overload looks up LU paths by the three device-number
                                    // parts rather than by port.
                                    LUPathObject.getLUPaths(device.getRMIObject(), callback, deviceIDValues[0], deviceIDValues[1], deviceIDValues[2]);
                                    LinkedList<LUPathObject> luPaths = callback.getReturnValue();

                                    for (LUPathObject luPath = luPaths.poll(); luPath != null; luPath = luPaths.poll()) {
                                        short portID = luPath.getSPort();
                                        short domainID = luPath.getSHostGrp();
                                        // The controller number for the port is needed to rebuild
                                        // the controller's ElementName.
                                        short ctrID = PortandHostGroupInfo.getCtrIDUsingPortID(portID, device.getSerialNumber());

                                        // The controller is matched by DeviceID
                                        // "<port>.<hostgroup>" and ElementName "<storage system
                                        // name>.<controller id>". For port 3, host group 5 and
                                        // controller 1 these are "3.5" and the storage system name
                                        // followed by ".1".
                                        String spcDeviceID = portID + "." + domainID;
                                        String spcSystemName = device.getStorageSystemName() + "." + ctrID;

                                        Hashtable<String, Object> expectedValues = new Hashtable<String, Object>();
                                        expectedValues.put("DeviceID", spcDeviceID);
                                        expectedValues.put("ElementName", spcSystemName);

                                        CustomCloseableIterator<?> iterSCSIPC;
                                        if(isObjectPath) {
                                            iterSCSIPC = new CustomCloseableIterator<CIMObjectPath>();
                                        }
                                        else {
                                            iterSCSIPC = new CustomCloseableIterator<CIMInstance>();
                                        }
                                        // Enumerates the controllers that match the derived
                                        // DeviceID and ElementName and copies each result into
                                        // iter.
                                        getReference1Instrumentation().enumerate(
                                                iterSCSIPC, 
                                                objectName, 
                                                propertyList, 
                                                null, 
                                                null,
                                                continueOnError, 
                                                isObjectPath, 
                                                expectedValues, 
                                                null);
                                        while (iterSCSIPC.hasNext()) {                                

                                            if(isObjectPath) {
                                                iter.add((CIMObjectPath)iterSCSIPC.next());
                                            }
                                            else {
                                                iter.add((CIMInstance)iterSCSIPC.next());
                                            }
                                        }
                                    } // for (LUPathObject luPath = luPaths.poll()...)
                                } // if (-1 != deviceIDValues[0] && -1 != deviceIDValues[1] && -1 != deviceIDValues[2])

                            }
                        } // if (null != cpDeviceID)
                    }
                }
            }

            // Marking the iterator done tells the consumer that all results, possibly none, have
            // been added.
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
            // Any non-WBEM failure, including runtime errors from casts or lookups, reaches the
            // caller as CIM_ERR_FAILED with the original as its cause.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);

            if (null != iter) {
                iter.setException(we);
                iter.close();
            }

            throw we;
        }
    }

    /**
     * Receives one port/host-group record at a time during a full enumeration and emits every
     * association that record's controller takes part in. The iterator, object path, property list
     * and path/instance flag reach the IteratorCallbackIMPL base through the constructor.
     */
    private class CallbackHandler<E extends PortandHostGroupInfo> extends IteratorCallbackIMPL<E> {

        protected CallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op, String[] propertyList) {
            super(iter, isObjectPath, refInfo, op, propertyList);
        }

        /**
         * Returns false only when the shared iterator is already closed. Otherwise it processes
         * the record and returns true even if processing failed, because errors are reported by
         * setting the exception on the iterator and closing it rather than by throwing.
         */
        @Override
        public boolean returnItem(E item) {
            boolean ret = true;

            if (!mIter.isClosed()) {
                try {
                    PortandHostGroupInfo hostGroupInfo = (PortandHostGroupInfo) item;
                    // The device mapping is found from the record's serial number, since there is
                    // no controller object path to resolve it from.
                    RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(hostGroupInfo.getSerialNumber());
                    short port = hostGroupInfo.getPortID();
                    short hostGroup = hostGroupInfo.getHostgroupID();
                    mLogger.info("Looking up LUPath PortID:HostGroupID" + port + ":" + hostGroup);
                    CommonClassAsList<LUPathObject> callback = new CommonClassAsList<LUPathObject>();
                    LUPathObject.getLUPaths(device.getRMIObject(), callback, port);
                    LinkedList<LUPathObject> luPaths = callback.getReturnValue();
                    callback = null;
                    mLogger.info("Found " + luPaths.size() + " LUPaths for port");
                    for (LUPathObject luPath = luPaths.poll(); luPath != null; luPath = luPaths.poll()) {
                        mLogger.info("Seeing if hostGroup(" + hostGroup + ") equal luPath hostGroup(" + luPath.getSHostGrp() + ")");
                        // LU paths of other host groups on the same port are skipped, with only a
                        // log message.
                        if (hostGroup == luPath.getSHostGrp()) {
                            short ldkc = luPath.getDKC();
                            short cu = luPath.getCU();
                            short ldev = luPath.getLDEV();
                            String lunDN = luPath.getLunString();

                            // Builds the controller path from the record; its SystemName key
                            // becomes the search key for logical units.
                            CIMObjectPath opSCSIpc = getReference1Instrumentation().generateObjectPath(mOP, hostGroupInfo);

                            Hashtable<String, Object> expectedValues = getReference2SearchProperties(opSCSIpc);
                            long dn = BaseDeviceNumber.makeUniqueDN(ldkc, cu, ldev);
                            String deviceID = String.valueOf(dn);
                            expectedValues.put("DeviceID", deviceID);

                            CIMObjectPath opSCSIPC = getReference1Instrumentation().generateObjectPath(mOP, hostGroupInfo);

                            // The logical unit lookup always runs in path mode with
                            // continueOnError false, because only the unit's path is needed to
                            // build the association, whether the caller wanted paths or instances.
                            CustomCloseableIterator<CIMObjectPath> iterSCSIArbitraryLogicalUnit = new CustomCloseableIterator<CIMObjectPath>();
                            mLogger.info("Calling " + getReference2ClassName() + " looking for DeviceNumber: " + deviceID);
                            getReference2Instrumentation().enumerate(
                                    iterSCSIArbitraryLogicalUnit, 
                                    mOP, 
                                    null, 
                                    null, 
                                    null,
                                    false, 
                                    true, 
                                    expectedValues, 
                                    null);
                            mLogger.info((iterSCSIArbitraryLogicalUnit.hasNext() ? "Found" : "Did not find") + " instances of " + getReference2ClassName());
                            while (iterSCSIArbitraryLogicalUnit.hasNext()) {
                                CIMObjectPath opSCSIArbitraryLogicalUnit = iterSCSIArbitraryLogicalUnit.next();

                                if (mIsObjectPath) {
                                    mIter.add(generateObjectPath(mOP, opSCSIPC, opSCSIArbitraryLogicalUnit));
                                } else {
                                    // Each instance carries this LU path's LUN string as
                                    // DeviceNumber and is trimmed to the requested properties.
                                    CIMInstance ci = generateInstance(mOP, opSCSIPC, opSCSIArbitraryLogicalUnit, lunDN);
                                    mIter.add(ci.filterProperties(mPropertyList));
                                }

                            }
                        } else { // if (hostGroup == luPath.getSHostGrp())
                            mLogger.info("No match, getting next luPath");
                        }
                    } // for (LUPathObject luPath = luPaths.poll()...)
                } catch (Throwable t) {
                    // The failure is wrapped as CIM_ERR_FAILED and stored on the shared iterator,
                    // which is then closed; later records see isClosed() as true and return false
                    // without work.
                    WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);

                    mIter.setException(we);
                    mIter.close();
                } finally {
                    // Runs after both success and the catch above, marking the iterator done at
                    // the end of each record unless it already reports done.
                    if (!mIter.isDone()) {
                        mIter.done();
                    }
                }
            } else {
                ret = false;
            }
            return ret;
        }
    }

    /**
     * Enumerates every association on every managed device. One PassthruIterator wraps the
     * caller's iterator and is shared by the callbacks of all devices. getPortandHostGroupInfo
     * feeds each port/host-group record to the callback, which writes results as it finds them.
     * The same wrap-and-rethrow error handling as assocEnumerate applies.
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
        // get all the devices
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
        PassthruIterator<?> deviceIter = new PassthruIterator<>(iter);

        try {
            for (RMIObjectMapping device : devices) {
                // A new callback is made for each device, but every one of them writes to the same
                // deviceIter.
                CallbackHandler<PortandHostGroupInfo> callback = new CallbackHandler<PortandHostGroupInfo>(deviceIter, isObjectPath, refInfo, op, propertyList);

                // Get the PortandHostGroupInfo, and instances will be posted
                // from the call back.
                PortandHostGroupInfo.getPortandHostGroupInfo(device.getRMIObject(), callback, device.getStorageSystemName(), false, continueOnError);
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
            // Marks the caller's iterator done unless an exception path above has already closed
            // it.
            if (null != iter && !iter.isClosed()) {
                iter.done();
            }
        }
    }

    /**
     * Builds the association instance on the path generateObjectPath derives from the two
     * references, reusing that path's two reference keys as properties. DeviceAccess is always the
     * constant UINT16_TWO and DeviceNumber is the LUN string passed in; both are created as
     * non-key properties.
     */
    public CIMInstance generateInstance(CIMObjectPath opObjectName, CIMObjectPath opSCSIPC, CIMObjectPath opSCSIArbitraryLogicalUnit, String lunDN) throws Exception {
        CIMObjectPath opAssoc = generateObjectPath(opObjectName, opSCSIPC, opSCSIArbitraryLogicalUnit);

        CIMProperty<?> cpOpSCSIPC = opAssoc.getKey(getReference1PropertyName());
        CIMProperty<?> cpOpSCSIArbitraryLogicalUnit = opAssoc.getKey(getReference2PropertyName());

        // static values
        UnsignedInteger16 deviceAccess = ProviderConstants.UINT16_TWO;

        CIMProperty<?>[] props = new CIMProperty[]{
            cpOpSCSIPC,
            cpOpSCSIArbitraryLogicalUnit,
            new CIMProperty<UnsignedInteger16>("DeviceAccess", CIMDataType.UINT16_T, deviceAccess, false),
            new CIMProperty<String>("DeviceNumber", CIMDataType.STRING_T, lunDN, false)
        };

        return new CIMInstance(opAssoc, props);
    }

    /**
     * Must return one instance that matches opObjectName and fills
     * only those properties that are in the propertyList.
     * 
     * If the instance cannot be found a CIM_ERR_NOT_FOUND WBEMException is thrown.
     * 
     * @param opObjectName
     * @param propertyList
     * @return
     * @throws WBEMException
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath opObjectName, String[] propertyList) throws WBEMException {
        try {
            String pnSCSIPC = getReference1PropertyName();
            // A missing reference key yields null here, and the method then falls through to
            // CIM_ERR_NOT_FOUND.
            CIMObjectPath opSCSIPC = (opObjectName.getKey(pnSCSIPC) != null) ? (CIMObjectPath) opObjectName.getKey(pnSCSIPC).getValue() : null;

            String pnSCSIArbitraryLogicalUnit = getReference2PropertyName();
            CIMObjectPath opSCSIArbitraryLogicalUnit = (opObjectName.getKey(pnSCSIArbitraryLogicalUnit) != null) ? (CIMObjectPath) opObjectName.getKey(pnSCSIArbitraryLogicalUnit).getValue() : null;

            if (null != opSCSIPC && null != opSCSIArbitraryLogicalUnit) {
                RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opSCSIPC, "SystemName");

                short sPort = -1;
                short sHostGroup = -1;

                // Fetching both referenced instances confirms that each exists; a not-found error
                // from either is rethrown below as not-found for the association path itself.
                CIMInstance instSCSIPC = getReference1Instrumentation().getInstance(opSCSIPC, null);
                CIMInstance instSCSIArbitraryLogicalUnit = getReference2Instrumentation().getInstance(opSCSIArbitraryLogicalUnit, null);

                CIMProperty<?> cpSCSIPCDeviceID = opSCSIPC.getKey("DeviceID");
                CIMProperty<?> cpSCSIPCSystemName = opSCSIPC.getKey("SystemName");

                CIMProperty<?> cpSCSIArbitraryLogicalUnitDeviceID = opSCSIArbitraryLogicalUnit.getKey("DeviceID");
                // A missing DeviceID on the logical unit leaves null here, which never equals a
                // generated number, so the search ends in not-found.
                String cvSCSIArbitraryLogicalUnitDeviceID = (null != cpSCSIArbitraryLogicalUnitDeviceID) ? (String) cpSCSIArbitraryLogicalUnitDeviceID.getValue() : null;

                if (null != cpSCSIPCDeviceID && null != cpSCSIPCSystemName) {
                    String cvSCSIPCDeviceID = (String) cpSCSIPCDeviceID.getValue();
                    String port = ProviderLibs.getAllButEndString(cvSCSIPCDeviceID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                    String hostGroup = ProviderLibs.getEndString(cvSCSIPCDeviceID, ProviderConstants.ID_SEPERATOR_AS_CHAR);

                    try {
                        sPort = Short.parseShort(port);
                        sHostGroup = Short.parseShort(hostGroup);
                    } catch (IllegalArgumentException iae) {
                        // not a valid NN string..no port or hostgroup
                    }
                } // if (null != cpSCSIPCDeviceID && null !=
                // cpSCSIPCSystemName)

                if (-1 != sPort && -1 != sHostGroup) {
                    // Scans the port's LU paths for one in the same host group whose device number
                    // text equals the logical unit's DeviceID; the first match returns, so any
                    // later duplicates are never looked at.
                    CommonClassAsList<LUPathObject> callback = new CommonClassAsList<LUPathObject>();
                    LUPathObject.getLUPaths(device.getRMIObject(), callback, sPort);
                    LinkedList<LUPathObject> luPaths = callback.getReturnValue();
                    callback = null;
                    for (LUPathObject luPath = luPaths.poll(); luPath != null; luPath = luPaths.poll()) {
                        // check host group first...
                        if (sHostGroup == luPath.getSHostGrp()) {
                            short ldkc = luPath.getDKC();
                            short cu = luPath.getCU();
                            short ldev = luPath.getLDEV();
                            String dn = String.valueOf(BaseDeviceNumber.makeUniqueDN(ldkc, cu, ldev));

                            if (dn.equals(cvSCSIArbitraryLogicalUnitDeviceID)) {
                                String lunDN = luPath.getLunString();
                                // The association is built from the object paths of the fetched
                                // instances rather than from the reference keys the caller
                                // supplied.
                                CIMInstance instAssoc = generateInstance(opObjectName, instSCSIPC.getObjectPath(), instSCSIArbitraryLogicalUnit.getObjectPath(), lunDN);

                                return instAssoc.filterProperties(propertyList);
                            }
                        } // if (sHostGroup == luPath.getSHostGrp())
                    } // for (LUPathObject luPath = luPaths.poll()...)
                } // if (-1 != sPort && -1 != sHostGroup)

            }
        } catch (WBEMException we) {
            // Not-found is rethrown with the association path as its message; other WBEM errors
            // pass through unchanged.
            if (we.getID() == WBEMException.CIM_ERR_NOT_FOUND) {
                throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
            } else {
                throw we;
            }
        } catch (Throwable t) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
        }

        // if we made it this far, we need to throw an exception.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
    }

    /**
     * The search keys for finding a controller's logical units consist only of SystemName, copied
     * from the controller path.
     */
    @Override
    public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opRef1) {
        Hashtable<String, Object> ret = new Hashtable<String, Object>();

        CIMProperty<?> cpSysName = opRef1.getKey("SystemName");

        ret.put("SystemName", (null != cpSysName ? ((String) cpSysName.getValue()) : null));

        return ret;
    }

    /**
     * Maps six exact query strings, compared ignoring case, onto three listen flags: the
     * CIM_ProtocolControllerForUnit query and the association-specific query both drive the same
     * add, delete or modify flag. Any other query changes nothing. The LU path cache callback is
     * registered only when isListening() goes from false to true across this call and unregistered
     * only when it goes from true to false, so repeated starts or stops do not register twice.
     */
    @Override
    public void processIndicationFilter(String query, boolean startListening) {
        // Captured before any flag changes so that the transition checked at the end can be
        // detected.
        boolean oldListenState = isListening();
        
        if ("SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_ProtocolControllerForUnit".equalsIgnoreCase(query)) {
            if (startListening) {
                this.setListen4InstAdd(true);
            } else {
                this.setListen4InstAdd(false);
            }
        } else if ("SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_ProtocolControllerForUnit".equalsIgnoreCase(query)) {
            if (startListening) {
                this.setListen4InstDel(true);
            } else {
                this.setListen4InstDel(false);
            }
        } else if ("SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_ProtocolControllerForUnit".equalsIgnoreCase(query)) {
            if (startListening) {
                this.setListen4InstMod(true);
            } else {
                this.setListen4InstMod(false);
            }
        } else if ("SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_SCSIPCForSCSIArbitraryLogicalUnit".equalsIgnoreCase(query)) {
            if (startListening) {
                this.setListen4InstAdd(true);
            } else {
                this.setListen4InstAdd(false);
            }
        } else if ("SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_SCSIPCForSCSIArbitraryLogicalUnit".equalsIgnoreCase(query)) {
            if (startListening) {
                this.setListen4InstDel(true);
            } else {
                this.setListen4InstDel(false);
            }
        } else if ("SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_SCSIPCForSCSIArbitraryLogicalUnit".equalsIgnoreCase(query)) {
            if (startListening) {
                this.setListen4InstMod(true);
            } else {
                this.setListen4InstMod(false);
            }
        }
        if (!oldListenState && this.isListening()) {
            // register callback
            CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.LUPATH, this, null);
        } else if (oldListenState && !this.isListening()) {
            // unregister callback
            CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.LUPATH, this, null);
        }
    }

    /**
     * Called by the cache when an LU path is added. It delivers a creation indication only when
     * someone is listening and the path's device number is a command device. The cast assumes an
     * LU path object, matching the LUPATH registration; any failure, including a failed cast, is
     * logged at SEVERE, and no exception reaches the cache caller.
     */
    @Override
    public <T extends Serializable> void cacheItemAdded(T pObj) {
        // if there is no one listening, don't generate the indication.
        if (this.isListening()) {
            try {
                // need to find out what type of object we have.

                LUPathObject luPath = (LUPathObject) pObj;
                DeviceNumber dn = luPath.getDeviceNumber();

                if (null != dn) {
                    if (dn.isCommandDevice()) {
                        // create reference objects
                        CIMObjectPath opNamespace = new CIMObjectPath(null, null, null, ProviderLibs.getImplementationNamespace(), "", null);

                        // The controller id derived from the port and serial number selects the
                        // port/host-group record that the controller path is built from.
                        short ctrID = PortandHostGroupInfo.getCtrIDUsingPortID(luPath.getSPort(), luPath.getSerialNumber());
                        PortandHostGroupInfo pghi = ProviderLibs.checkForPortNHostGrp(ctrID, luPath);

                        // Both reference paths are built on a namespace-only path, so the
                        // indication's source instance names objects in the implementation
                        // namespace with no host.
                        CIMObjectPath opSCSIPC = getReference1Instrumentation().generateObjectPath(opNamespace, pghi);
                        CIMObjectPath opSCSIArbitraryLU = getReference2Instrumentation().generateObjectPath(opNamespace, dn);

                        CIMInstance sourceInstance = generateInstance(opNamespace, opSCSIPC, opSCSIArbitraryLU, 
                                luPath.getLunString());

                        // get the base indication instance 'template' instance
                        // from this helper and send it off.
                        IndicationHelper helper = new IndicationHelper(this.mHandle);

                        // create the indication and deliver it!
                        CIMInstance indication = helper.createInstCreationInstance(sourceInstance);
                        this.mHandle.deliverEvent(indication, null);
                    }
                }
            } catch (Throwable t) {
                mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_SCSIPCForSCSIArbitraryLogicalUnit added indication instance", t);
            }
        }
    }

    /**
     * Works like cacheItemAdded for removed LU paths, with the same listening and command-device
     * checks and the same reference building, but wraps the result as a deletion indication.
     */
    @Override
    public <T extends Serializable> void cacheItemDeleted(T pObj) {
        // if there is no one listening, don't generate the indication.
        if (this.isListening()) {
            try {
                // need to find out what type of object we have.

                LUPathObject luPath = (LUPathObject) pObj;
                DeviceNumber dn = luPath.getDeviceNumber();

                if (null != dn) {
                    if (dn.isCommandDevice()) {
                        // create reference objects
                        CIMObjectPath opNamespace = new CIMObjectPath(null, null, null, ProviderLibs.getImplementationNamespace(), "", null);

                        short ctrID = PortandHostGroupInfo.getCtrIDUsingPortID(luPath.getSPort(), luPath.getSerialNumber());
                        PortandHostGroupInfo pghi = ProviderLibs.checkForPortNHostGrp(ctrID, luPath);

                        CIMObjectPath opSCSIPC = getReference1Instrumentation().generateObjectPath(opNamespace, pghi);
                        CIMObjectPath opSCSIArbitraryLU = getReference2Instrumentation().generateObjectPath(opNamespace, dn);

                        CIMInstance sourceInstance = generateInstance(opNamespace, opSCSIPC, opSCSIArbitraryLU, 
                                luPath.getLunString());

                        // get the base indication instance 'template' instance
                        // from this helper and send it off.
                        IndicationHelper helper = new IndicationHelper(this.mHandle);

                        // create the indication and deliver it!
                        CIMInstance indication = helper.createInstDeletionInstance(sourceInstance);
                        this.mHandle.deliverEvent(indication, null);
                    }
                }
            } catch (Throwable t) {
                mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_SCSIPCForSCSIArbitraryLogicalUnit deleted indication instance", t);
            }
        }
    }

    /**
     * LU path modifications produce no indication here, even when the modification flag is set.
     */
    @Override
    public <T extends Serializable> void cacheItemModified(T pObj) {
        // NA
    }

    /**
     * Returns the association objects themselves (paths or instances) that refer to objectName,
     * rather than the far ends. There is no resultRole, and the starting object's existence is
     * always confirmed with getInstance. A WBEMException from that check is treated as "no such
     * object", giving an empty result rather than an error.
     */
    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role,
            String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError,
            boolean isObjectPath) throws WBEMException {
        try {
            // get class and property names
            String cnSCSIPC = getReference1ClassName();
            String cnSCSIArbitraryLogicalUnit = getReference2ClassName();
            String pnSCSIPC = getReference1PropertyName();
            String pnSCSIArbitraryLogicalUnit = getReference2PropertyName();

            // verify the assoc name is correct.
            if (null != assocName && "HITACHI_SCSIPCForSCSIArbitraryLogicalUnit".equalsIgnoreCase(assocName.getObjectName())) {
                // verify the objectName is a valid class name...
                if (objectName.getObjectName().equalsIgnoreCase(cnSCSIPC) && (null == role || role.equalsIgnoreCase(pnSCSIPC))) {
                    // join class is looking for Ref2's
                    // make sure the Ref1 object exists by calling the getInstance method... an expensive operation, but we need verification :(.
                    CIMInstance instSCSIPC = null;

                    try {
                        // Only WBEMException is caught here; any other Throwable from the lookup
                        // reaches the outer handler and fails the whole call.
                        instSCSIPC = getReference1Instrumentation().getInstance(objectName, null);
                    } catch (WBEMException we) {
                        instSCSIPC = null;
                    }

                    if (null != instSCSIPC) {
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");

                        short sPortID = -1;
                        short sHostGroupID = -1;
                        CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID");
                        if (null != cpDeviceID) {
                            String cvDeviceID = (String) cpDeviceID.getValue();
                            String portID = ProviderLibs.getAllButEndString(cvDeviceID,ProviderConstants.ID_SEPERATOR_AS_CHAR);
                            String hostGroup = ProviderLibs.getEndString(cvDeviceID,ProviderConstants.ID_SEPERATOR_AS_CHAR);

                            try {
                                sPortID = Short.parseShort(portID);
                                sHostGroupID = Short.parseShort(hostGroup);
                            } catch (IllegalArgumentException iae) {
                                // not a valid NN string..no port or hostgroup
                            }
                        }
                        if (-1 != sPortID && -1 != sHostGroupID) {
                            CommonClassAsList<LUPathObject> callback = new CommonClassAsList<LUPathObject>();
                            LUPathObject.getLUPaths(device.getRMIObject(), callback, sPortID);
                            LinkedList<LUPathObject> luPaths = callback.getReturnValue();
                            callback = null;
                            for (LUPathObject luPath = luPaths.poll(); luPath != null; luPath = luPaths.poll()) {
                                // check host group first...
                                if (sHostGroupID == luPath.getSHostGrp()) {
                                    short ldkc = luPath.getDKC();
                                    short cu = luPath.getCU();
                                    short ldev = luPath.getLDEV();
                                    long dn = BaseDeviceNumber.makeUniqueDN(ldkc, cu, ldev);
                                    // The LU path's LUN string becomes DeviceNumber on each
                                    // generated instance.
                                    String lunDN = luPath.getLunString();


                                    Hashtable<String, Object> expectedValues = getReference2SearchProperties(objectName);
                                    String deviceID = String.valueOf(dn);
                                    expectedValues.put("DeviceID", deviceID);

                                    // Logical units are fetched as paths only, since the
                                    // association refers to them by path.
                                    CustomCloseableIterator<CIMObjectPath> iterSCSIArbitraryLogicalUnit = new CustomCloseableIterator<CIMObjectPath>();
                                    getReference2Instrumentation().enumerate(
                                            iterSCSIArbitraryLogicalUnit, 
                                            objectName, 
                                            null, 
                                            null, 
                                            null,
                                            continueOnError, 
                                            true, 
                                            expectedValues, 
                                            null);
                                    while (iterSCSIArbitraryLogicalUnit.hasNext()) {


                                        if(isObjectPath) {
                                            // The controller reference is the path of the fetched
                                            // instance, so its keys come from the controller
                                            // instrumentation rather than from objectName.
                                            iter.add(generateObjectPath(objectName, instSCSIPC.getObjectPath(), iterSCSIArbitraryLogicalUnit.next()));
                                        }
                                        else {
                                            CIMInstance instAssoc = generateInstance(objectName, instSCSIPC.getObjectPath(), iterSCSIArbitraryLogicalUnit.next(), lunDN);

                                            iter.add(instAssoc.filterProperties(propertyList));
                                        }
                                    }
                                } // if (sHostGroupID == luPath.getSHostGrp())
                            } // for (LUPathObject luPath = luPaths.poll()...)
                        } // if (-1 != sPortID && -1 != sHostGroupID)
                    } // if (null != instSCSIPC)
                }
                // verify the objectName is a valid class name...
                else if (objectName.getObjectName().equalsIgnoreCase(cnSCSIArbitraryLogicalUnit) && (null == role || role.equalsIgnoreCase(pnSCSIArbitraryLogicalUnit))) {
                    // join class is looking for Ref1's
                    // make sure the Ref2 object exists by calling the getInstance method... an expensive operation, but we need verification :(.
                    CIMInstance instSCSIArbitraryLogicalUnit = null;

                    try {
                        instSCSIArbitraryLogicalUnit = getReference2Instrumentation().getInstance(objectName, null);
                    } catch (WBEMException we) {
                        instSCSIArbitraryLogicalUnit = null;
                    }

                    if (null != instSCSIArbitraryLogicalUnit) {
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");

                        // need to get LUPath from device number in the instance
                        CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID");
                        if (null != cpDeviceID) {
                            String deviceID = (String) cpDeviceID.getValue();
                            if (null != deviceID) {
                                short[] deviceIDValues = BaseDeviceNumber.getDevIdStringValues(deviceID);
                                if (-1 != deviceIDValues[0] && -1 != deviceIDValues[1] && -1 != deviceIDValues[2]) {
                                    CommonClassAsList<LUPathObject> callback = new CommonClassAsList<LUPathObject>();
                                    LUPathObject.getLUPaths(device.getRMIObject(), callback, deviceIDValues[0], deviceIDValues[1], deviceIDValues[2]);
                                    LinkedList<LUPathObject> luPaths = callback.getReturnValue();

                                    for (LUPathObject luPath = luPaths.poll(); luPath != null; luPath = luPaths.poll()) {
                                        short portID = luPath.getSPort();
                                        short domainID = luPath.getSHostGrp();
                                        // The controller's ElementName is rebuilt from the storage
                                        // system name and this controller number, in the same way
                                        // as in assocEnumerate.
                                        short ctrID = PortandHostGroupInfo.getCtrIDUsingPortID(portID, device.getSerialNumber());
                                        String lunDN = luPath.getLunString();


                                        String spcDeviceID = portID + "." + domainID;
                                        String spcSystemName = device.getStorageSystemName() + "." + ctrID;

                                        Hashtable<String, Object> expectedValues = new Hashtable<String, Object>();
                                        expectedValues.put("DeviceID", spcDeviceID);
                                        expectedValues.put("ElementName", spcSystemName);

                                        CustomCloseableIterator<CIMObjectPath> iterSCSIPC = new CustomCloseableIterator<CIMObjectPath>();
                                        // Controllers are fetched in path mode, filtered by the
                                        // derived DeviceID and ElementName, and each one is paired
                                        // with the confirmed logical unit.
                                        getReference1Instrumentation().enumerate(
                                                iterSCSIPC, 
                                                objectName, 
                                                propertyList, 
                                                null, 
                                                null,
                                                continueOnError, 
                                                true, 
                                                expectedValues, 
                                                null);
                                        while (iterSCSIPC.hasNext()) {


                                            if(isObjectPath) {
                                                iter.add(generateObjectPath(objectName, iterSCSIPC.next(), instSCSIArbitraryLogicalUnit.getObjectPath()));
                                            }
                                            else {
                                                CIMInstance instAssoc = generateInstance(objectName, iterSCSIPC.next(), instSCSIArbitraryLogicalUnit.getObjectPath(), lunDN);

                                                iter.add(instAssoc.filterProperties(propertyList));
                                            }
                                        }
                                    } // for (LUPathObject luPath = luPaths.poll()...)
                                } // if (-1 != deviceIDValues[0] && -1 != deviceIDValues[1] && -1 != deviceIDValues[2])
                            } // if (null != deviceID)
                        } // if (null != cpDeviceID)
                    } // if (null != instSCSIArbitraryLogicalUnit)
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
            // Unlike the other handlers, this one also logs unexpected failures at SEVERE before
            // wrapping and rethrowing them.
            mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }

            throw we;
        }
    }
}
