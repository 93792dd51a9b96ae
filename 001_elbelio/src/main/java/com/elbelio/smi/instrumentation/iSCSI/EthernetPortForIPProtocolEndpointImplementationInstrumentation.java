/*
 * Associates iSCSI Ethernet ports with IP protocol endpoints. enumerate walks every known device
 * mapping and collects the device's ports through an ISCSIFCPortCallbackHandler. For each port it
 * looks up ISCSIreadAllPortInfo by port number and emits one association when that lookup
 * succeeds. The two search-property methods turn the keys of one end into the lookup keys for the
 * other, reshaping SystemName and DeviceID so the two classes' key formats line up.
 */
package com.elbelio.smi.instrumentation.iSCSI;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.ISCSIreadAllPortInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.ws.wbem.CloseableAddableIterator;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

@SuppressWarnings({"unchecked"})
public class EthernetPortForIPProtocolEndpointImplementationInstrumentation extends BaseAssocInstrumentation
{
    /**
     * The default constructor
     */
    public EthernetPortForIPProtocolEndpointImplementationInstrumentation()
    {
        // Reference 1 is the Ethernet port in the Antecedent role, and reference 2 is the IP
        // endpoint in the Dependent role.
        super("HITACHI_EthernetPortForIPProtocolEndpointImplementation",
              "HITACHI_EthernetPort",
              "Antecedent",
              BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.iSCSI.EthernetPortInstrumentation"), // Ref1
              "HITACHI_IPProtocolEndpoint",
              "Dependent",
              BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.iSCSI.IPProtocolEndpointInstrumentation")); // Ref2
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
        // Every device mapping is walked; op and expectedValues do not narrow the set of devices.
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

        try
        {
            for (RMIObjectMapping device : devices)
            {
                CloseableAddableIterator<FCPort> portIter = new CloseableAddableIterator<FCPort>();
                ISCSIFCPortCallbackHandler callback = new ISCSIFCPortCallbackHandler(portIter);
                // The port list arrives in portIter through the callback built around it, so
                // portIter is read only after getFCPorts returns.
                FCPort.getFCPorts(device.getRMIObject(), callback, false, true, null, null);
                while (portIter.hasNext())
                {

                    FCPort fcPort = portIter.next();
                    CIMObjectPath ePort = getReference1Instrumentation().generateObjectPath(op, fcPort);
                    // The port-info lookup is keyed by the port number, not by the MAC-style
                    // identifier used for the Ethernet port path.
                    ISCSIreadAllPortInfo targetPort = ISCSIreadAllPortInfo.find(device.getRMIObject(), fcPort.getPort());


                    // A port without port info produces no association, even though its Ethernet
                    // port path has already been built.
                    if (null != targetPort)
                    {
                        CIMObjectPath iSCSIPort = getReference2Instrumentation().generateObjectPath(op, fcPort, targetPort);
                        iter.add(generateInstance(op, propertyList, ePort, iSCSIPort));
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
            // After an error has closed the iterator, done() is skipped.
            if (null != iter && !iter.isClosed())
            {
                iter.done();
            }
        }
    }

    /**
     * Return the Hashtable of properties to be used to search for Reference1 instances.
     *
     * @param ipProtocolEndpoint  The IPProtocolEndpoint object path whose keys fill the hashtable to be returned.
     *
     * @return Hashtable the Hashtable of properties to be used to search for Reference1 instances.
     */
    @Override
    public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath ipProtocolEndpoint)
    {
        // The endpoint's Name becomes the port's PortID, and SystemName is copied as is. No
        // separator is added back, unlike the stripping done in getReference2SearchProperties.
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();

        hTable.put("SystemName", ipProtocolEndpoint.getKeyValue("SystemName"));
        hTable.put("PortID", ipProtocolEndpoint.getKeyValue("Name"));

        return hTable;
    }

    /**
     * Return the Hashtable of properties to be used to search for Reference2 instances.
     *
     * @param ethernetPort  The EthernetPort object path whose keys fill the hashtable to be returned.
     *
     * @return Hashtable of properties to be used to search for Reference2 instances.
     */
    @Override
    public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath ethernetPort)
    {
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();

        String sysName = (String)ethernetPort.getKeyValue("SystemName");
        String name = (String)ethernetPort.getKeyValue("DeviceID");

        // Both values drop their end segment, because the endpoint's SystemName and Name are the
        // Ethernet port's SystemName and DeviceID without their trailing part.
        hTable.put("SystemName", ProviderLibs.getAllButEndString(sysName, ProviderConstants.ID_SEPERATOR_AS_CHAR));
        hTable.put("Name", ProviderLibs.getAllButEndString(name, ProviderConstants.ID_SEPERATOR_AS_CHAR));

        return hTable;
    }
}
