/*
 * Serves the ConcreteIdentity association, which pairs each managed storage system with the
 * redundancy set generated from the same managed device. The constructor gives the base
 * association class both end class names, the roles SystemElement and SameElement, and the
 * instrumentation instance for each end. Each of the three enumerate methods turns a request into
 * devices, builds end paths from each device's RMI object, and adds either far ends or association
 * objects to the iterator. On success each method finishes the iterator with done(). On failure it
 * records the exception on the iterator, closes it and rethrows, wrapping any non-WBEM throwable
 * as CIM_ERR_FAILED.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class ConcreteIdentityInstrumentation extends BaseAssocInstrumentation
{
	protected ConcreteIdentityInstrumentation()
	{
		super("HITACHI_ConcreteIdentity", "HITACHI_StorageSystem", "SystemElement", (BaseInstrumentation) (BaseInstrumentation
				.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation")), "HITACHI_RedundancySet", "SameElement", (BaseInstrumentation) (BaseInstrumentation
				.getInstrumentationInstance("com.elbelio.smi.instrumentation.RedundancySetInstrumentation")));
	}

	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role, String resultRole, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException
	{
		try
		{
			// check assoc name
			if ((null != assocName) && ("HITACHI_ConcreteIdentity".equalsIgnoreCase(assocName.getObjectName())))
			{
				// Storage-system source: role must be null or SystemElement, resultRole must be
				// null or SameElement, and the instance must exist; a null objectName throws here
				// and is reported as CIM_ERR_FAILED.
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && ((null == role) || role.equalsIgnoreCase(getReference1PropertyName()))
						&& ((null == resultRole) || resultRole.equalsIgnoreCase(getReference2PropertyName())) && getReference1Instrumentation().instanceExists(objectName))
				{
					// A storage-system path identifies its device by the Name key.
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
					if (isObjectPath)
					{
						// The redundancy set is generated from the same device object, which is
						// what ties the two ends together.
						iter.add(getReference2Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
					} else
					{
						iter.add(getReference2Instrumentation().generateInstance(objectName, propertyList, device.getRMIObject()));
					}
				} else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && ((null == role) || role.equalsIgnoreCase(getReference2PropertyName()))
						&& ((null == resultRole) || resultRole.equalsIgnoreCase(getReference1PropertyName())) && getReference2Instrumentation().instanceExists(objectName))
				{
					// Reverse direction: role null or SameElement, resultRole null or
					// SystemElement; redundancy-set paths carry the device in InstanceID, so the
					// storage system is rebuilt from that device.
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
					if (isObjectPath)
					{
						iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
					} else
					{
						iter.add(getReference1Instrumentation().generateInstance(objectName, propertyList, device.getRMIObject()));

					}
				}
			}
			// close the iter
			if (null != iter)
			{
				// Reached also when the association name or roles do not match, so the caller gets
				// an empty but finished result rather than an error.
				iter.done();
			}
		} catch (WBEMException we)
		{
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th)
		{
			// Non-WBEM failures, such as a null objectName, are converted so callers only ever see
			// WBEMException.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

	/**
	 * Emits one association per entry of getAllRMIObjectMappings, with both ends built from that
	 * device; op is passed through unchanged to every generator.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError,
			boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException
	{
		try
		{
			// get all devices
			Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

			for (RMIObjectMapping device : devices)
			{
				// create the references for both ends
				CIMObjectPath opStorageSystem = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
				
				CIMObjectPath opRedundancySet = getReference2Instrumentation().generateObjectPath(op, device.getRMIObject());
				// if only an object path is requested, return the constructed
				// path
				if (isObjectPath)
				{
					iter.add(generateObjectPath(op, opStorageSystem, opRedundancySet));
				}
				// otherwise build the instance out
				else
				{
					CIMInstance instAssoc = generateInstance(op, propertyList, opStorageSystem, opRedundancySet);
					// The instance is trimmed to propertyList before it is added.
					iter.add(instAssoc.filterProperties(propertyList));
				}
			}
		} catch (WBEMException we)
		{
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th)
		{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		} finally
		{
			// The catch blocks have already closed the iterator, so done() is called only when it
			// is still open; on success this is the only place it is finished.
			if (null != iter)
			{
				if (!iter.isClosed())
					iter.done();
			}
		}
	}

	/**
	 * Unlike assocEnumerate, this adds the association itself, not the far end, for a storage
	 * system or redundancy set that exists and whose role matches.
	 */
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException
	{
		try
		{
			// check assoc name
			if ((null != assocName) && ("HITACHI_ConcreteIdentity".equalsIgnoreCase(assocName.getObjectName())))
			{
				// Which end was supplied decides both the role check and the key used to find the
				// device.
				boolean isObjectNameRef1 = objectName.getObjectName().equalsIgnoreCase(getReference1ClassName());
				if ((isObjectNameRef1 && ((null == role) || role.equalsIgnoreCase(getReference1PropertyName())) && getReference1Instrumentation().instanceExists(objectName))
						|| (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && ((null == role) || role.equalsIgnoreCase(getReference2PropertyName())) && getReference2Instrumentation()
								.instanceExists(objectName)))
				{
					// fetch the managed device from the object path
					String prop2Examine;
					if (isObjectNameRef1)
					{
						prop2Examine = "Name";
					} else
					{
						prop2Examine = "InstanceID";
					}

					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, prop2Examine);

					// Both ends are regenerated from the device, so the end the caller supplied is
					// rebuilt rather than reused.
					CIMObjectPath opStorageSystem = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
					CIMObjectPath opRedundancySet = getReference2Instrumentation().generateObjectPath(objectName, device.getRMIObject());

					if (isObjectPath)
					{
						iter.add(generateObjectPath(objectName, opStorageSystem, opRedundancySet));
					} else
					{
						CIMInstance instAssoc = generateInstance(objectName, propertyList, opStorageSystem, opRedundancySet);
						iter.add(instAssoc.filterProperties(propertyList));
					}

				}
			}
			// close the iter
			if (null != iter)
			{
				// As in assocEnumerate, an unmatched name or role still yields a finished, empty
				// iterator.
				iter.done();
			}
		} catch (WBEMException we)
		{
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th)
		{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}
}
