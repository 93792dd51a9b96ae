/*
 * Serves CIM requests for storage processor cards, each built from a CHAInfo record of a managed
 * device, and turns cache changes to those records into indications. generateObjectPath derives
 * the two keys, CreationClassName and Tag, and generateInstance builds the full property set on
 * that path, so enumerate, getInstance and the three cache callbacks all go through these two
 * methods. processIndicationFilter sets the listen flags from subscription queries and registers
 * this object with CacheUpdater for CHA updates while isListening() is true, which is what makes
 * the cacheItem callbacks run.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.CHAInfo;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.ws.wbem.jserver.JServerProperties;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class StorageProcessorCardInstrumentation extends BaseInstrumentation
	implements CacheUpdateNotifier
{

	/**
	 * Works only while listening: builds a full instance of the added CHAInfo on a path made from
	 * the server host and implementation namespace, wraps it in a creation indication and delivers
	 * it. Any Throwable, including a ClassCastException when pObj is not a CHAInfo, is logged and
	 * never reaches the caller.
	 */
	@Override
	public <T extends Serializable> void cacheItemAdded(T pObj)
	{
		if (isListening())
		{
			try
			{
				CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs.getImplementationNamespace(), "HITACHI_StorageProcessorCard", null, "http://schemas.vendor.example/wbem/wsman/1/vsp");
				CIMInstance sourceInstance = generateInstance(op, null, pObj);

				IndicationHelper helper = new IndicationHelper(mHandle);

				//create InstCreation instance
				CIMInstance indication = helper.createInstCreationInstance(sourceInstance);

				//deliver the event
				mHandle.deliverEvent(indication, null);
			} catch (Throwable t)
			{
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_StorageProcessorCard added indication instance", t);
			}
		}

	}

	/**
	 * The instance comes only from the cached object pObj, with no lookup of the card on the
	 * device, and is wrapped in a deletion indication.
	 */
	@Override
	public <T extends Serializable> void cacheItemDeleted(T pObj)
	{
		if (isListening())
		{
			try
			{
				CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs.getImplementationNamespace(), "HITACHI_StorageProcessorCard", null, "http://schemas.vendor.example/wbem/wsman/1/vsp");
				CIMInstance sourceInstance = generateInstance(op, null, pObj);

				IndicationHelper helper = new IndicationHelper(mHandle);

				//create InstDeletion instance
				CIMInstance indication = helper.createInstDeletionInstance(sourceInstance);

				//deliver the event
				mHandle.deliverEvent(indication, null);
			} catch (Throwable t)
			{
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_StorageProcessorCard deleted indication instance", t);
			}

		}

	}

	/**
	 * pObj gives the previous state, and the current state is fetched again from the device by
	 * serial number and control ID. The indication carries the new instance first and the previous
	 * one second; if the card is not found, only an error is logged and no indication is sent.
	 */
	@Override
	public <T extends Serializable> void cacheItemModified(T pObj)
	{
		if (isListening())
		{
			try
			{
				CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs.getImplementationNamespace(), "HITACHI_StorageProcessorCard", null, "http://schemas.vendor.example/wbem/wsman/1/vsp");
				CIMInstance prevInstance = generateInstance(op, null, pObj);

				CHAInfo cha = (CHAInfo) pObj;
				// Re-reading through the device mapping lets the indication report live values
				// rather than the cached copy.
				com.elbelio.smi.common.RMIObjectMapping device = com.elbelio.smi.common.RMIObjectMapping.getRMIObjectMapping(cha.getSerialNumber());
				CHAInfo newCHA = CHAInfo.find(cha.getCtrID(), device.getRMIObject());

				if (null != newCHA)
				{
					CIMInstance sourceInstance = generateInstance(op, null, newCHA);

					IndicationHelper helper = new IndicationHelper(mHandle);

					//create InstModification instance
					CIMInstance indication = helper.createInstModificationInstance(sourceInstance, prevInstance);

					//deliver the event
					mHandle.deliverEvent(indication, null);
				} else
				{
					mLogger.severe("Unable to find a HITACHI_StorageProcessorCard" + "that that has Control ID: " + cha.getCtrID());
				}

			} catch (Throwable t)
			{
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_StorageProcessorCard modified indication instance", t);
			}
		}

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
		try
		{
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "Tag", expectedValues, new String[]
				{
					"Tag",
					"SystemName"
				});
			// -1 means no control ID came from a Tag; the value stays -1 when expectedValues is
			// null or has no Tag entry.
			int expCtrID = -1;
			if (null != expectedValues)
			{
				final String METHOD_NAME = "StorageProcessorSystem: ";
				// A keyed lookup must resolve to exactly one device, otherwise CIM_ERR_FAILED is
				// thrown before anything is added to iter.
				if (1 != devices.size())
				{
					//Throw an exception.  There should only be 1 device.
					throw new WBEMException(WBEMException.CIM_ERR_FAILED, METHOD_NAME + "invalid number of devices " + devices.size() + " expectedVals: " + expectedValues);
				}
				String expTag = null != expectedValues ? (String) expectedValues.get("Tag") : null;
				if (null != expTag)
				{
					try
					{
						// The part of the Tag that getEndString returns for ID_SEPERATOR_AS_CHAR
						// must parse as an int, or the request fails with CIM_ERR_FAILED.
						expCtrID = Integer.parseInt(ProviderLibs.getEndString(expTag, ProviderConstants.ID_SEPERATOR_AS_CHAR));
					} catch (Exception e)
					{
						throw new WBEMException(WBEMException.CIM_ERR_FAILED, METHOD_NAME + "invalid expected name value: " + expTag);
					}
				}
			}

			for (RMIObjectMapping device : devices)
			{
				CommonClassAsList<CHAInfo> callback = new CommonClassAsList<CHAInfo>();
				// The callback collects the CHAInfo records as a list; expCtrID narrows the search
				// when a Tag was given.
				CHAInfo.getCHAInfoByCtrID(device.getRMIObject(), callback, expCtrID);
				LinkedList<CHAInfo> chaInfoList = callback.getReturnValue();
				callback = null;
				CHAInfo chaInfo;
				CIMObjectPath retOP;
				while (null != (chaInfo = chaInfoList.poll()))
				{
					retOP = generateObjectPath(op, chaInfo);
					// With refInfo, each path is passed on as a reference target instead of
					// becoming a result; otherwise isObjectPath chooses bare paths or full
					// instances.
					if (null != refInfo)
					{
						refInfo.addReference(iter, retOP);
					} else
					{
						if (isObjectPath)
						{
							iter.add(retOP);
						} else
						{
							iter.add(generateInstance(op, propertyList, chaInfo));
						}
					}
				}

			}

		} catch (WBEMException we)
		{
			// The error is recorded on iter and iter is closed before rethrowing, so the consumer
			// of the iterator sees the failure too.
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th)
		{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
				th.toString(),
				null,
				th);
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		// done() is skipped when iter is already closed.
		if (null != iter && !iter.isClosed())
		{
			iter.done();
		}
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op,
		String[] propertyList, Object... o) throws Exception
	{
		// Building the path first checks that o[0] is a CHAInfo and yields the Tag reused below.
		CIMObjectPath retOP = generateObjectPath(op, o);
		CHAInfo chaInfo = (CHAInfo) o[0];
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(chaInfo.getSerialNumber());
		CIMProperty<?>[] props;
		CIMProperty<?>[] keys = retOP.getKeys();
		// generateObjectPath creates CreationClassName first and Tag second, so index 1 is the
		// Tag.
		String tag = (String)keys[1].getValue();	// The Tag key.
		// Description, ElementName, Name and Caption all repeat the Tag; the status properties are
		// fixed values, not read from the device.
		props = new CIMProperty<?>[]
		{
			//Key
            keys[0], // CreationClassName
            keys[1], // Tag
            
			new CIMProperty("Description", CIMDataType.STRING_T, tag, false), 
			new CIMProperty("ElementName", CIMDataType.STRING_T, tag, false), 
			new CIMProperty("Manufacturer", CIMDataType.STRING_T, "HITACHI", false), 
			new CIMProperty("Model", CIMDataType.STRING_T, device.getModel(), false), 
			new CIMProperty("SerialNumber", CIMDataType.STRING_T, device.getSerialNumber(), false), 
			new CIMProperty("Name", CIMDataType.STRING_T, tag, false), 
			new CIMProperty("OperationalStatus", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]
			{
				ProviderConstants.UINT16_TWO
			}, false), 
			new CIMProperty("StatusDescriptions", CIMDataType.STRING_ARRAY_T, new String[]
			{
				ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)
			}, false),
			new CIMProperty("HealthState", CIMDataType.UINT16_T, new UnsignedInteger16(5), false),
			new CIMProperty("Caption", CIMDataType.STRING_T, tag, false), 
		};
		return (new CIMInstance(retOP, props)).filterProperties(propertyList);
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o)
		throws Exception
	{
		// Checks o against the expected CHAInfo argument type before the cast below.
		ProviderLibs.validateVARArgs(new Class<?>[]
			{
				CHAInfo.class
			}, o, "HITACHI_StorageProcessorCard");
		CHAInfo chaInfo = (CHAInfo) o[0];
		com.elbelio.smi.common.RMIObjectMapping device = com.elbelio.smi.common.RMIObjectMapping.getRMIObjectMapping(chaInfo.getSerialNumber());

		String ctrID = String.valueOf(chaInfo.getCtrID());
		// The Tag joins the storage system name and control ID with a dot, e.g. system name S1 and
		// control ID 4 give S1.4; enumerate and getInstance read the control ID back from this
		// string.
		String tag = device.getStorageSystemName() + "." + ctrID;
		CIMProperty<?>[] keys =
			{
				new CIMProperty("CreationClassName", CIMDataType.STRING_T, "HITACHI_StorageProcessorCard", true), new CIMProperty("Tag", CIMDataType.STRING_T, tag, true)
			};
		// Scheme, host, port, namespace and schema come from the caller's path; only the class
		// name and keys are set here.
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_StorageProcessorCard", keys, op.getXmlSchemaName());

	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
		throws WBEMException
	{
		// Resolved outside the try, so its exceptions reach the caller without the CIM_ERR_FAILED
		// wrapping below.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "Tag");
		try
		{
			String ccName = null != op.getKey("CreationClassName") ? (String) op.getKey("CreationClassName").getValue() : null;
			String tagKeyValue = null != op.getKey("Tag") ? (String) op.getKey("Tag").getValue() : null;

			//Parse the Tag key
			if (null != tagKeyValue && null != ccName && ccName.equals("HITACHI_StorageProcessorCard"))
			{
				// A Tag whose end part does not parse leaves ctrID at -1, and the request ends as
				// CIM_ERR_NOT_FOUND rather than as an error.
				int ctrID = -1;
				try
				{
					ctrID = Integer.parseInt(ProviderLibs.getEndString(tagKeyValue, ProviderConstants.ID_SEPERATOR_AS_CHAR));
				} catch (Exception e)
				{
				}

				if (-1 != ctrID)
				{
					// Lookup failures are swallowed as well, so a missing card or a failed find
					// both fall through to CIM_ERR_NOT_FOUND.
					try
					{
						CHAInfo chaInfo = CHAInfo.find(ctrID, device.getRMIObject());
						if (null != chaInfo)
						{
							return generateInstance(op, propertyList, chaInfo);
						}
					} catch (Exception e)
					{
					}
				}
			}
		} catch (Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
				th.toString(),
				null,
				th);
		}
		// Reached for a wrong class name, missing keys, an unparsable Tag or an unknown card.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());

	}

	@Override
	public void processIndicationFilter(String query, boolean startListening)
	{
		//remember old listen state
		boolean oldListenState = isListening();

		// Queries are matched as whole strings, ignoring case; any other query changes no flag.
		if ("SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_StorageProcessorCard".equalsIgnoreCase(query))
		{
			if (startListening)
			{
				super.setListen4InstAdd(true);
			} else
			{
				super.setListen4InstAdd(false);
			}

		} else if ("SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_StorageProcessorCard".equalsIgnoreCase(query))
		{
			if (startListening)
			{
				super.setListen4InstDel(true);
			} else
			{
				super.setListen4InstDel(false);
			}

		} else if ("SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_StorageProcessorCard".equalsIgnoreCase(query))
		{
			if (startListening)
			{
				super.setListen4InstMod(true);
			} else
			{
				super.setListen4InstMod(false);
			}
		}

		// Only changes of the combined listen state touch CacheUpdater, so this object registers
		// once when listening starts and unregisters once when it stops, however many of the three
		// flags change in between.
		if (!oldListenState && isListening())
		{
			CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.CHA, this, null);
		} else if (oldListenState && !isListening())
		{
			CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.CHA, this, null);
		}

	}

}
