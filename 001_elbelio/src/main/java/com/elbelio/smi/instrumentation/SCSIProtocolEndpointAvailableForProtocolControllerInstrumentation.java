/*
 * Serves a CIM association that links SCSI protocol endpoints, known by an FC port WWN, with the
 * SCSI protocol controllers on the same port, and turns port cache changes into creation and
 * deletion indications. Both directions go through FCPort.find. From an endpoint, the WWN finds
 * the port and its port number selects controllers. From a controller, the port number taken from
 * DeviceID finds the port and its WWN selects endpoints. Results come from enumerate calls
 * delegated to the two end instrumentations with search properties and, for references, a
 * ReferenceInfo. processIndicationFilter sets the listening state and registers this object for
 * PORT and PORTHOSTGROUP cache callbacks, and the cacheItem methods act only while listening.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.ws.wbem.jserver.JServerProperties;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Each public enumeration either hands its iterator to a delegate enumerate call, which then
 * finishes it, or marks it done itself. On error the iterator receives the exception and is
 * closed, and then the WBEMException is rethrown.
 */
public class SCSIProtocolEndpointAvailableForProtocolControllerInstrumentation extends BaseAssocInstrumentation implements CacheUpdateNotifier {

    protected SCSIProtocolEndpointAvailableForProtocolControllerInstrumentation() {

        // Argument order defines the ends. The endpoint class with role AvailableSAP and its
        // instrumentation, looked up by class name, is end 1. The controller class with role
        // ManagedElement and its instrumentation is end 2. This matches how the code below pairs
        // getReference1 calls with endpoints and getReference2 calls with controllers.
        super("HITACHI_SCSIProtocolEndpointAvailableForProtocolController", "HITACHI_SCSIProtocolEndpoint",
                "AvailableSAP", BaseInstrumentation.getInstrumentationInstance(
                        "com.elbelio.smi.instrumentation.SCSIProtocolEndpointInstrumentation"), "HITACHI_SCSIProtocolController",
                "ManagedElement",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SCSIProtocolControllerInstrumentation"));
    }

    /**
     * Returns the far end of the association for objectName. A null role or resultRole matches
     * anything; a non-null one must equal the role of the source end or the result end. For
     * example, role AvailableSAP with an endpoint path returns its controllers, while role
     * ManagedElement with the same path returns nothing. With shouldTestInst set, a source that
     * does not exist gives an empty, finished iterator.
     */
    @Override
    public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass,
            String role, String resultRole, String[] propertyList, String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath, boolean shouldTestInst) throws WBEMException {

        try {
            // Cleared only when the work is handed to a call that finishes iter itself; otherwise
            // iter is marked done below so the caller gets a finished, empty result.
            boolean needToCloseIter = true;

            // Check if we know how to process this
            if (null != assocName && "HITACHI_SCSIProtocolEndpointAvailableForProtocolController".equalsIgnoreCase(assocName.getObjectName())) {
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
                        && (null == role || role.equalsIgnoreCase(getReference1PropertyName()))
                        && (null == resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName()))) {
                    if (!shouldTestInst || getReference1Instrumentation().instanceExists(objectName)) {
                        // getSCSIPCForSCSIEndPt finishes iter in both of its outcomes, so it must
                        // not also be marked done here.
                        needToCloseIter = false;
                        getSCSIPCForSCSIEndPt(iter, objectName, propertyList);
                    }
                } else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
                        && (null == role || role.equalsIgnoreCase(getReference2PropertyName()))
                        && (null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName()))) {
                    if (!shouldTestInst || getReference2Instrumentation().instanceExists(objectName)) {

                        // Get the SCSI endpoint that is associated with this protocol controller, which means I have to
                        // use the WWN and devid to get the FC port to which both belong
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");

                        String strDevID = (String) objectName.getKeyValue("DeviceID");

                        // The port number comes from DeviceID. The text getAllButEndString returns
                        // for the ID separator must parse as a short, or Short.parseShort throws
                        // and the catch-all below reports CIM_ERR_FAILED.
                        String portID = ProviderLibs.getAllButEndString(strDevID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                        FCPort fcPort = FCPort.find(Short.parseShort(portID), FCPort.PortTypeRequested.OPEN, device.getRMIObject());

                        // When no matching port is found, needToCloseIter stays set, so the caller
                        // receives an empty result rather than an error.
                        if (null != fcPort) {
                            // Found our FC port, now set up the search criteria
                            Hashtable<String, Object> ref1SearchProps = new Hashtable<String, Object>();
                            // Endpoints are selected by the port WWN in Name and the storage
                            // system name in ElementName, the inverse of the PortID lookup in
                            // getSCSIPCForSCSIEndPt.
                            ref1SearchProps.put("Name", fcPort.getPortWWN());
                            ref1SearchProps.put("ElementName", device.getStorageSystemName());

                            CIMObjectPath opReference2 = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName
                                    .getPort(), objectName.getNamespace(), getReference2ClassName(), null);
                            // Endpoints go straight into the caller's iterator with the request's
                            // property list and filter, so they form the association result, and
                            // this delegate finishes iter.
                            getReference1Instrumentation().enumerate(iter, opReference2, propertyList, filterQueryLanguage, filterQuery,
                                    continueOnError, isObjectPath, ref1SearchProps, null);
                            needToCloseIter = false;
                        } else {
                            mLogger.log(Level.WARNING, "{0} does not have a matching FCPort", objectName);
                        }
                    }
                }
            }

            if (null != iter && needToCloseIter) {
                iter.done();
            }
        } catch (WBEMException we) {
            // The consumer of iter sees the failure through setException and close, and the
            // exception is still rethrown to this caller.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            // Any other failure, such as a DeviceID part that is not a short, is wrapped as
            // CIM_ERR_FAILED with the original kept as the cause.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }

    /**
     * Reached for new cache items only after processIndicationFilter has registered this object.
     * Each association instance found for the item becomes an InstCreation indication.
     */
    @Override
    public <T extends Serializable> void cacheItemAdded(T pObj) {
        if (isListening()) {
            try {
                handleCacheModifyEvent(pObj, true);
            } catch (Throwable t) {
                // Failures are logged and not rethrown, so an item that cannot be converted does
                // not throw back into the cache updater that called this method.
                mLogger
                        .log(
                                Level.SEVERE,
                                "Caught exception trying to generate a HITACHI_SCSIProtocolEndpointAvailableForProtocolController added indication instance",
                                t);
            }
        }
    }

    /**
     * Same flow as cacheItemAdded, but it posts InstDeletion indications.
     */
    @Override
    public <T extends Serializable> void cacheItemDeleted(T pObj) {
        if (isListening()) {
            try {
                handleCacheModifyEvent(pObj, false);
            } catch (Throwable t) {
                mLogger
                        .log(
                                Level.SEVERE,
                                "Caught exception trying to generate a HITACHI_SCSIProtocolEndpointAvailableForProtocolController deleted indication instance",
                                t);
            }
        }
    }

    /**
     * Modified cache items produce no indication from this association.
     */
    @Override
    public <T extends Serializable> void cacheItemModified(T pObj) {
    }

    /**
     * Lists every endpoint–controller pair. A background thread enumerates all endpoints into an
     * intermediate iterator while this thread reads them. For each endpoint it looks up the
     * controllers through getSCSIPCForSCSIEndPt and adds one association path or instance per
     * pair.
     */
    @Override
    public void enumerate(final CustomCloseableIterator<?> iter, CIMObjectPath objectName, String[] propertyList,
            String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
            Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {

        try {
            final CIMObjectPath opReference1 = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(),
                    objectName.getNamespace(), getReference1ClassName(), null);

            // Get a list of the SCSI endpoints in this namespace
            final CustomCloseableIterator<CIMInstance> scsiEndPtiter = new CustomCloseableIterator<CIMInstance>();
            // The producer reports failures through scsiEndPtiter.setException instead of
            // throwing, because an exception on this thread would not reach the caller. Failures
            // that are not WBEMException are wrapped as CIM_ERR_FAILED.
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        BaseInstrumentation.mLogger.log(Level.FINE, "Starting {0} thread",
                                "HITACHI_SCSIProtocolEndpointAvailableForProtocolController");
                        // Full endpoint instances are requested with no property list or filter,
                        // because the loop below needs each endpoint's object path and its
                        // SystemName and Name keys.
                        getReference1Instrumentation().enumerate(scsiEndPtiter, opReference1, null, null, null, false, false, null,
                                null);
                    } catch (Throwable t) {
                        WBEMException we;
                        if (t instanceof WBEMException) {
                            we = (WBEMException) t;
                        } else {
                            we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Unexpected error in thread: " + t, null, t);
                        }
                        scsiEndPtiter.setException(we);
                    } finally {
                        BaseInstrumentation.mLogger.log(Level.FINE, "Exiting {0} thread",
                                "HITACHI_SCSIProtocolEndpointAvailableForProtocolController");
                    }
                }
            };
            Thread t = new Thread(r, "HITACHI_SCSIProtocolEndpointAvailableForProtocolController");
            // Marked as a daemon so that a producer still running does not keep the JVM alive.
            t.setDaemon(true);
            t.start();

            // For each SCSI endpoint, get the SCSIPC for it
            while (scsiEndPtiter.hasNext()) {
                CIMInstance scsiendPt = scsiEndPtiter.next();

                // A fresh iterator is used for each endpoint, because getSCSIPCForSCSIEndPt marks
                // the iterator it is given as done.
                final CustomCloseableIterator<CIMInstance> scPCIter = new CustomCloseableIterator<CIMInstance>();
                // Get my SCSI Protocol Controller
                getSCSIPCForSCSIEndPt(scPCIter, scsiendPt.getObjectPath(), null);
                while (scPCIter.hasNext()) {
                    CIMInstance scsiPC = scPCIter.next();
                    // isObjectPath chooses between bare association paths and full instances built
                    // with the caller's property list. Both reference the endpoint and the
                    // controller by their object paths.
                    if (isObjectPath) {
                        iter.add(generateObjectPath(objectName, scsiendPt.getObjectPath(), scsiPC.getObjectPath()));
                    } else {
                        iter.add(generateInstance(objectName, propertyList, scsiendPt.getObjectPath(), scsiPC.getObjectPath()));
                    }
                }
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
            // iter is marked done on every exit, including after a catch block has already closed
            // it.
            if (null != iter) {
                iter.done();
            }
        }
    }

    /**
     * Finds the association objects that involve one changed object. When isFCPort is true,
     * objectName is an endpoint and the search properties come from getReference2SearchProperties.
     * Otherwise it is a controller and getReference1SearchProperties is used. The enumeration runs
     * on inst, the other end's instrumentation, asking for paths with an empty property list and
     * continueOnError set.
     */
    private void enumOtherEndpt(CustomCloseableIterator<CIMInstance> iter, boolean isFCPort, CIMObjectPath objectName,
            BaseInstrumentation inst) throws WBEMException {

        // Prepare the enumerate call needed to get all the other endpoints
        Hashtable<String, Object> refSearchProps;
        CIMObjectPath opReference;
        if (isFCPort) {
            refSearchProps = getReference2SearchProperties(objectName);

            opReference = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName
                    .getNamespace(), getReference2ClassName(), null);
        } else {
            refSearchProps = getReference1SearchProperties(objectName);

            opReference = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName
                    .getNamespace(), getReference2ClassName(), null);
        }
        // This copy of objectName keeps its keys and XML schema name. It goes into the
        // ReferenceInfo slot of its own end: the first slot for an endpoint, the second for a
        // controller, the same layout refEnumerate uses.
        CIMObjectPath opObjectName = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName
                .getNamespace(), objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());
        ReferenceInfo refInfo = new ReferenceInfo(isFCPort ? opObjectName : null, !isFCPort ? opObjectName : null,
                getReference1PropertyName(), getReference2PropertyName(), null, false, this);
        // Results arrive in iter, which handleCacheModifyEvent reads after this call returns.
        inst.enumerate(iter, opReference, new String[0], null, null, true, true, refSearchProps, refInfo);
    }

    /**
     * Resolves an endpoint path to its protocol controllers and writes them to iter with the given
     * property list. Only the SystemName and Name keys of the path are read, so the endpoint
     * itself is never loaded. iter is finished either by the delegate enumerate or by the done
     * call in the no-port branch.
     */
    private void getSCSIPCForSCSIEndPt(CustomCloseableIterator<?> iter, CIMObjectPath scsiEndPtOP, String[] propertyList)
            throws WBEMException {

        // Match the WWN from the endpoint to an FC port, then look up the protocol controllers on that port

        // First get the WWN from the endpoint
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(scsiEndPtOP, "SystemName");

        String wwn = (String) scsiEndPtOP.getKeyValue("Name");

        // Only ports matching PortTypeRequested.OPEN are searched for this WWN.
        FCPort fcPort = FCPort.find(wwn, FCPort.PortTypeRequested.OPEN, device.getRMIObject());

        if (null != fcPort) {
            // Found our FC port, now set up the search criteria
            Hashtable<String, Object> ref2SearchProps = new Hashtable<String, Object>();
            // Controllers are matched on the port number as a string plus the storage system name;
            // for port number 5 the search uses PortID "5".
            ref2SearchProps.put("PortID", String.valueOf(fcPort.getPort()));
            ref2SearchProps.put("ElementName", device.getStorageSystemName());
            CIMObjectPath opReference2 = new CIMObjectPath(scsiEndPtOP.getScheme(), scsiEndPtOP.getHost(), scsiEndPtOP.getPort(),
                    scsiEndPtOP.getNamespace(), getReference2ClassName(), null);
            // Filter query arguments are not forwarded here, and the delegate enumerate finishes
            // iter.
            getReference2Instrumentation().enumerate(iter, opReference2, propertyList, null, null, false, false, ref2SearchProps,
                    null);
        } else {
            // When no port matches, nothing is added to iter and it is only marked done.
            mLogger.log(Level.WARNING, "{0} does not have a WWN that matches a FCPort", scsiEndPtOP);
            if (null != iter) {
                iter.done();
            }
        }
    }

    /**
     * Converts a cached port or port-host-group object into the CIM instance of its own end. It
     * then enumerates the association objects that reach the other end and posts one creation or
     * deletion indication per result through mHandle. Objects of any other type are ignored after
     * a FINE log entry.
     */
    private <T extends Serializable> void handleCacheModifyEvent(T pObj, boolean isCreateInst) throws Exception {

        CIMInstance instSCSIProtocolEndPt = null, instSCSIProtocolController = null;
        // Base path for generateInstance: the association class in the implementation namespace on
        // this server host, with a fixed XML schema name and no scheme or port.
        CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs.getImplementationNamespace(),
                "HITACHI_SCSIProtocolEndpointAvailableForProtocolController", null, "http://schemas.elbelio.com/wbem/wsman/1/vsp");

        CIMObjectPath objectName;
        boolean isFCPort;
        BaseInstrumentation otherInstrumentation;
        // First, convert the object to a CIM Instance if I need to
        if (pObj instanceof FCPort) {
            // An FCPort is rendered as an endpoint instance, so the controllers are the other end
            // to search.
            instSCSIProtocolEndPt = getReference1Instrumentation().generateInstance(op, null, pObj);
            objectName = instSCSIProtocolEndPt.getObjectPath();
            isFCPort = true;
            otherInstrumentation = getReference2Instrumentation();
        } else if (pObj instanceof PortandHostGroupInfo) {
            // A PortandHostGroupInfo is rendered as a controller instance, so the endpoints are
            // the other end to search.
            instSCSIProtocolController = getReference2Instrumentation().generateInstance(op, null, pObj);
            objectName = instSCSIProtocolController.getObjectPath();
            isFCPort = false;
            otherInstrumentation = getReference1Instrumentation();
        } else {
            mLogger.log(Level.FINE, "Unknown object passed in for cache update: {0}", pObj);
            return;
        }

        // Enumerate all the other endpoints
        CustomCloseableIterator<CIMInstance> iter = new CustomCloseableIterator<CIMInstance>();
        // Called before the loop reads iter, so the loop sees whatever results this enumeration
        // produced.
        enumOtherEndpt(iter, isFCPort, objectName, otherInstrumentation);

        // Process the results
        while (iter.hasNext()) {
            CIMInstance sourceInstance = iter.next();

            // Get the instance based on the request
            IndicationHelper helper = new IndicationHelper(mHandle);
            CIMInstance indication;

            // The same results are posted as InstCreation for added items and InstDeletion for
            // deleted ones.
            if (isCreateInst) {
                indication = helper.createInstCreationInstance(sourceInstance);
            } else {
                indication = helper.createInstDeletionInstance(sourceInstance);
            }

            // Post it!
            mHandle.deliverEvent(indication, null);
        }
    }

    /**
     * Compares the filter query against seven known queries, ignoring case, and sets the matching
     * listener flag to startListening; an unknown query changes nothing. The two
     * SAPAvailableForElement queries drive the add and delete flags, and all five protocol
     * controller queries drive the modification flag.
     */
    @Override
    public void processIndicationFilter(String query, boolean startListening) {

        // Captured before the flags change, so cache callbacks are registered or dropped only when
        // isListening changes, not once per filter.
        boolean oldListenState = isListening();

        if ("SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_SAPAvailableForElement".equalsIgnoreCase(query)) {
            setListen4InstAdd(startListening);
        } else if ("SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_SAPAvailableForElement".equalsIgnoreCase(query)) {
            setListen4InstDel(startListening);
        } else if ("SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_ProtocolController".equalsIgnoreCase(query)) {
            setListen4InstMod(startListening);
        } else if ("SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_ProtocolController".equalsIgnoreCase(query)) {
            setListen4InstMod(startListening);
        } else if ("SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_SCSIProtocolController".equalsIgnoreCase(query)) {
            setListen4InstMod(startListening);
        } else if ("SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_SCSIProtocolController".equalsIgnoreCase(query)) {
            setListen4InstMod(startListening);
        } else if ("SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_SCSIProtocolController"
                .equalsIgnoreCase(query)) {
            setListen4InstMod(startListening);
        }
        // Registration happens only when isListening goes from false to true, and removal only
        // when it goes from true to false, so overlapping filters do not register this object
        // twice.
        if (!oldListenState && isListening()) {
            // Register for callbacks based upon this filter
            CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.PORT, this, null);
            CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.PORTHOSTGROUP, this, null);
        } else if (oldListenState && !isListening()) {
            CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.PORT, this, null);
            CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.PORTHOSTGROUP, this, null);
        }
    }

    /**
     * Returns the association objects that reference objectName; a role, when given, must name the
     * end objectName is on. Unlike assocEnumerate, the source is loaded with getInstance in both
     * branches. A missing instance or port only logs a warning and gives an empty result.
     */
    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role,
            String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        boolean needToCloseIter = true;
        try {
            if (null != assocName && "HITACHI_SCSIProtocolEndpointAvailableForProtocolController".equalsIgnoreCase(assocName.getObjectName())) {
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
                        && (null == role || role.equalsIgnoreCase(getReference1PropertyName()))) {
                    // Loading the endpoint confirms that it exists and supplies the object path
                    // stored in the ReferenceInfo.
                    CIMInstance endPt = getReference1Instrumentation().getInstance(objectName, null);
                    if (null != endPt) {
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");

                        String wwn = (String) objectName.getKeyValue("Name");

                        FCPort fcPort = FCPort.find(wwn, FCPort.PortTypeRequested.OPEN, device.getRMIObject());

                        if (null != fcPort) {
                            // Found our FC port, now set up the search criteria
                            Hashtable<String, Object> ref2SearchProps = new Hashtable<String, Object>();
                            ref2SearchProps.put("PortID", String.valueOf(fcPort.getPort()));
                            ref2SearchProps.put("ElementName", device.getStorageSystemName());
                            CIMObjectPath opReference2 = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName
                                    .getPort(), objectName.getNamespace(), getReference2ClassName(), null);

                            // The endpoint fills the first slot and the controller slot is left
                            // null. The caller's property list and isObjectPath go into the
                            // ReferenceInfo rather than to the delegate, which is asked for paths
                            // with an empty property list.
                            ReferenceInfo refInfo = new ReferenceInfo(endPt.getObjectPath(), null, getReference1PropertyName(),
                                    getReference2PropertyName(), propertyList, isObjectPath, this);
                            getReference2Instrumentation().enumerate(iter, opReference2, new String[0], null, null, continueOnError,
                                    true, ref2SearchProps, refInfo);
                            needToCloseIter = false;
                        } else {
                            mLogger.log(Level.WARNING, "{0} does not have a WWN that matches a FCPort", objectName);
                        }
                    } else {
                        mLogger.log(Level.WARNING, "{0} could not be found", objectName);
                    }
                } else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
                        && (null == role || role.equalsIgnoreCase(getReference2PropertyName()))) {
                    CIMInstance scsiPC = getReference2Instrumentation().getInstance(objectName, null);
                    if (null != scsiPC) {
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");

                        String strDevID = (String) objectName.getKeyValue("DeviceID");

                        // DeviceID is parsed as in assocEnumerate; a part that is not a short
                        // throws NumberFormatException, which the catch-all wraps as
                        // CIM_ERR_FAILED.
                        String portID = ProviderLibs.getAllButEndString(strDevID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                        FCPort fcPort = FCPort.find(Short.parseShort(portID), FCPort.PortTypeRequested.OPEN, device.getRMIObject());

                        if (null != fcPort) {
                            // Found our FC port, now set up the search criteria
                            Hashtable<String, Object> ref1SearchProps = new Hashtable<String, Object>();
                            ref1SearchProps.put("Name", fcPort.getPortWWN());
                            ref1SearchProps.put("ElementName", device.getStorageSystemName());

                            CIMObjectPath opReference1 = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName
                                    .getPort(), objectName.getNamespace(), getReference1ClassName(), null);

                            // Mirror of the endpoint branch: the controller fills the second slot,
                            // and endpoints are searched by WWN and storage system name.
                            ReferenceInfo refInfo = new ReferenceInfo(null, scsiPC.getObjectPath(), getReference1PropertyName(),
                                    getReference2PropertyName(), propertyList, isObjectPath, this);
                            getReference1Instrumentation().enumerate(iter, opReference1, new String[0], null, null, continueOnError,
                                    true, ref1SearchProps, refInfo);
                            needToCloseIter = false;
                        } else {
                            mLogger.log(Level.WARNING, "Port with ID {0} could not be found", portID);
                        }
                    } else {
                        mLogger.log(Level.WARNING, "{0} could not be found", objectName);
                    }
                }
            }
        } catch (WBEMException we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            // Unlike the other methods, this one also logs unexpected failures at SEVERE before
            // reporting them.
            mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } finally {
            // Skipped once a delegate enumerate has taken over iter, since that call finishes it.
            if (null != iter && needToCloseIter) {
                iter.done();
            }
        }
    }
}
