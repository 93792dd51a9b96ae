/*
 * Serves a fixed list of disk layout settings for the primordial pool, with one setting for each
 * RAID level in raidLevels on every managed device. enumerate walks devices times levels and adds
 * a reference, object path or instance for each pair. generateInstance maps the level string to
 * redundancy, parity and stripe values. generateObjectPath joins prefix, system name and level
 * into InstanceID, and getInstance splits that key back apart. raidLevels and the switch must stay
 * in step: a listed level with no case makes generateInstance throw.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class StorageSettingWithDiskLayoutOfPrimordialPoolInstrumentation extends BaseInstrumentation {
    /**
     * The array order is the output order per device; for example, two devices yield 16 results.
     * None of these strings contains a period, so the level is always the last segment of the
     * InstanceID.
     */
    private static String[] raidLevels = new String[]{"RAID1(2D+2D)", "RAID5(3D+1P)", "RAID5(4D+1P)", "RAID5(6D+1P)", "RAID5(7D+1P)", "RAID6(6D+2P)", "RAID6(12D+2P)", "RAID6(14D+2P)"};

    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
            String filterQueryLanguage, String filterQuery, boolean continueOnError,
            boolean isObjectPath, Hashtable<String, Object> expectedValues,
            ReferenceInfo refInfo) throws WBEMException {
        try {
            // Only the InstanceID key is passed as a search property here.
            List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues, "InstanceID");

            if (null != expectedValues) {
                if (1 != devices.size()) {
                    throw new WBEMException("Found " + devices.size() + " managed devices, expected 1: " + op);
                } else {
                    String expVal = (String) expectedValues.get("InstanceID");
                    // An expected InstanceID without "Primordial" is only logged. Enumeration
                    // still goes on, and the output is not narrowed to the expected RAID level.
                    if (null == expVal || !expVal.contains("Primordial")) {
                        mLogger.log(Level.SEVERE, "Invalid expected values:{0}{1}", new Object[]{System.lineSeparator(), expectedValues});
                    }
                }
            }

            for (RMIObjectMapping device : devices) {
                for (String raidLvl : raidLevels) {
                    // Same order of choice as elsewhere: a reference first, then an object path,
                    // else a property-filtered instance.
                    if (null != refInfo) {
                        refInfo.addReference(iter, generateObjectPath(op, device, raidLvl));
                    } else if (isObjectPath) {
                        iter.add(generateObjectPath(op, device, raidLvl));
                    } else {
                        iter.add(generateInstance(op, propertyList, device, raidLvl));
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
            // done() is reached only when no handler closed the iterator.
            if (null != iter && !iter.isClosed()) {
                iter.done();
            }
        }

    }

    @Override
    public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws Exception {
        // generateObjectPath first checks that o is (RMIObjectMapping, String), so the cast of
        // o[1] is safe.
        CIMObjectPath retOP = generateObjectPath(op, o);
        String raidLvl = (String) o[1];

        UnsignedInteger16 dataRedun;
        UnsignedInteger16 pkgRedun;
        UnsignedInteger16 extentStripe;
        UnsignedInteger16 parity;
        // The stripe length equals data plus parity drives in the name: "RAID5(4D+1P)" gives 5 and
        // "RAID6(14D+2P)" gives 16. For RAID1, parity and stripe stay null, so those properties
        // carry null values. Package redundancy is 2 only for RAID6, and data redundancy is 2 only
        // for RAID1.
        switch (raidLvl) {
        case "RAID1(2D+2D)":
            pkgRedun = ProviderConstants.UINT16_ONE;
            dataRedun = ProviderConstants.UINT16_TWO;
            parity = null;
            extentStripe = null;
            break;
        case "RAID5(3D+1P)":
            pkgRedun = ProviderConstants.UINT16_ONE;
            dataRedun = ProviderConstants.UINT16_ONE;
            parity = ProviderConstants.UINT16_TWO;
            extentStripe = ProviderConstants.UINT16_FOUR;
            break;
        case "RAID5(4D+1P)":
            pkgRedun = ProviderConstants.UINT16_ONE;
            dataRedun = ProviderConstants.UINT16_ONE;
            parity = ProviderConstants.UINT16_TWO;
            extentStripe = ProviderConstants.UINT16_FIVE;
            break;
        case "RAID5(6D+1P)":
            pkgRedun = ProviderConstants.UINT16_ONE;
            dataRedun = ProviderConstants.UINT16_ONE;
            parity = ProviderConstants.UINT16_TWO;
            extentStripe = ProviderConstants.UINT16_SEVEN;
            break;
        case "RAID5(7D+1P)":
            pkgRedun = ProviderConstants.UINT16_ONE;
            dataRedun = ProviderConstants.UINT16_ONE;
            parity = ProviderConstants.UINT16_TWO;
            extentStripe = ProviderConstants.UINT16_EIGHT;
            break;
        case "RAID6(6D+2P)":
            pkgRedun = ProviderConstants.UINT16_TWO;
            dataRedun = ProviderConstants.UINT16_ONE;
            parity = ProviderConstants.UINT16_TWO;
            extentStripe = ProviderConstants.UINT16_EIGHT;
            break;
        case "RAID6(12D+2P)":
            pkgRedun = ProviderConstants.UINT16_TWO;
            dataRedun = ProviderConstants.UINT16_ONE;
            parity = ProviderConstants.UINT16_TWO;
            extentStripe = new UnsignedInteger16(14);
            break;
        case "RAID6(14D+2P)":
            pkgRedun = ProviderConstants.UINT16_TWO;
            dataRedun = ProviderConstants.UINT16_ONE;
            parity = ProviderConstants.UINT16_TWO;
            extentStripe = new UnsignedInteger16(16);
            break;
        default:
            // Reached when a crafted InstanceID names a level that is not listed; getInstance
            // rethrows this exception unchanged.
            throw new WBEMException(raidLvl + " is an unknown RAID level");
        }

        CIMProperty<?>[] keys = retOP.getKeys();
        // NoSinglePointOfFailure is true for every listed level. Unlike the per-array-group
        // setting, no ExtentType property is included.
        CIMProperty<?>[] props = new CIMProperty[]{
                keys[0],                        /* InstanceID */
                new CIMProperty("NoSinglePointOfFailure", CIMDataType.BOOLEAN_T,Boolean.valueOf(true),false),
                new CIMProperty("DataRedundancyMax", CIMDataType.UINT16_T,dataRedun,false),
                new CIMProperty("DataRedundancyMin", CIMDataType.UINT16_T,dataRedun,false),
                new CIMProperty("DataRedundancyGoal", CIMDataType.UINT16_T,dataRedun,false),
                new CIMProperty("PackageRedundancyMax", CIMDataType.UINT16_T,pkgRedun,false),
                new CIMProperty("PackageRedundancyMin", CIMDataType.UINT16_T,pkgRedun,false),
                new CIMProperty("PackageRedundancyGoal", CIMDataType.UINT16_T,pkgRedun,false),
                new CIMProperty("DeltaReservationMax", CIMDataType.UINT8_T,ProviderConstants.UINT8_100,false),
                new CIMProperty("DeltaReservationMin", CIMDataType.UINT8_T,ProviderConstants.UINT8_100,false),
                new CIMProperty("DeltaReservationGoal", CIMDataType.UINT8_T,ProviderConstants.UINT8_100,false),
                new CIMProperty("ChangeableType", CIMDataType.UINT16_T,ProviderConstants.UINT16_ZED,false),
                new CIMProperty("ExtentStripeLength", CIMDataType.UINT16_T,extentStripe,false),
                new CIMProperty("ExtentStripeLengthMax", CIMDataType.UINT16_T,extentStripe,false),
                new CIMProperty("ExtentStripeLengthMin", CIMDataType.UINT16_T,extentStripe,false),
                new CIMProperty("ParityLayout", CIMDataType.UINT16_T,parity,false),
                new CIMProperty("ElementName", CIMDataType.STRING_T,raidLvl,false),
                new CIMProperty("Caption", CIMDataType.STRING_T,raidLvl,false),
                new CIMProperty("Description", CIMDataType.STRING_T,raidLvl,false),
                new CIMProperty("DataOrganization", CIMDataType.UINT16_T,ProviderConstants.UINT16_TWO,false)

        };

        return new CIMInstance(retOP, props).filterProperties(propertyList);
    }

    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
        ProviderLibs.validateVARArgs(new Class<?>[]{RMIObjectMapping.class, String.class}, o, "HITACHI_StorageSettingWithDiskLayoutOfPrimordialPool");

        RMIObjectMapping device = (RMIObjectMapping) o[0];
        String raidLvl = (String) o[1];

        // For example, system name "S1" with "RAID5(3D+1P)" gives
        // "StorageSettingWithDiskLayoutOfPrimordialPool.S1.RAID5(3D+1P)".
        StringBuffer instID = new StringBuffer("StorageSettingWithDiskLayoutOfPrimordialPool");
        instID.append(".");
        instID.append(device.getStorageSystemName());
        instID.append(".");
        instID.append(raidLvl);
        CIMProperty<?>[] keys = new CIMProperty[]{new CIMProperty("InstanceID", CIMDataType.STRING_T, instID.toString(), true)};
        return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
                "HITACHI_StorageSettingWithDiskLayoutOfPrimordialPool", keys, op.getXmlSchemaName());
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID", ".", 2);
        try {
            String instID = null != op.getKey("InstanceID") ? (String) op.getKey("InstanceID").getValue() : null;
            if (null == instID) {
                throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
            } else {
                String raidLvl = ProviderLibs.getEndString(instID);
                String systemName = ProviderLibs.getAllButEndString(instID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                // Drops all text up to and including the first separator, which removes the
                // leading prefix. If there is no separator, indexOf returns -1 and the whole
                // string is kept.
                systemName = systemName.substring(systemName.indexOf(ProviderConstants.ID_SEPERATOR_AS_CHAR) + 1);
                // The compare is not case-sensitive; a mismatch falls through to
                // CIM_ERR_NOT_FOUND.
                if (device.getStorageSystemName().equalsIgnoreCase(systemName)){
                    return generateInstance(op, propertyList, device, raidLvl);
                }
            }
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }

        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }
}
