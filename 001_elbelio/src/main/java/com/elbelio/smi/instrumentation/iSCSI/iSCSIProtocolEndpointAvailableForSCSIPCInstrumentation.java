package com.elbelio.smi.instrumentation.iSCSI;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Association between HITACHI_iSCSIProtocolEndpoint (role AvailableSAP) and
 * HITACHI_SCSIProtocolController (role ManagedElement).
 */
public class iSCSIProtocolEndpointAvailableForSCSIPCInstrumentation
        extends
        BaseAssocInstrumentation {

	public iSCSIProtocolEndpointAvailableForSCSIPCInstrumentation() {

		// The arguments are grouped per reference as class name, role, then instrumentation.
		// Reference 1 is the endpoint and reference 2 is the controller.
		super("HITACHI_iSCSIProtocolEndpointAvailableForSCSIPC",
			  "HITACHI_iSCSIProtocolEndpoint",
			  "AvailableSAP",
			  BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.iSCSI.iSCSIProtocolEndpointInstrumentation"),  // reference1Instr
			  "HITACHI_SCSIProtocolController",
			  "ManagedElement",
			  BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SCSIProtocolControllerInstrumentation")); // reference2Instr
	}

	@Override
	public void enumerate(CustomCloseableIterator<?> iter,
	        CIMObjectPath objectName, String[] propertyList,
	        String filterQueryLanguage, String filterQuery,
	        boolean continueOnError, boolean isObjectPath,
	        Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
	        throws WBEMException {

		try {

			// Note that we're processing this internally instead of having
			// the BaseAssocInstrumentation class call
			// assocEnumerate(...), 'cause we need the iSCSIProtocolEndpoint
			// instr to
			// return the non-instantiated path for this
			// "Reference" to it to use in this iSCSIProtocolEndpointAvailableForSCSIPCInstrumentation
			// instr.

			// Enumerate iSCSIProtocolEndpoint's for this...
			CustomCloseableIterator<CIMInstance> cbIter = new CustomCloseableIterator<CIMInstance>();

			// This path has no keys, so reference 1 enumerates every endpoint in the request's
			// namespace.
			CIMObjectPath iSCSIOp = new CIMObjectPath(objectName.getScheme(),
			        objectName.getHost(), objectName.getPort(),
			        objectName.getNamespace(), this.getReference1ClassName(),
			        null);

			// Requests full instances (isObjectPath false) without filterQuery, expected values or
			// refInfo, so every endpoint is returned whole.
			this.getReference1Instrumentation().enumerate(cbIter, iSCSIOp,
			        null, filterQueryLanguage, null, continueOnError, false, null,
			        null);

			while (cbIter.hasNext()) {

				CIMInstance portInst = cbIter.next();

				CIMObjectPath ref1 = portInst.getObjectPath();

				mLogger.log(Level.FINE, "Processing {0}", ref1);

				// Enumerate mappings for HITACHI_SCSIProtocolController
				// , for now, in-line.

				CustomCloseableIterator<CIMObjectPath> ref2Iter = new CustomCloseableIterator<CIMObjectPath>();
				// Also, we don't know if we can make an assumption that only
				// one instance of each will be returned, but leave the code
				// in this fashion currently 'cause it's more flexiable,
				// but can be optimized later.
				assocEnumerate(ref2Iter, objectName, ref1,
				        this.getReference2ClassName(), null, null, null,
				        null, null, false, true);

				// An endpoint may map to zero, one or several controllers. Each pair becomes one
				// association result.
				while (ref2Iter.hasNext()) {

					// Ok, now we have the iSCSI Endpoint and
					// HITACHI_SCSIProtocolController refs, let's make the
					// refs into
					// valid instantiated instances:

					if (isObjectPath)
						iter.add(generateObjectPath(objectName,
						        ref1, ref2Iter.next()));
					else {
						CIMInstance thisInst = generateInstance(objectName,
						        propertyList, ref1, ref2Iter.next());
						iter.add(thisInst.filterProperties(propertyList));
					}

				} // while( ref2Iter.hasNext() )

			} // while ( cbIter.hasNext() ) {

		} catch (WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			WBEMException we = new WBEMException(
			        WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;

		} finally {
			// Marks the iterator done only if no catch block closed it, so an error set there is
			// not replaced by a normal end.
			if (null != iter && !iter.isClosed())
				iter.done();

		}

	}

	/**
	 * Given the ObjectPath of a SCSIProtocolController, this method returns
	 * the Name and SystemName properties that can be used to match to the
	 * reference1 CIMInstance.
	 * 
	 * @param opSCSIProtocolController
	 *            the objectpath of the SCSIProtocolController this Association
	 *            refers to
	 * @return Name and SystemName properties from the op
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(
	        CIMObjectPath opSCSIProtocolController) {

		// Get the CIM properties from the source and use them to fetch the
		// iSCSI Protocol Endpoint instances:
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		// A controller's DeviceID matches an endpoint's Name, and SystemName carries over
		// unchanged. For example, DeviceID "X" on system "S" finds the endpoint with Name "X" on
		// system "S".
		hTable.put("Name", opSCSIProtocolController.getKeyValue("DeviceID"));
		hTable.put("SystemName",
		        opSCSIProtocolController.getKeyValue("SystemName"));

		return hTable;
	}

	/**
	 * Given the ObjectPath of an iSCSIProtocolEndpoint, this method returns
	 * the SystemName and DeviceID properties that can be used to match to the
	 * reference2 CIMInstance.
	 * 
	 * @param opiSCSIProtocolEndpoint
	 *            the objectpath of the iSCSIProtocolEndpoint this Association
	 *            refers to
	 * @return SystemName and DeviceID properties from the op
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(
	        CIMObjectPath opiSCSIProtocolEndpoint) {

		// Get the CIM properties from the source and use them to fetch the
		// SCSI Protocol Controller instances:
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		// The reverse of the reference 1 mapping: the endpoint's Name becomes the controller's
		// DeviceID.
		hTable.put("DeviceID", opiSCSIProtocolEndpoint.getKeyValue("Name"));
		hTable.put("SystemName",
		        opiSCSIProtocolEndpoint.getKeyValue("SystemName"));

		return hTable;
	}

}
