/*
 * Serves one setting-data instance per storage system and supported client type, drawn from a
 * fixed table that pairs a client type value, a display name and a host mode. enumerate walks
 * every managed device and every table entry, optionally keeping only entries whose host mode
 * matches an expected HostMode value, and emits references, paths or instances. generateObjectPath
 * encodes the system name and the client type value in the InstanceID, and getInstance reverses
 * that encoding to find the entry again. getHostModeFromClientType gives other code the lookup
 * from client type to host mode.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * Instrumentation for HITACHI_StorageClientSettingData.
 */
public class StorageClientSettingDataInstrumentation extends BaseInstrumentation {
	
	/**
	 * Immutable row of the client type table: the value published in ClientTypes, the name used
	 * for Caption, Description and ElementName, and the host mode used for filtering.
	 */
	static class ClientType {
		private final int mClientType;
		private final String mStrVal;
		private final int mHostMode;
		
		private ClientType(int val, String strVal, int hostMode) {
			mClientType = val;
			mStrVal = strVal;
			mHostMode = hostMode;
		}
		public int getHostMode() {
			return mHostMode;
		}
		
		public int getValue() {
			return mClientType;
		}
		
		/**
		 * A null host mode matches every type, so a missing filter lets all entries pass.
		 */
		public boolean isHostMode(UnsignedInteger16 hostMode) {
			boolean ret = false;
			if (hostMode == null || hostMode.intValue() == mHostMode) {
				ret = true;
			}
			return ret;
		}
		
		@Override
		public String toString() {
			return mStrVal;
		}
	}
	
	// Client type value, display name and the matching host mode
	private static final ClientType[] StdClientTypes = {
		new ClientType(0x02, "Standard", 0 ),
		new ClientType(0x8004, "VMWare", 1 ),
		new ClientType(0x05, "OpenVMS", 5  ),
		new ClientType(0x06, "Tru64", 7  ),
		new ClientType(0x03, "Solaris", 9  ),
		new ClientType(0x07, "Netware", 10 ),
		new ClientType(0x0F, "Microsoft Windows", 12 ),
		new ClientType(0x09, "AIX", 15 ),
		new ClientType(0x8005, "VMware Extension", 33 ),
		new ClientType(0x802F, "Windows Extension", 44),
		new ClientType(0x8003, "UVM", 76 )
	};
	/**
	 * Returns the host mode of the first table entry whose value equals pClientType, or -1 when
	 * none does; the table is the same whatever device rmiObj holds.
	 */
	protected static int getHostModeFromClientType(RMIObjectCache rmiObj, int pClientType) {
		int ret = -1;
		List<ClientType> types = StorageClientSettingDataInstrumentation.getSupportedClientTypes(rmiObj.getSMISMappingContainer());
		for (ClientType type: types) {
			if (type.mClientType == pClientType) {
				ret = type.mHostMode;
				break;
			}
		}
		return ret;
		
	}
	/**
	 * Returns a new ArrayList copy of the fixed table on each call, so callers may change the list
	 * without touching StdClientTypes; the device argument is not consulted.
	 */
	private static List<ClientType> getSupportedClientTypes(RMIObjectMapping device) {
		ArrayList<ClientType> clientTypes = new ArrayList<ClientType>(
			Arrays.asList(StdClientTypes));
		
		return clientTypes;
	}
	
