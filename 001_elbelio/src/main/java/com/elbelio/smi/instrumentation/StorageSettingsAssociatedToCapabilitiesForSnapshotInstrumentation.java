/*
 * Defines the association between storage capabilities (Antecedent) and snapshot storage settings
 * (Dependent). Handling of both ends is left to their instrumentation objects, which are fetched
 * by class name. Each association instance gets a DefaultSetting property of false, and the two
 * search-table methods give the InstanceID used to look up the matching object.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ProviderConstants;

import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

public final class StorageSettingsAssociatedToCapabilitiesForSnapshotInstrumentation extends BaseAssocInstrumentation {
    protected StorageSettingsAssociatedToCapabilitiesForSnapshotInstrumentation() {
        super("HITACHI_StorageSettingsAssociatedToCapabilitiesForSnapshot",
                "HITACHI_StorageCapabilities", "Antecedent",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageCapabilitiesInstrumentation"),
                "HITACHI_StorageSettingForSnapshot", "Dependent",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSettingForSnapshotInstrumentation")
                );
    }

    @Override
    public CIMProperty<?>[] getAdditionalProperties() {
        // Every association instance carries DefaultSetting false.
        CIMProperty<?>[] props = {new CIMProperty("DefaultSetting", CIMDataType.BOOLEAN_T, Boolean.valueOf(false), false)};
        return props;
    }

    @Override
    public Hashtable<String, Object> getReference1SearchProperties(
            CIMObjectPath snapSetting) {
        Hashtable<String, Object> hTable = new Hashtable<>();
        String name = (String) snapSetting.getKeyValue("InstanceID");
        // Keeps only what follows the first separator. With no separator, indexOf returns -1, the
        // start becomes 0 and the whole ID is used.
        hTable.put("InstanceID", name.substring(name.indexOf(ProviderConstants.ID_SEPERATOR_AS_CHAR) + 1));
        return hTable;
    }

    @Override
    public Hashtable<String, Object> getReference2SearchProperties(
            CIMObjectPath storageCaps) {
        Hashtable<String, Object> hTable = new Hashtable<>();
        String name = (String) storageCaps.getKeyValue("InstanceID");
        // The InstanceID is passed on unchanged.
        hTable.put("InstanceID", name);
        return hTable;
    }
}
