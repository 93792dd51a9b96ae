/*
 * Serves the association between iSCSI Ethernet port instances and their block statistics
 * instances, answering enumerate, getInstance, associator (assocEnumerate) and reference
 * (refEnumerate) requests. Every request resolves a managed device, a port key and a storage
 * system name from an incoming object path. It then requires that system name to equal the
 * device's getStorageSystemName() and looks the port up with FCPort.find using the iSCSI port
 * type. PortStats.findPortStats then supplies the statistics for that port. Both reference paths
 * are rebuilt through the two reference instrumentations, so the keys in this class must stay in
 * step with how those classes generate paths.
 */
package com.elbelio.smi.instrumentation.iSCSI;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.PortStats;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.ws.wbem.CloseableAddableIterator;

import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

@SuppressWarnings({ "unchecked", "boxing" })
public class ElementStatisticalDataEthernetPortInstrumentation extends BaseAssocInstrumentation
{
    public ElementStatisticalDataEthernetPortInstrumentation()
    {
        super("HITACHI_ElementStatisticalDataEthernetPort",
              "HITACHI_EthernetPort",
              "ManagedElement",
              BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.iSCSI.EthernetPortInstrumentation"), // Ref1
              "HITACHI_BlockStatisticalDataEthernetPort",
              "Stats",
              BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.iSCSI.BlockStatisticalDataEthernetPortInstrumentation")); // Ref2
    }

    // Returns the object at the far end of the association from objectName: stats for a given
    // Ethernet port, or the Ethernet port for given stats. If the class or roles don't match, the
    // instance doesn't exist or a key is missing, one of device, macAddress or sysName stays null,
    // and the iterator is only marked done with no entries.
    @Override
    public void assocEnumerate(CustomCloseableIterator<?> iter,
                               CIMObjectPath assocName,
                               CIMObjectPath objectName,
                               String resultClass,
                               String role,
                               String resultRole,
                               String[] propertyList,
                    String filterQueryLanguage,
                    String filterQuery,
                    boolean continueOnError,
                    boolean isObjectPath)
    throws WBEMException
    {
        try
        {
            if ( null != assocName )
            {
                if ("HITACHI_ElementStatisticalDataEthernetPort".equalsIgnoreCase(assocName.getObjectName()))
                {
                    // only allowing the ref (either) they want.
                    String macAddress = null;  // we need this for either ref.
                    String sysName = null;
                    boolean returnFCPort = false;
                    RMIObjectMapping device = null;

                    // A null role or resultRole means the caller didn't restrict it, so it passes
                    // the check.
                    if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
                        (null == role || role.equalsIgnoreCase("ManagedElement")) &&
                        (null == resultRole || resultRole.equalsIgnoreCase("Stats")))  // from a HITACHI_EthernetPort -> to a HITACHI_BlockStatisticalDataEthernetPort
                    {
                        // Confirming the port exists first keeps a path for a port the device no
                        // longer reports from producing a result.
                        if (getReference1Instrumentation().instanceExists(objectName)) // otherwise nothing to return!
                        {
                            // The device is resolved from the port's SystemName key here, but from
                            // the stats' InstanceID key in the other branch, because each class
                            // carries the system identity in a different key.
                            device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
                            String devID = (String)objectName.getKeyValue("DeviceID");
                            // The end part of DeviceID is the port key later passed to
                            // FCPort.find. Unlike the stats branch, this call passes no separator
                            // argument.
                            macAddress = ProviderLibs.getEndString(devID);


                            CIMProperty<?> cpSysName = objectName.getKey("SystemName");
                            String cvSysName = null != cpSysName ? (String)cpSysName.getValue() : null;
                            // Without a SystemName key, sysName stays null and the guard below
                            // returns nothing.
                            if (null != cvSysName)
                            {
                                // need the Name as well to find the BlockStats object associated with the FCPort
                                sysName = ProviderLibs.getAllButEndString(cvSysName, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                            }
                        }
                    }
                    else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
                             (null == role || role.equalsIgnoreCase(getReference2PropertyName()))  &&
                             (null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName()))) // from a HITACHI_BlockStatisticalDataEthernetPort -> to HITACHI_EthernetPort
                    {
                        if (getReference2Instrumentation().instanceExists(objectName)) // otherwise nothing to return!
                        {
                            device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
                            CIMProperty<?> cpInstID = objectName.getKey("InstanceID");
                            String cvInstID = null != cpInstID ? (String)cpInstID.getValue() : null;
                            if (null != cvInstID)
                            {
                                // The stats InstanceID holds both identities: its end segment
                                // gives the port key and everything before it gives the system
                                // name. This matches the split used on the port's SystemName and
                                // DeviceID in the other branch.
                                macAddress = ProviderLibs.getEndString(cvInstID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                                sysName = ProviderLibs.getAllButEndString(cvInstID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                            }

                            // Starting from stats, the associated object is the Ethernet port, so
                            // this flag chooses the port-returning branch below.
                            returnFCPort = true;
                        }
                    }

                    // Comparing the system name with the device's storage system name rejects a
                    // path whose system part names another array, even when a device was resolved
                    // for it.
                    if (null != device && null != macAddress && null != sysName &&
                        sysName.equals(device.getStorageSystemName()))
                    {
                        // we have work to do!
                        FCPort fcPort = FCPort.find(macAddress, FCPort.PortTypeRequested.iSCSI, device.getRMIObject());

                        // If no iSCSI port matches, the result is empty and nothing is logged;
                        // only missing stats are logged below.
                        if (fcPort != null)
                        {
                            // we have a matching FCPort.
                            if (returnFCPort)
                            {
                                if (isObjectPath)
                                    iter.add(getReference1Instrumentation().generateObjectPath(objectName, fcPort));
                                else
                                {
                                    CIMInstance fcport = getReference1Instrumentation().generateInstance(objectName, propertyList, fcPort);
                                    // propertyList is passed to generateInstance and also applied
                                    // again through filterProperties, so the returned instance
                                    // carries only the requested properties.
                                    iter.add(fcport.filterProperties(propertyList));
                                }
                            }
                            else
                            {
                                // lets get the right BlockStatsDefiniton instance...  (yes, since we have the FCPort, just use her!)
                                PortStats stats = PortStats.findPortStats(device, fcPort);

                                // A port with no statistics yields no entry, only a warning.
                                if (null != stats)
                                {
                                    if (isObjectPath)
                                    {
                                        // return a one-entry enumeration with the ObjectPath being set correctly
                                        iter.add(getReference2Instrumentation().generateObjectPath(objectName, fcPort, stats));
                                    }
                                    else
                                    {
                                        // generate a class instance for a one-entry enumeration
                                        CIMInstance statsInst =
                                        getReference2Instrumentation().generateInstance(objectName,
                                                                                        propertyList,
                                                                                        fcPort,
                                                                                        stats);
                                        iter.add(statsInst.filterProperties(propertyList));
                                    }
                                }
                                else
                                    mLogger.log(Level.WARNING, "Unable to find stats for {0}", fcPort);
                            }
                        }
                    }
                }
            }
        }
        catch (WBEMException we)
        {
            // Handing the exception to the iterator and closing it lets the consumer of iter see
            // the failure as well as the caller.
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch (Throwable th)
        {
            // Any non-WBEM failure, including a runtime exception from a lookup, is reported as
            // CIM_ERR_FAILED with the original throwable as its cause.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,th.toString(),null,th);
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        finally
        {
            // This runs on success and failure alike, so on the error path done() follows close().
            if (null != iter)
                iter.done();
        }
    }

    // Builds one association for each individual port statistics record of each managed device
    // that has a matching iSCSI port. Both references are generated from the same FCPort and
    // PortStats pair.
    @Override
    public void enumerate(CustomCloseableIterator<?> iter,
                          CIMObjectPath op,
                          String[] propertyList,
                          String filterQueryLanguage,
                          String filterQuery,
                          boolean continueOnError,
                          boolean isObjectPath,
                          Hashtable<String, Object> expectedValues,
                          ReferenceInfo refInfo)
    throws WBEMException
    {
        /**
         * The purpose here is to link BlockStatisticalDataEthernetPort with EthernetPort
         */

        List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op,"SystemName",expectedValues);

        // devices is resolved before this try, so a failure in getManagedDevices propagates
        // without the iterator being given the exception or closed.
        try
        {
            for (RMIObjectMapping device : devices)
            {
                // get the stats...  It has FCPort number from within them.
                CloseableAddableIterator<PortStats> psIter = new CloseableAddableIterator<PortStats>();
                // getIndividualPortStats fills psIter, which is then drained. The iterator is
                // local, so nothing from one device carries over to the next.
                PortStats.getIndividualPortStats(device, psIter);

                // now process each
                while (psIter.hasNext())
                {
                    PortStats portStats = psIter.next();

                    // Here the port key comes from the statistics record's port ID. The other
                    // methods use a key taken from an object path.
                    FCPort fcPort = FCPort.find(portStats.getPortID(), FCPort.PortTypeRequested.iSCSI, device.getRMIObject());
                    if (null != fcPort)
                    {
                        // get obj paths
                        CIMObjectPath opFCPort = getReference1Instrumentation().generateObjectPath(op, fcPort);
                        // The stats path needs both the port and the stats record, while the port
                        // path needs only the port.
                        CIMObjectPath opBSDFP = getReference2Instrumentation().generateObjectPath(op, fcPort, portStats);

                        // make and add the instance with all needed info... (plus this is assoc...)
                        CIMInstance instAssoc = generateInstance(op, propertyList, opFCPort, opBSDFP);

                        // A path request gets the association's path; otherwise the instance is
                        // filtered to propertyList.
                        if (isObjectPath)
                            iter.add(instAssoc.getObjectPath());
                        else
                            iter.add(instAssoc.filterProperties(propertyList));
                    }
                    else
                        mLogger.log(Level.SEVERE, "No iSCSI FCPort associated to {0}", portStats);
                }
            }
        }
        catch (WBEMException we)
        {
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch (Throwable th)
        {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,th.toString(),null,th);
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        finally
        {
            // After the catch blocks have closed the iterator, done() is skipped; it runs only
            // when enumeration ended normally.
            if (null != iter && !iter.isClosed())
                iter.done();
        }
    }

    // Validates a fully specified association path by checking that both references name the same
    // system and port. It returns the association rebuilt from live data. Any failed check,
    // missing key or missing port falls through to CIM_ERR_NOT_FOUND after the try. Missing
    // statistics for a found port raise a plain WBEMException instead.
    @Override
    public CIMInstance getInstance(CIMObjectPath op,
    String[] propertyList)
    throws WBEMException
    {
        try
        {
            // find both CIMObjectPath references - one for the EthernetPort and one for BlockStatisticalDataEthernetPort
            // make sure they resolve, and to the objects of interest

            String pnFCPort = getReference1PropertyName();
            // A missing reference key leaves the path null, which skips all matching and ends in
            // CIM_ERR_NOT_FOUND.
            CIMObjectPath opFCPort = null != op.getKey(pnFCPort) ? (CIMObjectPath)op.getKey(pnFCPort).getValue() : null;
            String pnBSDFP = getReference2PropertyName();
            CIMObjectPath opBSDFP = null != op.getKey(pnBSDFP) ? (CIMObjectPath)op.getKey(pnBSDFP).getValue() : null;

            if (null != opFCPort && null != opBSDFP)
            {
                // The device is taken from the Ethernet port reference only, and the stats
                // reference is then required to agree with it.
                RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opFCPort, "SystemName");

                String cvFCPortWWN=null, cvFCPortSystemName=null;
                CIMProperty<?> cpDevID = opFCPort.getKey("DeviceID");
                cvFCPortWWN = null != cpDevID ? (String)cpDevID.getValue() : null;
                CIMProperty<?> cpSysName = opFCPort.getKey("SystemName");
                String cvSysName = null != cpSysName ? (String)cpSysName.getValue() : null;
                if (null != cvSysName)
                {
                    // Only the part before the end segment of SystemName is kept, so it can be
                    // compared with the system part of the stats InstanceID.
                    cvFCPortSystemName = ProviderLibs.getAllButEndString(cvSysName, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                }

                String cvBSDFPortWWN = null, cvBSDFPSystemName = null; // using mainly the InstanceID
                // The stats InstanceID supplies both its port part (end segment) and its system
                // part (the rest).
                CIMProperty<?> cpInstID = opBSDFP.getKey("InstanceID");
                String cvInstID = null != cpInstID ? (String)cpInstID.getValue() : null;
                if (null != cvInstID)
                {
                    cvBSDFPortWWN = ProviderLibs.getEndString(cvInstID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                    cvBSDFPSystemName = ProviderLibs.getAllButEndString(cvInstID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                }

                if (null != cvBSDFPSystemName && null != cvFCPortSystemName &&
                    null != cvBSDFPortWWN && null != cvFCPortWWN )
                {
                    // compare only the port part of the DeviceID
                    cvFCPortWWN = ProviderLibs.getEndString(cvFCPortWWN);
                    // All three must hold: both references share a system, both name the same
                    // port, and that system is the resolved device. For example, a stats path
                    // whose system part names a different array fails the first test, and the
                    // request ends in NOT_FOUND.
                    if (cvBSDFPSystemName.equals(cvFCPortSystemName) &&
                        cvBSDFPortWWN.equals(cvFCPortWWN) &&
                        cvBSDFPSystemName.equals(device.getStorageSystemName()))
                    {
                        // get portNumber etc.
                        FCPort fcPort = FCPort.find(cvBSDFPortWWN, FCPort.PortTypeRequested.iSCSI, device.getRMIObject());
                        // If the port is not found, the method falls through to CIM_ERR_NOT_FOUND
                        // rather than the stats error below.
                        if (fcPort != null)
                        {
                            PortStats stats = PortStats.findPortStats(device, fcPort);
                            if (null != stats)
                            {
                                // get the instance and return her
                                opFCPort = getReference1Instrumentation().generateObjectPath(op, fcPort);
                                opBSDFP = getReference2Instrumentation().generateObjectPath(op, fcPort, stats);

                                CIMInstance instAssoc = generateInstance(op, propertyList, opFCPort, opBSDFP);

                                return instAssoc.filterProperties(propertyList);
                            }
                            else
                                throw new WBEMException("Unable to find stats matching EthernetPort " + fcPort.getPort());
                        }
                    }
                }
            }
        }
        catch (WBEMException we)
        {
            // The statistics-not-found exception raised above also passes through here unchanged.
            throw we;
        }
        catch (Throwable th)
        {
            // After this catch, the statement following the try is reached only when no match was
            // found and nothing was thrown.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,th.toString(),null,th);
        }
        // throw here is if all it took was an instance not found error... throw an instance not found one.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,op.toString());
    }

    // Returns the association instances, or their paths, that reference objectName, in either
    // direction. Only role is checked here, against the configured reference role names. Both
    // directions build the same association instance from one port and its statistics.
    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter,
                             CIMObjectPath assocName,
                             CIMObjectPath objectName,
                             String role,
                             String[] propertyList,
                    String filterQueryLanguage,
                    String filterQuery,
                    boolean continueOnError,
                    boolean isObjectPath)
    throws WBEMException
    {
        try
        {
            if ( null != assocName )
            {
                if ("HITACHI_ElementStatisticalDataEthernetPort".equalsIgnoreCase(assocName.getObjectName()))
                {
                    // only allowing the ref (either) they want.
                    String macAddress = null;  // we need this for either ref.
                    String sysName = null;
                    RMIObjectMapping device = null;
                    if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
                        (null == role || role.equalsIgnoreCase(getReference1PropertyName())))  // from a HITACHI_EthernetPort -> to a HITACHI_BlockStatisticalDataEthernetPort
                    {
                        // A nonexistent referenced object leaves the lookup keys null, so nothing
                        // is returned.
                        if (getReference1Instrumentation().instanceExists(objectName)) // otherwise nothing to return!
                        {
                            device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
                            String devID = (String)objectName.getKeyValue("DeviceID");
                            macAddress = ProviderLibs.getEndString(devID);

                            CIMProperty<?> cpSysName = objectName.getKey("SystemName");
                            String cvSysName = null != cpSysName ? (String)cpSysName.getValue() : null;
                            if (null != cvSysName)
                            {
                                // need the Name as well to find the BlockStats object associated with the FCPort
                                sysName = ProviderLibs.getAllButEndString(cvSysName, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                            }
                        }
                    }
                    else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
                             (null == role || role.equalsIgnoreCase(getReference2PropertyName())))  // from a HITACHI_BlockStatisticalDataEthernetPort -> to HITACHI_EthernetPort
                    {
                        if (getReference2Instrumentation().instanceExists(objectName)) // otherwise nothing to return!
                        {
                            // As in assocEnumerate, the stats side resolves its device and both
                            // identities from the single InstanceID key.
                            device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
                            CIMProperty<?> cpInstID = objectName.getKey("InstanceID");
                            String cvInstID = null != cpInstID ? (String)cpInstID.getValue() : null;
                            if (null != cvInstID)
                            {
                                macAddress = ProviderLibs.getEndString(cvInstID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                                sysName = ProviderLibs.getAllButEndString(cvInstID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                            }
                        }
                    }

                    // This is the same system-name guard as in assocEnumerate: a mismatch yields
                    // an empty but completed result.
                    if (null != device && null != macAddress && null != sysName &&
                        sysName.equals(device.getStorageSystemName()))
                    {
                        // we have work to do!
                        FCPort fcPort = FCPort.find(macAddress, FCPort.PortTypeRequested.iSCSI, device.getRMIObject());

                        if (fcPort != null)
                        {
                            // we have a matching FCPort, so we can assume its stats is assoc'd as well
                            // lets get the right BlockStatsDefiniton instance...  (yes, since we have the FCPort, just use her!)
                            PortStats stats = PortStats.findPortStats(device, fcPort);
                            if ( null != stats )
                            {
                                // make the assoc instance
                                // get obj paths
                                CIMObjectPath opFCPort = getReference1Instrumentation().generateObjectPath(objectName, fcPort);
                                CIMObjectPath opBSDFCP = getReference2Instrumentation().generateObjectPath(objectName, fcPort, stats);

                                // The association is generated against objectName as the base
                                // path, so its references come out in the namespace of the queried
                                // object.
                                CIMInstance instAssoc = generateInstance(objectName, propertyList, opFCPort, opBSDFCP);

                                if (isObjectPath)
                                    iter.add(instAssoc.getObjectPath());
                                else
                                    iter.add(instAssoc.filterProperties(propertyList));
                            }
                            else
                                mLogger.log(Level.WARNING, "Unable to find stats for {0}", fcPort);
                        }
                    }
                }
            }
        }
        catch (WBEMException we)
        {
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch (Throwable th)
        {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,th.toString(),null,th);
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        // Both catch blocks rethrow, so done() here runs only after a normal pass.
        if (null != iter)
            iter.done();
    }
}
