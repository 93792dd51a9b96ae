/*
 * Lists each free area of an array group as an element built from the group and the area's index.
 * The group's DeviceID plus the index forms the area's own DeviceID. getElements asks the parent
 * for the groups and expands each into indexes 0 up to getFsIndex() - 1, and getProperties reports
 * the free block count of that one index.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMProperty;

/**
 * HITACHI_FreeSpace: the free areas of the array groups, each built from its group and its index
 * there; DeviceID is the group's DeviceID and the index. Association ends find them by the
 * ChassisArrayID of their group.
 */
public class FreeSpaceInstrumentation extends ArrayGroupInstrumentation {

	protected FreeSpaceInstrumentation() {
		super("HITACHI_FreeSpace", ChassisArrayGroup.class, Integer.class);
	}

	@Override
	protected List<Object[]> getElements(RMIObjectCache rmiObj, String deviceID,
			Hashtable<String, Object> expectedValues) throws Exception {
		List<Object[]> ret = new ArrayList<Object[]>();
		// A given DeviceID is cut back to its group's DeviceID by dropping the part after the last
		// separator. Without one, the expected ChassisArrayID picks the group, and if that is null
		// too, every group is listed.
		String groupID = null != deviceID ? ProviderLibs.getAllButEndString(deviceID,
				ProviderConstants.ID_SEPERATOR_AS_CHAR) : getExpected(expectedValues, "ChassisArrayID");
		for (Object[] group : super.getElements(rmiObj, groupID, null)) {
			// getFsIndex bounds the indexes: with 3, indexes 0, 1 and 2 are built. The exact
			// DeviceID check then keeps only the one matching area when a DeviceID was given.
			for (int x = 0; x < ((ChassisArrayGroup) group[0]).getFsIndex(); x++) {
				Object[] o = { group[0], Integer.valueOf(x) };
				if (null == deviceID || deviceID.equals(getDeviceID(o))) {
					ret.add(o);
				}
			}
		}
		return ret;
	}

	@Override
	protected String getDeviceID(Object[] o) {
		return super.getDeviceID(o) + ProviderConstants.ID_SEPERATOR + o[1];
	}

	@Override
	protected List<CIMProperty<?>> getProperties(Object[] o) throws Exception {
		ChassisArrayGroup cag = (ChassisArrayGroup) o[0];
		List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
		props.add(new CIMProperty<String>("ElementName", CIMDataType.STRING_T, getDeviceID(o), false));
		props.add(new CIMProperty<Object>("BlockSize", CIMDataType.UINT64_T, cag.getBlockSize(), false));
		// NumberOfBlocks and ConsumableBlocks both take the free block count of this area's index.
		props.add(new CIMProperty<Object>("NumberOfBlocks", CIMDataType.UINT64_T, cag.getNumFreeBlocks((Integer) o[1]),
				false));
		props.add(new CIMProperty<Object>("ConsumableBlocks", CIMDataType.UINT64_T, cag.getNumFreeBlocks(
				(Integer) o[1]), false));
		props.add(new CIMProperty<Boolean>("Primordial", CIMDataType.BOOLEAN_T, Boolean.FALSE, false));
		return props;
	}
}
