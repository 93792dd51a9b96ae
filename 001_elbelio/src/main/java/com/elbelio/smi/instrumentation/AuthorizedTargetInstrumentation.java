package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;

import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/** 
 * This class is the Instrumentation class for the HITACHI_AuthorizedTarget class.
 * 
 */
public class AuthorizedTargetInstrumentation extends BaseAssocInstrumentation 
{
	
	
	/** 
     * A protected constructor.  This instrumentation class should only
     * be instantiated by the class {@link BaseInstrumentation}.  From there
     * the singleton instantiation will take place.
     **/
	protected AuthorizedTargetInstrumentation()
	{
        // Reference1 is the Privilege end and reference2 the TargetElement end.
        super(  	"HITACHI_AuthorizedTarget"       		//Assoc class
	       		  , "HITACHI_AuthorizedPrivilege"              //Ref1ImplClass
	       	      , "Privilege"  								//Ref1PropName
	       		  , BaseInstrumentation.getInstrumentationInstance(
	       				  "com.elbelio.smi.instrumentation.AuthorizedPrivilegeInstrumentation")        
	       		  , "HITACHI_SCSIProtocolController"            //Ref2ImplClass
	       		  , "TargetElement"											 //Ref2PropName
	       		  , BaseInstrumentation.getInstrumentationInstance(
	       				  "com.elbelio.smi.instrumentation.SCSIProtocolControllerInstrumentation")            //Ref2Instrumentation (Parent)
        );
	}
	
	@Override
	/**
     * Creates a hTable with key values, mapped to their appropriate base property names
     * based on the passed in {@link CIMObjectPath}.
     * @param opSCSIProtocolController
     * @return a populated {@link Hashtable}
     */
    public Hashtable<String, Object> getReference1SearchProperties( CIMObjectPath opSCSIProtocolController )
    {
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        CIMProperty<?> cpSysName = opSCSIProtocolController.getKey("SystemName");
        String cvSysName = null != cpSysName ? (String)cpSysName.getValue() : null;
        // Hashtable rejects null values, so ElementName is put only when a SystemName
        // key is present.
        if ( null != cvSysName )
        {
            hTable.put( "ElementName", cvSysName );
        }
        CIMProperty<?> cpDeviceID 
                = opSCSIProtocolController.getKey( "DeviceID" );
        String cvDeviceID = null != cpDeviceID 
                ? (String)cpDeviceID.getValue() 
                : null;
        if ( null != cvDeviceID )
        {
            // DeviceID is split at ID_SEPERATOR_AS_CHAR. The leading part is the port ID and the
            // end part is the domain ID.
            String portID = ProviderLibs.getAllButEndString(cvDeviceID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
            String domainID = ProviderLibs.getEndString(cvDeviceID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
            try 
            {
            	String serial = ProviderLibs.getSerialFromString(cvSysName);
            	// A port ID that does not parse as a short throws NumberFormatException, which the
            	// WBEMException catch does not handle.
            	short sPortID = Short.parseShort(portID);
            	
            	// The controller ID is looked up from the port ID and the serial parsed out of
            	// SystemName.
            	short ctrlID = 
            		PortandHostGroupInfo.getCtrIDUsingPortID(sPortID, serial);
            	// The three keys are put only after every lookup has succeeded. On WBEMException
            	// the table holds just ElementName.
            	hTable.put("CtrID", String.valueOf(ctrlID) );
            	hTable.put("PortID", portID);
            	hTable.put("DomainID", domainID);
            	  
            }
            catch (WBEMException we)
            {
            	mLogger.log(Level.SEVERE, "Unable to convert:" + portID, we);
            }
        }
        
        return hTable;
    }
    
    @Override
    /**
     * Creates a hTable with key values, mapped to their appropriate base property names
     * based on the passed in {@link CIMObjectPath}.
     * @param opAuthorizedPrivilege
     * @return a populated {@link Hashtable}
     */
    public Hashtable<String, Object> getReference2SearchProperties( CIMObjectPath opAuthorizedPrivilege )
    {
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        CIMProperty<?> cpInstanceID 
                = opAuthorizedPrivilege.getKey( "InstanceID" );
        String cvInstanceID = null != cpInstanceID 
                ? (String)cpInstanceID.getValue() 
                : null;
        // Without an InstanceID key the table is empty.
        if ( null != cvInstanceID )
        {
            hTable.put("ElementName", cvInstanceID );
            
            // parseInstanceID must return at least four elements. Index 2 is read as the port ID
            // and index 3 as the domain ID.
            String[] instIDVals = PortandHostGroupInfo.parseInstanceID(cvInstanceID);
			
			hTable.put("PortID", instIDVals[2]);
			hTable.put("DomainID", instIDVals[3]);
        }
        return hTable;
    }//getReference2SearchProperties(CIMObjectPath)
	
}//class
