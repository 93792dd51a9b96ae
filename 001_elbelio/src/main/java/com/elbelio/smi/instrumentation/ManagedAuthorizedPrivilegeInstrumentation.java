/*
 * Declares the association linking the LUN-mask privilege service (Antecedent) to authorized
 * privileges (Dependent), and supplies the key translations used to find one side from a path on
 * the other.
 */
package com.elbelio.smi.instrumentation;

import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

/**
 *  An association that represents the relationship between an Authorization Privilege
 * and its target LUN Mask Privilege Service.
 *
 */

public class ManagedAuthorizedPrivilegeInstrumentation extends
        BaseAssocInstrumentation
{

    /**
     * constructor
     */

    protected ManagedAuthorizedPrivilegeInstrumentation()
    {

        // Both end instrumentations are looked up by fully qualified class name when this
        // association is constructed.
        super("HITACHI_ManagedAuthorizedPrivilege",
              "HITACHI_LunMaskPrivilegeService", "Antecedent",
              BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.LunMaskPrivilegeServiceInstrumentation"),
              "HITACHI_AuthorizedPrivilege", "Dependent",
              BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.AuthorizedPrivilegeInstrumentation"));

    }

    /**
     * Given a privilege path, its InstanceID value becomes the SystemName used to match services;
     * the path must carry an InstanceID key.
     */
    public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opRef2)
    {
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        CIMProperty<?> cpSysName =
            opRef2.getKey("InstanceID");
        String sysName = (String)cpSysName.getValue();
        hTable.put("SystemName", sysName);
        return hTable;

    }

    /**
     * Given a service path, its SystemName value becomes the ElementName used to match privileges.
     */
    public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opRef1)
    {
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        CIMProperty<?> cpInstID =
            opRef1.getKey("SystemName");
        String instID = (String)cpInstID.getValue();
        hTable.put("ElementName", instID);
        return hTable;

    }

}
