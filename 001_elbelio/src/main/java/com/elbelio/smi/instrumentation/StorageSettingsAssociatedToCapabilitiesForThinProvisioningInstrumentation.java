/*
 * Defines the association between storage capabilities (Antecedent) and thin provisioning storage
 * settings (Dependent). The instrumentation objects for both ends are fetched by class name and
 * handle their instances. Each association instance carries DefaultSetting false. The two
 * search-table methods build an InstanceID lookup from a path of either end.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ProviderConstants;

import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

public final class StorageSettingsAssociatedToCapabilitiesForThinProvisioningInstrumentation extends BaseAssocInstrumentation {
    /**
     * The association's CIM class name, passed to the base constructor.
     */
    private static final String CCN_HITACHI_STORAGESETTINGSASSOCIATEDTOCAPABILITIESFORTHINPROVISIONING = "HITACHI_StorageSettingsAssociatedToCapabilitiesForThinProvisioning";
    /**
     * The Dependent end's CIM class name.
     */
    private static final String CCN_DEPENDENT = "HITACHI_StorageSettingForThinProvisioning";

    protected StorageSettingsAssociatedToCapabilitiesForThinProvisioningInstrumentation() {
        super(CCN_HITACHI_STORAGESETTINGSASSOCIATEDTOCAPABILITIESFORTHINPROVISIONING,
                "HITACHI_StorageCapabilities", "Antecedent",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageCapabilitiesInstrumentation"),
                CCN_DEPENDENT, "Dependent",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSettingForThinProvisioningInstrumentation")
                );
    }

    @Override
    public CIMProperty<?>[] getAdditionalProperties() {
        // Every association instance gets DefaultSetting false.
        CIMProperty<?>[] props = {new CIMProperty("DefaultSetting", CIMDataType.BOOLEAN_T, Boolean.valueOf(false), false)};
        return props;
    }

    @Override
    public Hashtable<String, Object> getReference1SearchProperties(
            CIMObjectPath thinSetting) {
        Hashtable<String, Object> hTable = new Hashtable<>();
        String name = (String) thinSetting.getKeyValue("InstanceID");
        // Keeps what follows the first separator; an ID with no separator gives indexOf -1, start
        // 0, so it is used whole.
        hTable.put("InstanceID", name.substring(name.indexOf(ProviderConstants.ID_SEPERATOR_AS_CHAR) + 1));
        return hTable;
    }

    @Override
    public Hashtable<String, Object> getReference2SearchProperties(
            CIMObjectPath storageCaps) {
        Hashtable<String, Object> hTable = new Hashtable<>();
        String name = (String) storageCaps.getKeyValue("InstanceID");
        // Unlike the other method, the InstanceID is used unchanged.
        hTable.put("InstanceID", name);
        return hTable;
    }
}