	@Override
	public void enumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath op,
			final String[] propertyList, final String filterQueryLanguage, final String filterQuery,
			final boolean continueOnError, final boolean isObjectPath,
			final Hashtable<String, Object> expectedValues, final ReferenceInfo refInfo)
			throws WBEMException {
		try {
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID",
					expectedValues, "ElementName");
			
			// When the expected values carry a HostMode, only client types with that host mode are
			// emitted; for example, HostMode 12 keeps just the Microsoft Windows entry.
			UnsignedInteger16 hostMode = null;
			
			if (expectedValues != null) {
				hostMode = (UnsignedInteger16) expectedValues.get("HostMode");
			}
			
			for (RMIObjectMapping device : devices) {
				//SettingData is currently a fixed list and needs to be generated on demand.
				List<ClientType> clientTypes = getSupportedClientTypes(device);
				for (ClientType thisType : clientTypes) {
					if (hostMode != null && !thisType.isHostMode(hostMode)) {
						continue;
					}
					
					// Reference requests take precedence over isObjectPath; otherwise a full
					// instance is built.
					if (null != refInfo) {
						refInfo.addReference(iter, this.generateObjectPath(op, device.getRMIObject(), thisType));
					}
					else if (isObjectPath) {
						iter.add(this.generateObjectPath(op, device.getRMIObject(), thisType));
					}
					else
						iter.add(this.generateInstance(op, propertyList, device.getRMIObject(),
								thisType));
				}
			}
		}
		catch (Throwable th) {
			// Every failure, a WBEMException included, is recorded on the iterator and rethrown as
			// CIM_ERR_FAILED.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
					null, th);
			if (null != iter) {
				iter.setException(we);
			}
			throw we;
		}
		finally {
			// done() runs in finally, so the iterator is completed after errors as well as after
			// success.
			if (null != iter) {
				iter.done();
			}
		}
	}
	
	@Override
	public CIMInstance generateInstance(final CIMObjectPath op, final String[] propList,
			final Object... o) throws Exception {
		CIMObjectPath retOP = this.generateObjectPath(op, o);
		// o[1] must be the ClientType; generateObjectPath above has already checked both argument
		// types.
		final ClientType clientType = (ClientType) o[1];
		
		CIMProperty<?>[] keys = retOP.getKeys();
		// ClientTypes holds this entry's single value, and the three text properties all carry its
		// display name.
		CIMProperty<?>[] props = {
			keys[0],
			new CIMProperty("ClientTypes", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] {
				new UnsignedInteger16(clientType.getValue())
			}, false),
			new CIMProperty("Caption", CIMDataType.STRING_T, clientType.toString(), false),
			new CIMProperty("Description", CIMDataType.STRING_T, clientType.toString(), false),
			new CIMProperty("ElementName", CIMDataType.STRING_T, clientType.toString(), false)
		};
		return (new CIMInstance(retOP, props)).filterProperties(propList);
	}
	
	@Override
	public CIMObjectPath generateObjectPath(final CIMObjectPath op, final Object... o)
			throws Exception {
		ProviderLibs.validateVARArgs(new Class[] { RMIObjectCache.class, ClientType.class }, o,
			"HITACHI_StorageClientSettingData");
		RMIObjectCache rmiObj = (RMIObjectCache) o[0];
		ClientType clientType = (ClientType) o[1];
		
		// InstanceID is the system name, a dot, and the client type value in decimal; for example,
		// SYS1 with value 0x0F gives SYS1.15.
		String instanceID = rmiObj.getSMISMappingContainer().getStorageSystemName() + "."
			+ clientType.getValue();
		CIMProperty<?>[] keys = new CIMProperty[] {
			new CIMProperty("InstanceID", CIMDataType.STRING_T, instanceID, true)
		};
		
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
			"HITACHI_StorageClientSettingData", keys, op.getXmlSchemaName());
	}
	
	@Override
	public CIMInstance getInstance(final CIMObjectPath op, final String[] propertyList)
			throws WBEMException {
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
		
		try {
			String instanceID = null != op.getKey("InstanceID")
				? (String) op.getKey("InstanceID").getValue()
				: null;
			
			if (instanceID != null) {
					
				// Everything before the last separator is treated as the system name and must
				// equal the device's.
				int index = instanceID.lastIndexOf(ProviderConstants.ID_SEPERATOR_AS_CHAR);
				String ssNameValue = instanceID.substring(0, index);
				String ssName = device.getStorageSystemName();
				
				if (null != ssName && ssName.equals(ssNameValue)) {
					
					// The suffix is parsed as a decimal int and compared with each table value; a
					// non-numeric suffix throws NumberFormatException, which becomes
					// CIM_ERR_FAILED below.
					String clientTypeValue = instanceID.substring(index + 1);
					List<ClientType> clientTypes = getSupportedClientTypes(device);
					for (ClientType ct : clientTypes) {
						if (ct.getValue() == Integer.parseInt(clientTypeValue)) {
							return this.generateInstance(op, propertyList,
								device.getRMIObject(), ct);
						}
					}
				}
			}
			// Reached when the key is missing, the system name differs or no table entry matches.
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
					op != null ? op.toString() : null);
		}
		catch (WBEMException we) {
			throw we;
		}
		catch (Throwable th) {
			// Other failures are wrapped as CIM_ERR_FAILED, while WBEMExceptions pass through
			// unchanged.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}
}
