/*
 * Associates iSCSI Ethernet ports with iSCSI protocol endpoints, one association for each target
 * configured on a port. enumerate walks all device mappings, collects ports through an
 * ISCSIFCPortCallbackHandler and looks up the ISCSITargetPort for each port number. It then pairs
 * the port's path with an endpoint path built from each target. The search-property methods
 * convert between the endpoint's encoded Name and the port's DeviceID, using
 * iSCSIProtocolEndpointInstrumentation.decodeName in one direction.
 */
package com.elbelio.smi.instrumentation.iSCSI;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.ISCSITargetPort;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.ws.wbem.CloseableAddableIterator;

import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

@SuppressWarnings({"unchecked"})
public class EthernetPortForiSCSIProtocolEndpointImplementationInstrumentation extends BaseAssocInstrumentation
{
    /**
     * The default constructor
     */
    public EthernetPortForiSCSIProtocolEndpointImplementationInstrumentation()
    {
        // Reference 1 is the Ethernet port in the Antecedent role, and reference 2 is the iSCSI
        // endpoint in the Dependent role.
        super("HITACHI_EthernetPortForiSCSIProtocolEndpointImplementation",
              "HITACHI_EthernetPort",
              "Antecedent",
              BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.iSCSI.EthernetPortInstrumentation"), // Ref1
              "HITACHI_iSCSIProtocolEndpoint",
              "Dependent",
              BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.iSCSI.iSCSIProtocolEndpointInstrumentation")); // Ref2
    }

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
        // All device mappings are walked, regardless of op or expectedValues.
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

        try
        {
            for (RMIObjectMapping device : devices)
            {
                CloseableAddableIterator<FCPort> portIter = new CloseableAddableIterator<FCPort>();
                ISCSIFCPortCallbackHandler callback = new ISCSIFCPortCallbackHandler(portIter);
                // portIter is populated through the callback during this call and drained
                // afterwards.
                FCPort.getFCPorts(device.getRMIObject(), callback, false, true, null, null);
                while (portIter.hasNext())
                {

                    FCPort fcPort = portIter.next();
                    CIMObjectPath ePort = getReference1Instrumentation().generateObjectPath(op, fcPort);
                    // A port with no target-port record contributes nothing.
                    ISCSITargetPort targetPort = ISCSITargetPort.find(device.getRMIObject(), fcPort.getPort());


                    if (null != targetPort)
                    {
                        List<ISCSITargetPort.ISCSITarget> s = targetPort.getTargets();
                        // A port with three targets yields three associations sharing the same
                        // ePort path, and a port with an empty target list yields none.
                        for (ISCSITargetPort.ISCSITarget target : s)
                        {
                            // The endpoint path is built from the target and the port together, so
                            // each target gives a distinct path.
                            CIMObjectPath iSCSIPort = getReference2Instrumentation().generateObjectPath(op, target, fcPort);
                            iter.add(generateInstance(op, propertyList, ePort, iSCSIPort));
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
        finally
        {
            // done() runs only when the iterator was not already closed by the error handling
            // above.
            if (null != iter && !iter.isClosed())
            {
                iter.done();
            }
        }
    }

    /**
     * Return the Hashtable of properties to be used to search for Reference1 instances.
     *
     * @param opRef2  The iSCSIProtocolEndpoint object path whose keys fill the hashtable to be returned.
     *
     * @return Hashtable the Hashtable of properties to be used to search for Reference1 instances.
     */
    @Override
    public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opRef2)
    {
        // The endpoint Name is decoded into numbers, and the first of them is used as the port's
        // PortID string.
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();

        String sysName = (String)opRef2.getKeyValue("SystemName");
        String name = (String)opRef2.getKeyValue("Name");
        int[] port;
        try
        {
            port = iSCSIProtocolEndpointInstrumentation.decodeName(name);
        }
        catch (WBEMException e)
        {
            // A Name that cannot be decoded is logged, and the search falls back to PortID "-1"
            // instead of failing the request.
            port = new int[] {-1, -1};
            mLogger.log(Level.SEVERE, "Name ({0}) property could not be decoded", name);
        }

        hTable.put("SystemName", sysName);
        hTable.put("PortID", Integer.toString(port[0]));

        return hTable;
    }

    /**
     * Return the Hashtable of properties to be used to search for Reference2 instances.
     *
     * @param opRef1  The EthernetPort object path whose keys fill the hashtable to be returned.
     *
     * @return Hashtable of properties to be used to search for Reference2 instances.
     */
    @Override
    public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opRef1)
    {
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();

        String sysName = (String)opRef1.getKeyValue("SystemName");
        String name = (String)opRef1.getKeyValue("DeviceID");

        hTable.put("SystemName", ProviderLibs.getAllButEndString(sysName, ProviderConstants.ID_SEPERATOR_AS_CHAR));
        // The result is the DeviceID without its end segment, followed by the separator and "-1".
        // For example, a stripped DeviceID X gives X + separator + "-1", the form whose leading
        // number getReference1SearchProperties decodes back into a PortID.
        hTable.put("Name", ProviderLibs.getAllButEndString(name, ProviderConstants.ID_SEPERATOR_AS_CHAR) + ProviderConstants.ID_SEPERATOR_AS_CHAR + -1);

        return hTable;
    }

}
