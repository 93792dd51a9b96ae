/*
 * Decides whether a ThinProvisioningVolumeSetting (the Antecedent reference) and a VolumeView (the
 * Dependent reference) are linked, and builds the association instance when they are. getInstance
 * splits the setting's InstanceID into a system-name part and a device part. Those parts must
 * equal the VolumeView's SVSystemName and SVDeviceID keys, and the setting's own instrumentation
 * must report that the setting exists. The two search-property methods map the same keys in each
 * direction, producing the SystemName and DeviceID values used to find the other end.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;

import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * 
 * Purpose of this class is to provide an instrumentation supporting the class
 * HITACHI_ThinProvisioningVolumeSettingVolumeView
 * 
 */
public class ThinProvisioningVolumeSettingVolumeViewInstrumentation extends
                                                                    BaseAssocInstrumentation {

    /*
     * (non-Javadoc)
     * 
     * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#getInstance
     * (javax.cim.CIMObjectPath, java.lang.String[])
     */

    @Override
    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
                                                                           throws WBEMException {

        // Every failed check below falls through to the CIM_ERR_NOT_FOUND at the end. A
        // WBEMException raised inside is rethrown unchanged, and any other Throwable is wrapped as
        // CIM_ERR_FAILED with the cause kept.
        try {
            // The reference property names come from the constructor: Antecedent for the setting
            // and Dependent for the view. The key lookups therefore follow whatever roles are
            // passed to super.
            String cpnStorageVolumeSetting = getReference1PropertyName();
            CIMObjectPath opStorageVolumeSetting = op
                                                     .getKey(cpnStorageVolumeSetting) != null ? (CIMObjectPath) op
                                                     .getKey(cpnStorageVolumeSetting)
                                                     .getValue() : null;

            String cpnVolumeView = getReference2PropertyName();
            CIMObjectPath opVolumeView = op
                                           .getKey(cpnVolumeView) != null ? (CIMObjectPath) op
                                           .getKey(cpnVolumeView).getValue()
                                                                          : null;
            // Both references must be present; a path missing either key is treated as not found
            // rather than as an error.
            if (null != opVolumeView && null != opStorageVolumeSetting) {
                String instanceIDStorageVolumeSetting = opStorageVolumeSetting
                                                          .getKey("InstanceID") != null
                                                        && opStorageVolumeSetting
                                                          .getKey("InstanceID")
                                                          .getValue() != null ? (String) opStorageVolumeSetting
                                                          .getKey("InstanceID")
                                                          .getValue()
                                                                             : null;
                if (null != instanceIDStorageVolumeSetting) {
                    // Drops everything up to and including the first separator. If there is no
                    // separator, indexOf returns -1 and the whole InstanceID is kept.
                    String temp = instanceIDStorageVolumeSetting.substring(
                        instanceIDStorageVolumeSetting.indexOf(ProviderConstants.ID_SEPERATOR_AS_CHAR) + 1);
                    // Removes the trailing device segment, leaving the system name. For an
                    // InstanceID made of P, S and D joined by the separator, temp is S and D
                    // joined, and the system name is S.
                    String systemNameStorageVolumeSetting = ProviderLibs
                                                              .getAllButEndString(
                                                                  temp,
                                                                  ProviderConstants.ID_SEPERATOR_AS_CHAR);
                    String systemNameVolumeView = opVolumeView
                                                    .getKey("SVSystemName") != null
                                                  && opVolumeView
                                                    .getKey("SVSystemName")
                                                    .getValue() != null ? (String) opVolumeView
                                                    .getKey("SVSystemName")
                                                    .getValue()
                                                                       : null;

                    // equals is called on the setting's side, so a null SVSystemName simply fails
                    // the match instead of throwing.
                    if (null != systemNameStorageVolumeSetting
                        && systemNameStorageVolumeSetting
                                                         .equals(systemNameVolumeView)) {
                        // Takes the last segment of the InstanceID (D in the P, S, D example),
                        // which must equal the view's SVDeviceID string exactly.
                        String deviceNumberStorageVolumeSetting = ProviderLibs
                                                                    .getEndString(instanceIDStorageVolumeSetting);
                        String deviceIDVolumeView = opVolumeView
                                                      .getKey("SVDeviceID") != null
                                                    && opVolumeView
                                                      .getKey("SVDeviceID")
                                                      .getValue() != null ? (String) opVolumeView
                                                      .getKey("SVDeviceID")
                                                      .getValue()
                                                                         : null;

                        if (null != deviceNumberStorageVolumeSetting
                            && deviceNumberStorageVolumeSetting
                                                              .equals(deviceIDVolumeView)) {

                            // Matching keys alone are not enough. The setting must also exist
                            // according to its own instrumentation before an instance is
                            // generated.
                            if (getReference1Instrumentation().instanceExists(
                                opStorageVolumeSetting)) {
                                return generateInstance(op, propertyList,
                                    opStorageVolumeSetting, opVolumeView);
                            }
                        }
                    }
                }
            }
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op
                                                                               .toString());
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th
                                                                    .toString(), null, th);
        }
    }

    /**
     * Registers the association class with its two ends: the setting class in the Antecedent role,
     * backed by ThinProvisioningVolumeSettingInstrumentation, and the VolumeView class in the
     * Dependent role, backed by VolumeViewInstrumentation.
     */
    protected ThinProvisioningVolumeSettingVolumeViewInstrumentation() {
        super("HITACHI_ThinProvisioningVolumeSettingVolumeView",
            "HITACHI_ThinProvisioningVolumeSetting",
            "Antecedent",
            BaseInstrumentation
                               .getInstrumentationInstance("com.elbelio.smi.instrumentation.ThinProvisioningVolumeSettingInstrumentation"),
            "HITACHI_VolumeView",
            "Dependent",
            BaseInstrumentation
                               .getInstrumentationInstance("com.elbelio.smi.instrumentation.VolumeViewInstrumentation"));
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.elbelio.smi.instrumentation.BaseAssocInstrumentation#getReference1SearchProperties
     * (javax.cim.CIMObjectPath)
     */

    @Override
    public Hashtable<String, Object> getReference1SearchProperties(
                                                                   CIMObjectPath objectName) {
        // Takes a path carrying SVSystemName and SVDeviceID keys, the keys getInstance reads from
        // the VolumeView reference. It stores them as SystemName and DeviceID for the lookup of
        // the setting.
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        String[] keys2Get = {
                             "SVSystemName", "SVDeviceID"
        };
        String[] vals2Set = {
                             "SystemName", "DeviceID"
        };

        // The two arrays are parallel: keys2Get[x] is read and stored under vals2Set[x]. A missing
        // or null key is left out, so the table can hold zero, one or two entries.
        for (int x = 0; x < keys2Get.length; x++) {
            CIMProperty<?> cpSearchKey = objectName.getKey(keys2Get[x]);
            String val = null != objectName && null != cpSearchKey ? (String) cpSearchKey
                                                                       .getValue()
                                                                   : null;
            if (null != val) hTable.put(vals2Set[x], val);
        }
        return hTable;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.elbelio.smi.instrumentation.BaseAssocInstrumentation#getReference2SearchProperties
     * (javax.cim.CIMObjectPath)
     */

    @Override
    public Hashtable<String, Object> getReference2SearchProperties(
                                                                   CIMObjectPath objectName) {
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        // Reverses the mapping in getInstance: the setting's InstanceID supplies the VolumeView
        // search values.
        CIMProperty<?> cpSearchKey = objectName.getKey("InstanceID");
        String deviceID = (String) cpSearchKey.getValue();
        // SystemName gets everything after the first separator of the setting's InstanceID,
        // without the trailing device segment.
        hTable.put("SystemName", ProviderLibs.getAllButEndString(deviceID.substring(deviceID
                                                           .indexOf(ProviderConstants.ID_SEPERATOR_AS_CHAR) + 1),
            ProviderConstants.ID_SEPERATOR_AS_CHAR));
        // DeviceID is the last segment, D for an InstanceID of P, S and D joined by the separator.
        deviceID = ProviderLibs.getEndString(deviceID,ProviderConstants.ID_SEPERATOR_AS_CHAR);
        hTable.put("DeviceID", deviceID);
        return hTable;
    }
}
