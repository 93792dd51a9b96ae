/*
 * Serves the association between a storage hardware ID management service and the storage hardware
 * IDs it manages, answering associator, reference, enumeration and single-instance requests. The
 * constructor binds the "Antecedent" end to the management service instrumentation and the
 * "Dependent" end to the hardware ID instrumentation, both looked up by class name. Starting from
 * the service side, the work goes to the hardware ID instrumentation's enumerate, which is given
 * search properties keyed on SystemName so that only that system's IDs come back. Starting from
 * the hardware ID side, the owning device is resolved from its InstanceID and the single result is
 * added directly. Each iterator-based method records any failure on the iterator and closes it
 * before rethrowing.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class ManagedStorageHardwareIDInstrumentation extends BaseAssocInstrumentation {
	/**
	 * The two child instrumentations are fetched by class name when this object is built, and are
	 * reused for every request after that.
	 */
	protected ManagedStorageHardwareIDInstrumentation() {
		super(
				"HITACHI_ManagedStorageHardwareID",
				"HITACHI_StorageHardwareIDManagementService",
				"Antecedent",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageHardwareIDManagementServiceInstrumentation"),
				"HITACHI_StorageHardwareID",
				"Dependent",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageHardwareIDInstrumentation"));
	}

	/**
	 * Add an HITACHI_ManagedStorageHardwareID when HITACHI_StorageHardwareIDManagmentService is specified
	 * Add an HITACHI_ManagedStorageHardwareID when HITACHI_StorageHardwareID is specified
	 */
	@Override
	public void assocEnumerate(
			@SuppressWarnings("rawtypes") final CustomCloseableIterator iter,
			final CIMObjectPath assocName,
			final CIMObjectPath objectName, final String resultClass,
			final String role, final String resultRole, final String propertyList[], final String filterQueryLanguage,
			final String filterQuery, final boolean continueOnError, final boolean isObjectPath)
			throws WBEMException {
		try	{
			// Stays true unless the work is handed to the child enumerate, which then completes
			// the iterator itself. In every other case, including no match or a missing instance,
			// this method marks the iterator done, so the caller receives an empty but finished
			// result.
			boolean closeIter = true;
			if	(null != assocName
			&&	"HITACHI_ManagedStorageHardwareID".equalsIgnoreCase(assocName.getObjectName()))
			{
				//**************************************************************
				//Add an HITACHI_ManagedStorageHardwareID when HITACHI_StorageHardwareIDManagmentService is specified
				//**************************************************************
				if	(objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
				&&	(null == role || role.equalsIgnoreCase(getReference1PropertyName()))
				&&	(null == resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName()))
				)	{
					// If the service does not exist, nothing is delegated and closeIter stays
					// true.
					if	(getReference1Instrumentation().instanceExists(objectName))	{
						closeIter = false;
						// The service path itself is passed as op, and the SystemName search
						// properties restrict the child's output to IDs of that system.
						this.getReference2Instrumentation().enumerate(
								iter,
								objectName, propertyList,
								filterQueryLanguage,
								filterQuery,
								continueOnError,
								isObjectPath,
								this.getReference2SearchProperties(objectName),	//	getReference2SearchProperties(objectName):
																					//	Used by StorageHardwareIDInstrumentation to ensure that we only add a SAH object for the
																					//	StorageHardwareID the customer has requested via SearchFilter.
								null);	//refInfo
								//iter.close() / iter.done() called in the child.
					}
				}
				
				//**************************************************************
				//Add an HITACHI_ManagedStorageHardwareID when HITACHI_StorageHardwareID is specified
				//**************************************************************
				else if	(objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
				&&	(null == role || role.equalsIgnoreCase(getReference2PropertyName()))
				&&	(null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName()))
				)	{	//objectName is "HITACHI_StorageHardwareID"
					// This is the reverse direction: the far end is the single management service
					// of the device that owns this hardware ID.
					if	(getReference2Instrumentation().instanceExists(objectName))	{
						// The device is resolved from the InstanceID key of the hardware ID path.
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
						if	(isObjectPath)	{	//ObjectPaths
							// The service path or instance is built from the device's RMI object,
							// so exactly one associated object is added for the device.
							iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
						}	//ObjectPaths
						else {	//Instances
							iter.add(getReference1Instrumentation().generateInstance(objectName, propertyList, device.getRMIObject()));
						}	//Instances
					}
				}	//objectName is "HITACHI_StorageHardwareID"
		}	//if	(null != assocName && "HITACHI_ManagedStorageHardwareID".equalsIgnoreCase(assocName.getObjectName()))
		
		// Skipped when the iterator is already closed, for example by a child that failed.
		if	(closeIter && null != iter && !iter.isClosed())	{
			iter.done();
		}
	}	//try
		catch(final WBEMException we)	{
			if	(null != iter)	{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch(final Throwable th)	{
			// Any non-WBEM failure, such as a null objectName, is wrapped as CIM_ERR_FAILED,
			// keeping the original as the cause.
			final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,th.toString(),null,th);
			if	(null != iter)	{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}	//public void assocEnumerate(...)

	@Override
	public void enumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath op,
			final String[] propertyList, final String filterQueryLanguage, final String filterQuery,
			final boolean continueOnError, final boolean isObjectPath,
			final Hashtable<String, Object> expectedValues, final ReferenceInfo refInfo) throws WBEMException {
		
		// Walks every known device, not only those matching op. Each device contributes the
		// associations for its own service.
		final Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
		try	{
			// The children write into this wrapper rather than into iter directly, and iter is
			// finished once in the finally block after all devices have been processed.
			final PassthruIterator<?> deviceIter = new PassthruIterator(iter);
			for	(final RMIObjectMapping device : devices)	{
				// Builds the service path for this device. It becomes the Antecedent of every
				// association emitted for the device.
				final CIMObjectPath opStorageHardwareIDManagementService = this.getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
				// The hardware ID path carries no keys. Selection relies on the search properties
				// passed below.
				final CIMObjectPath opStorageHardwareID = new CIMObjectPath(
						op.getScheme(),
						op.getHost(),
						op.getPort(),
						op.getNamespace(),
						this.getReference2ClassName(),
						null);	//pKeys.  We will pass a list of expectedValues later.
				// Carries the service path and both role names, together with the caller's
				// propertyList and isObjectPath. The child's own call always asks for paths with
				// an empty property list, so it is this object that decides the final output form.
				final ReferenceInfo newRefInfo = new ReferenceInfo(	//HITACHI_ManagedStorageHardwareID
					opStorageHardwareIDManagementService,
					null,	//refClassName,
					this.getReference1PropertyName(),
					this.getReference2PropertyName(),
					propertyList,	//propertyList,
					isObjectPath,	//isObjectPath,
					this);
				
				this.getReference2Instrumentation().enumerate(
						deviceIter,
						opStorageHardwareID,
						new String[] {},	//propertyList
						null,	//filterQueryLanguage
						null,	//filterQuery
						continueOnError,
						true,	//isObjectPath
						this.getReference2SearchProperties(opStorageHardwareIDManagementService),	//	getReference2SearchProperties(opStorageHardwareIDManagementService):
																									//	Used by StorageHardwareIDInstrumentation to ensure that we only add a SAH object for the
																									//	StorageHardwareID the customer has requested via SearchFilter.
						newRefInfo);
				}
		}	//try	{
		catch(final WBEMException we)	{
			if	(null != iter)	{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch(final Throwable th)	{
			final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,th.toString(),null,th);
			if	(null != iter)	{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		finally	{
				// Runs on both normal and failure exits, and calls done only if the iterator isn't
				// already done.
				if(null != iter && !iter.isDone()) {
					iter.done();
				}
		}
	}

	@Override
	public CIMInstance getInstance(final CIMObjectPath op, final String[] propertyList)
			throws WBEMException {
		try {
			// A missing Antecedent or Dependent key leaves the path null, and control falls
			// through to the CIM_ERR_NOT_FOUND at the end.
			final String cpnStorageHardwareIDManagementService = this.getReference1PropertyName();	//"Antecedent"
			CIMObjectPath opStorageHardwareIDManagementService =
					op.getKey(cpnStorageHardwareIDManagementService) != null ?
							(CIMObjectPath)op.getKey(cpnStorageHardwareIDManagementService).getValue() :
								null;

			final String cpnStorageHardwareID = this.getReference2PropertyName();	//"Dependent"
			CIMObjectPath opStorageHardwareID =
					op.getKey(cpnStorageHardwareID) != null ?
							(CIMObjectPath)op.getKey(cpnStorageHardwareID).getValue() :
								null;
			
			if	(null != opStorageHardwareID && null != opStorageHardwareIDManagementService)	{
				if	(getReference1Instrumentation().instanceExists(opStorageHardwareIDManagementService))	{

					// The device is resolved from the service's SystemName key, whereas the
					// enumerate paths resolve it from InstanceID.
					final RMIObjectMapping device =
							ProviderLibs.getManagedDeviceFromObjectPath(opStorageHardwareIDManagementService, "SystemName");
					final String sysNameStorageHardwareIDManagementService = (String)opStorageHardwareIDManagementService.getKeyValue("SystemName");
					//The InstanceID of the StorageHardwareID starts with the system name.
					final String shiInstName = (String)opStorageHardwareID.getKeyValue("InstanceID");
					// Both values are needed for the prefix comparison below. If either is
					// missing, the request fails as not found.
					if	(null == sysNameStorageHardwareIDManagementService || null == shiInstName)	{
						final String msg = String.format("%s could not find system name (%s) or instanceID (%s) property",
								op.toString(),
								sysNameStorageHardwareIDManagementService, shiInstName);
						throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,msg);
					}
					// Takes as many leading characters of the InstanceID as the system name has.
					// For example, system name "ABC" and InstanceID "ABC.x" give "ABC". An
					// InstanceID shorter than the system name makes substring throw, and the
					// Throwable handler reports that as CIM_ERR_FAILED.
					final String sysNameStorageHardwareID = shiInstName.substring(0,sysNameStorageHardwareIDManagementService.length());
					if	(	null != sysNameStorageHardwareIDManagementService
					&&	null != sysNameStorageHardwareID
					) {
						// The association exists only if the InstanceID prefix and the device's
						// storage system name both equal the service's SystemName.
						if	(	sysNameStorageHardwareIDManagementService.equals(sysNameStorageHardwareID)
						&&	sysNameStorageHardwareIDManagementService.equals(device.getStorageSystemName())
						) {
							// The returned path replaces the caller's path, so the Dependent
							// reference uses the path as the hardware ID instrumentation builds
							// it.
							CIMInstance ci = getReference2Instrumentation().getInstance(opStorageHardwareID, new String[] {});
							opStorageHardwareID = ci.getObjectPath();
							ci = null;
							// The service path is rebuilt from the device so that it matches the
							// form enumerate produces.
							opStorageHardwareIDManagementService = getReference1Instrumentation().generateObjectPath(opStorageHardwareIDManagementService, device.getRMIObject());
				
							return generateInstance(op, propertyList, opStorageHardwareIDManagementService, opStorageHardwareID);
						}
					}
				}
			}
		} catch (final WBEMException we) {
			throw we;
		} catch (final Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
		}
		// Reached when a key is missing, the service does not exist, or the system names differ.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,	//then the object does not exist
				op.toString());
	}

	
	////////////////////////////////////////////////////////////
	//	Search properties for HITACHI_StorageHardwareID:
	//	the SystemName of the HITACHI_StorageHardwareIDManagementService
	//	limits the result to the StorageHardwareIDs of that system.
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(final CIMObjectPath opRef1) {
		// Returns an empty table when the path has no SystemName key or the key's value is null. A
		// non-String value would fail the cast.
		final Hashtable<String, Object> ret = new Hashtable<String, Object>();
		
		final CIMProperty<?> cpSysName = opRef1.getKey("SystemName");
		if	(null != cpSysName)	{
			final String sysName = (String)cpSysName.getValue();
			if	(null != sysName)	{
				ret.put("SystemName", sysName);
			}	//if	(null != sysName)	{
		}	//if	(null != cpSysName)	{
		return ret;
	}	//public Hashtable<String, Object> getReference2SearchProperties(final CIMObjectPath opRef1)

	@Override
	@SuppressWarnings("rawtypes")
	public void refEnumerate(final CustomCloseableIterator iter, final CIMObjectPath assocName,
			final CIMObjectPath objectName, final String role,
			final String[] propertyList, final String filterQueryLanguage,
			final String filterQuery, final boolean continueOnError,
			final boolean isObjectPath) throws WBEMException {
		try	{
			// Same contract as in assocEnumerate: true means this method must finish the iterator
			// itself.
			boolean closeIter = true;
			if	(	null != assocName
			&&	"HITACHI_ManagedStorageHardwareID".equalsIgnoreCase(assocName.getObjectName())
			)	{
				//**************************************************************
				//Add an HITACHI_ManagedStorageHardwareID when HITACHI_StorageHardwareIDManagmentService is specified
				//**************************************************************
				if	(objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
				&&	(null == role || role.equalsIgnoreCase(getReference1PropertyName()))
				&&	getReference1Instrumentation().instanceExists(objectName)
				) {
					// The key-less hardware ID path leaves selection to the SystemName expected
					// values.
					final CIMObjectPath opStorageHardwareID = new CIMObjectPath(
							objectName.getScheme(),
							objectName.getHost(),
							objectName.getPort(),
							objectName.getNamespace(),
							this.getReference2ClassName(),
							null);	//pKeys.  We will pass a list of expectedValues later.
					// A new path built from the same scheme, host, port, namespace, keys and
					// schema as objectName. It serves as the fixed Antecedent in the
					// ReferenceInfo.
					final CIMObjectPath opStorageHardwareIDManagementService = new CIMObjectPath(
							objectName.getScheme(),
							objectName.getHost(),
							objectName.getPort(),
							objectName.getNamespace(),
							objectName.getObjectName(),
							objectName.getKeys(),
							objectName.getXmlSchemaName());
					final ReferenceInfo newRefInfo = new ReferenceInfo(	//HITACHI_ManagedStorageHardwareID
						opStorageHardwareIDManagementService,
						null,	//refClassName,
						this.getReference1PropertyName(),
						this.getReference2PropertyName(),
						propertyList,	//propertyList,
						isObjectPath,	//isObjectPath,
						this);
					final Hashtable<String, Object> expectedValues = this.getReference2SearchProperties(objectName);
					// Set just before delegating, because the child enumerate takes over
					// completion of iter.
					closeIter = false;
					this.getReference2Instrumentation().enumerate(
							iter,
							opStorageHardwareID,
							new String[] {},	//propertyList
							null,	//filterQueryLanguage
							null,	//filterQuery
							continueOnError,
							true,	//isObjectPath
							expectedValues,
							newRefInfo);
				}
				//**************************************************************
				//Add an HITACHI_ManagedStorageHardwareID when HITACHI_StorageHardwareID is specified
				//**************************************************************
				else if	(objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
				&&	(null == role || role.equalsIgnoreCase(getReference2PropertyName()))
				&&	getReference2Instrumentation().instanceExists(objectName)
				)	{	//objectName is "HITACHI_StorageHardwareID", aka SAH!
					// The owning device comes from the hardware ID's InstanceID. Its service
					// becomes the Antecedent of the single reference.
					final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
					final CIMObjectPath opStorageHardwareIDManagementService = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
					final CIMObjectPath opStorageHardwareID = new CIMObjectPath(
							objectName.getScheme(),
							objectName.getHost(),
							objectName.getPort(),
							objectName.getNamespace(),
							objectName.getObjectName(),
							objectName.getKeys(),
							objectName.getXmlSchemaName());
	
					// Set to false because this branch calls done itself right after adding its
					// one result.
					closeIter = false;
					if (isObjectPath) {	//ObjectPaths
						// Unlike assocEnumerate, this branch returns the association object
						// itself, built by this class from both endpoint paths, rather than the
						// far end.
						iter.add(generateObjectPath(objectName, opStorageHardwareIDManagementService, opStorageHardwareID));
					} else {	//Instances
						iter.add(generateInstance(objectName, propertyList, opStorageHardwareIDManagementService, opStorageHardwareID));
					}	//Instances
					if	(null != iter)	{
						iter.done();
					}	//if	(null != iter)	{
			}	//objectName is "HITACHI_StorageHardwareID", aka SAH!
		}	//if	(null != assocName && "HITACHI_ManagedStorageHardwareID".equalsIgnoreCase(assocName.getObjectName()))
		// Reached with closeIter true when no branch matched or an instance was missing. The
		// caller then sees an empty, completed result.
		if	(closeIter && null != iter && !iter.isClosed())	{
			iter.done();
		}
	}	//end try{}
		catch(final WBEMException we)	{
			if	(null != iter)	{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch(final Throwable th)	{
			final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,th.toString(),null,th);
			if	(null != iter)	{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}	//public void refEnumerate(...){}
}
