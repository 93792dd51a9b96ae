/*
 * Answers CIM requests for the association between storage volumes and QS-type thin pools, which
 * serve as snapshot pools. It handles associator and reference queries from either end,
 * enumeration across every mapped device, and single-instance lookup. Each path reads
 * SnapshotInfo2 pair records and then resolves a pool from a record's TiPoolID, or the volumes
 * from a pool's ID. Results go into a CustomCloseableIterator as object paths or instances. The
 * three enumeration entry points end with done() on success, or with setException and close() on
 * failure, and rethrow as WBEMException. enumerate can split several pools on one device across
 * WorkerThread tasks that share a Wait4ProcessTasks.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.SnapshotInfo2;
import com.elbelio.smi.common.ThinPool;
import com.elbelio.smi.paralleltasker.ProcessTask;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.Wait4ProcessTasks;

import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Queue;
import java.util.logging.Level;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * The Class SnapshotReplicaPoolForStorageInstrumentation.
 */
public final class SnapshotReplicaPoolForStorageInstrumentation
	extends BaseAssocInstrumentation
{
	/**
	 * Default constructor.
	 */
	protected SnapshotReplicaPoolForStorageInstrumentation()
	{
		// Reference 1 is the storage volume class under role Antecedent and reference 2 is the
		// snapshot pool class under role Dependent; the getReference1 and getReference2 accessors
		// used below resolve to these.
		super("HITACHI_SnapshotReplicaPoolForStorage",
			  "HITACHI_StorageVolume",
			  "Antecedent",
			  BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"),
			  "HITACHI_SnapshotPool",
			  "Dependent",
			  BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SnapshotPoolInstrumentation"));
	}

	/**
	 * Returns the far end of the association rather than association objects. From a volume it
	 * returns the QS pool of the volume's first pair record. From a pool it returns the P-VOL
	 * volumes of the pool's pairs. Any other association name, role or resultRole adds nothing,
	 * but the iterator is still completed.
	 */
	@Override
	public void assocEnumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath assocName,
			final CIMObjectPath objectName, final String resultClass,
			final String role, final String resultRole,
			final String[] propertyList, final String filterQueryLanguage,
			final String filterQuery, final boolean continueOnError, final boolean isObjectPath, final boolean shouldTestInst)
			throws WBEMException
	{
		try {
			boolean needToCloseIter=true;
			if (null != assocName
				&& "HITACHI_SnapshotReplicaPoolForStorage"
					.equalsIgnoreCase(assocName.getObjectName())){
				// The volume side is taken only when role is null or Antecedent and resultRole is
				// null or Dependent; names are compared ignoring case.
				if (objectName.getObjectName().equalsIgnoreCase(
						getReference1ClassName())
						&& (null == role || role
								.equalsIgnoreCase(getReference1PropertyName()))
						&& (null == resultRole || resultRole
								.equalsIgnoreCase(getReference2PropertyName())))
				{
					// A volume that does not exist yields an empty result, not an error.
					if (getReference1Instrumentation().instanceExists(objectName))
					{
						// The managed device is located from the SystemName key of the volume
						// path.
						final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
								objectName, "SystemName");

						final CIMProperty<?> cpDevID = objectName.getKey("DeviceID");
						final String strDevID = (String) cpDevID.getValue();
						final DeviceNumber dn = DeviceNumber.find(strDevID, device.getRMIObject());
						// Volumes with no DeviceNumber, and volumes whose DeviceNumber reports
						// isQSVvol, are logged at FINE and contribute nothing.
						if (dn != null && !dn.isQSVvol())
						{
									final CommonClassAsList<SnapshotInfo2> callback = new CommonClassAsList<SnapshotInfo2>();
									SnapshotInfo2.getSnapshotInfo2(device.getRMIObject(), callback,
										   dn.getDNAsString(), Boolean.TRUE);
									List<SnapshotInfo2> pairDataList = callback.getReturnValue();
									if (!pairDataList.isEmpty())
									{
										// Only the first pair record is used; its TiPoolID selects
										// the QS pool.
										SnapshotInfo2 pairData = pairDataList.get(0);
										pairDataList = null;
										final ThinPool tp = ThinPool.find(device.getRMIObject(),
										   (short) pairData.getTiPoolID(),	ThinPool.ThinPoolType.QS);
									if (tp != null)
									{

										// isObjectPath selects between adding the pool's object
										// path and adding its generated instance.
										if (isObjectPath)
										{
											final CIMObjectPath retOP = getReference2Instrumentation().generateObjectPath(objectName, tp);
											if (retOP != null)
												iter.add(retOP);
										}
										else
										{
											final CIMInstance ret = getReference2Instrumentation().generateInstance(objectName, propertyList, tp);
											if (ret != null)
												iter.add(ret);
										}
									}	else{
											mLogger.info("Could not find a snapshot pool with ID: " + pairData.getTiPoolID());
										}
								}
								else
								{
									mLogger.info("Could not find SnapshotInfo2 for " + dn.getDNAsString());
								}
						}
						else
						{
							mLogger.log(Level.FINE,"DeviceNumber with ID {0} is not a PoolVol", strDevID);
						}
					}
			}
				else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
					&& (null == role || role.equalsIgnoreCase(getReference2PropertyName()))
					&& (null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName()))
					&& getReference2Instrumentation().instanceExists(objectName)){
					// On the pool side the device is located from the pool path's InstanceID key.
					final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
					objectName, "InstanceID");

					final CIMProperty<?> cpPoolID = objectName.getKey("InstanceID");
					final String strPoolID = (String) cpPoolID.getValue();
					// The pool number is the segment of InstanceID that getEndString returns for
					// ID_SEPERATOR_AS_CHAR, parsed as a short. A non-numeric segment throws
					// NumberFormatException, which the Throwable handler turns into
					// CIM_ERR_FAILED.
					final short poolID = Short.parseShort(ProviderLibs.getEndString(strPoolID, ProviderConstants.ID_SEPERATOR_AS_CHAR));
					// Passing isAssocCall as true makes the helper add the volumes themselves
					// instead of association objects.
					getStorageVolumesFromSnapshotPool(device.getRMIObject(), iter,
							objectName, propertyList, isObjectPath, null, poolID, true);
				}
			}
			// done() is reached even when no branch matched, so the caller still receives an
			// empty, finished result.
			if(null!=iter)
				iter.done();
			} catch (final WBEMException we) {
				// A WBEMException is recorded on the iterator and rethrown unchanged; any other
				// Throwable is wrapped as CIM_ERR_FAILED with the original as its cause.
				if(null!=iter)
				{
					iter.setException(we);
					iter.close();
				}
				throw we;
			} catch (final Throwable th) {

				final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th
						.toString(), null, th);
				if(null!=iter)
				{
					iter.setException(we);
					iter.close();
				}
				throw we;
			}
	}

	@Override
	public void enumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath op, final String[] propertyList,
			final String filterQueryLanguage, final String filterQuery, final boolean continueOnError, final boolean isObjectPath, final Hashtable<String, Object> expectedValues, final ReferenceInfo refInfo)
			throws WBEMException
	{
		// Every mapped device is visited in turn, and getThinPools is called with -1 as the pool
		// ID and type QS.
		final Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
		// deviceIter wraps iter and is handed only to worker tasks; the single-pool case writes to
		// iter directly.
		final PassthruIterator<?> deviceIter = new PassthruIterator<>(iter);
		try
		{
			for (final RMIObjectMapping device : devices)
			{
				CommonClassAsList<ThinPool> callback = new CommonClassAsList<ThinPool>();
				ThinPool.getThinPools(device.getRMIObject(), callback, (short)-1, ThinPool.ThinPoolType.QS);
				Queue<ThinPool> tps = callback.getReturnValue();
				callback = null;

				final int numTPs = tps.size();
				// With more than one QS pool on a device, each pool runs as a separate
				// ProcessTask. A Wait4ProcessTasks sized to that count coordinates them, and the
				// enumeration waits for all of them. A single pool runs inline, and zero pools add
				// nothing.
				if(numTPs>1){
					final Wait4ProcessTasks task = new Wait4ProcessTasks(numTPs);
					ThinPool tp;
					// Polling drains the queue, and each pool gets its own worker sharing
					// deviceIter and the same Wait4ProcessTasks.
					while(null!=(tp=tps.poll())){
						final WorkerThread worker = new WorkerThread(deviceIter, tp, task, op, propertyList, isObjectPath);
						ProcessTask.addTask(worker);
					}
					// processingDone is called only after every worker for this device has been
					// queued.
					task.processingDone();
				}else if (numTPs==1){
					// Passing isAssocCall as false yields association paths or instances linking
					// each volume to this pool.
					getStorageVolumesFromSnapshotPool(device.getRMIObject(), iter,
							op, propertyList, isObjectPath, tps.poll(), (short)-1, false);
				}
			}
		} catch (final WBEMException we) {
			if(null!=iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (final Throwable th) {
			final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th
					.toString(), null, th);
			if(null!=iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		} finally {
			// done() is called only if no error path has already closed the iterator.
			if(null!=iter && !iter.isClosed())
				iter.done();
		}

	}

	/**
	 * Builds one association instance from the Antecedent and Dependent keys. It raises
	 * CIM_ERR_NOT_FOUND when either end cannot be fetched or when the pool does not match the
	 * volume's single pair record.
	 */
	@Override
	public CIMInstance getInstance(final CIMObjectPath opObjectName, final String[] propertyList)
			throws WBEMException
	{
		try {
			final String pnStorageVolume = getReference1PropertyName();
			// A missing key gives a null path. Lookup errors are swallowed, so a missing end falls
			// through to the final NOT_FOUND.
			CIMObjectPath opStorageVolume = (opObjectName.getKey(pnStorageVolume) != null) ? (CIMObjectPath) opObjectName.getKey(pnStorageVolume).getValue()
					: null;
			CIMInstance instStorageVolume = null;
			try {
				instStorageVolume = getReference1Instrumentation().getInstance(opStorageVolume, null);
			} catch (final WBEMException we) {
				// Do nothing
			}
			if (null != instStorageVolume) {

				final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
						opStorageVolume, "SystemName");

				final String pnSnapshotPool = getReference2PropertyName();
				final CIMObjectPath opSnapshotPool = (opObjectName.getKey(pnSnapshotPool) != null) ? (CIMObjectPath) opObjectName.getKey(pnSnapshotPool).getValue()
						: null;
				CIMInstance instSnapshotPool = null;
				try {
					instSnapshotPool = getReference2Instrumentation().getInstance(opSnapshotPool, null);
				} catch (final WBEMException we) {
					// Do nothing
				}
				if (null != instSnapshotPool) {

					opStorageVolume=instStorageVolume.getObjectPath();

					final String cpvDeviceID = (String) instStorageVolume.getPropertyValue("DeviceID");

					/** Check PoolID provided vs. PairData info	 */

					final CommonClassAsList<SnapshotInfo2> callback = new CommonClassAsList<SnapshotInfo2>();
					// Pair records are looked up by the volume's DeviceID property with FALSE,
					// whereas the associator and reference paths pass the device number string
					// with TRUE.
					SnapshotInfo2.getSnapshotInfo2(device.getRMIObject(), callback,
					   cpvDeviceID, Boolean.FALSE);
					Queue<SnapshotInfo2> pairDataList = callback.getReturnValue();

					// With exactly one record, its TiPoolID as text must equal the end segment of
					// the pool's InstanceID. For example, TiPoolID 5 matches an InstanceID ending
					// in "5" but not one ending in "05", because plain String equality is used.
					if (pairDataList.size()==1) {
						final SnapshotInfo2 pd = pairDataList.poll();
						String pairDataPoolID = String.valueOf(pd.getTiPoolID());
						String cpvInstanceID = (String) instSnapshotPool.getPropertyValue("InstanceID");
						String poolID = (null != cpvInstanceID) ? ProviderLibs
								.getEndString(cpvInstanceID) : null;
						if (!pairDataPoolID.equals(poolID)) {
							throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
						}
					} else {
						// With zero or several records no pool check is made, and the instance is
						// still built.
						mLogger.log(Level.SEVERE, "There is more then 1  PairData for PVol: ",
								cpvDeviceID);
					}
					// The instance uses the object paths of the fetched instances rather than the
					// caller's key values, and is then filtered to propertyList.
					final CIMInstance instReturn = generateInstance(opObjectName, propertyList,instStorageVolume.getObjectPath(), instSnapshotPool.getObjectPath());
					return instReturn.filterProperties(propertyList);

				}
			}
		} catch (final WBEMException we) {
			throw we;
		} catch (final Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		// Reached only when the volume instance or the pool instance could not be obtained.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
	}

	/**
	 * Gets the storage volumes from snapshot pool.
	 *
	 * @param objCache
	 *            the obj cache
	 * @param iter
	 *            the iterator
	 * @param op
	 *            the op
	 * @param propertyList
	 *            the property list
	 * @param isObjectPath
	 *            the is object path
	 * @param tPool
	 *            the snapshot pool, or null to look it up by tPoolID
	 * @param tPoolID
	 *            the snapshot pool id
	 * @param isAssocCall
	 *            Is this call for the snapshot pool
	 * @throws Exception
	 *             the exception
	 */
	private void getStorageVolumesFromSnapshotPool(final RMIObjectCache objCache, final CustomCloseableIterator<?> iter,
			final CIMObjectPath op, final String[] propertyList,
			final boolean isObjectPath, final ThinPool tPool, final short tPoolID, final boolean isAssocCall)
			throws Exception
	{
		// A supplied tPool is used as is; otherwise the QS pool is found by tPoolID on objCache.
		ThinPool tp;
		if(null == tPool){
			tp = ThinPool.find(objCache, tPoolID, ThinPool.ThinPoolType.QS);
		}else{
			tp = tPool;
		}
		if (tp != null)
		{
			// The pool path is built once and reused for every pair record.
			final CIMObjectPath opSnapshotPool = getReference2Instrumentation().generateObjectPath(op, tp);

			final CommonClassAsList<SnapshotInfo2> callback = new CommonClassAsList<SnapshotInfo2>();
			// Pair records are fetched by the pool's own ID with false.
			SnapshotInfo2.getSnapshotInfo2(objCache, callback, tp.getPoolID(), false);
			Queue<SnapshotInfo2> pairDataList = callback.getReturnValue();
			SnapshotInfo2 pairData;

			while ((pairData = pairDataList.poll()) != null)
			{
				final DeviceNumber pVolDN = pairData.getPVol();
				// Pair records without a P-VOL are skipped.
				if(null != pVolDN){
					final CIMObjectPath opStorageVolume = getReference1Instrumentation().generateObjectPath( op, pVolDN);
					if (isObjectPath)
					{
						CIMObjectPath retOP;
						// When isAssocCall is false the result links volume and pool; when it is
						// true the result is the volume alone.
						if(!isAssocCall){
							retOP = generateObjectPath(op, opStorageVolume,	opSnapshotPool);
						}else{
							retOP = opStorageVolume;
						}
						if (retOP != null)
							iter.add(retOP);
					}
					else
					{
						CIMInstance ret;
						if(!isAssocCall){
							ret = generateInstance(op, propertyList, opStorageVolume, opSnapshotPool);
						}else{
							ret = getReference1Instrumentation().generateInstance(op, propertyList, pVolDN);
						}
						if (ret != null){
							iter.add(ret);
						}
					}
				}
			}
		}
		else
		{
			// This branch runs only on a lookup by tPoolID, since a supplied tPool is never null
			// here.
			mLogger.info("Could not find a Snapshot pool with ID: " + tPoolID);
		}
	}

	/**
	 * Returns association objects, not far-end objects. It matches on role only; there is no
	 * resultRole. Unlike assocEnumerate, the volume side applies no isQSVvol filter.
	 */
	@Override
	public void refEnumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath assocName, final CIMObjectPath objectName,
			final String role, final String[] propertyList,
			final String filterQueryLanguage, final String filterQuery,
			final boolean continueOnError, final boolean isObjectPath)
			throws WBEMException {
		try {
			if (null != assocName
					&& "HITACHI_SnapshotReplicaPoolForStorage".equalsIgnoreCase(
									assocName.getObjectName())) {
				if (objectName.getObjectName().equalsIgnoreCase(
						getReference1ClassName())
						&& (null == role || role
								.equalsIgnoreCase(getReference1PropertyName()))) {
					if (getReference1Instrumentation().instanceExists(
							objectName)) {
						final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
										objectName, "SystemName");
						final CIMProperty<?> cpDevID = objectName.getKey("DeviceID");
						final String strDevID = (String) cpDevID.getValue();
						final DeviceNumber dn = DeviceNumber.find(strDevID,
								device.getRMIObject());
						if (dn != null) {

							final CommonClassAsList<SnapshotInfo2> callback = new CommonClassAsList<SnapshotInfo2>();
							SnapshotInfo2.getSnapshotInfo2(device.getRMIObject(), callback,
							   dn.getDNAsString(), Boolean.TRUE);
							final List<SnapshotInfo2> pairDataList = callback.getReturnValue();

							if (!pairDataList.isEmpty()) {
								final SnapshotInfo2 pairData = pairDataList.get(0);
								final ThinPool tp = ThinPool.find(
										device.getRMIObject(),
										(short) pairData.getTiPoolID(),
										ThinPool.ThinPoolType.QS);

								if (tp != null) {
									// A copy of the caller's volume path serves as the Antecedent
									// reference.
									final CIMObjectPath opStorageVolume = new CIMObjectPath(
											objectName.getScheme(),
											objectName.getHost(),
											objectName.getPort(),
											objectName.getNamespace(),
											objectName.getObjectName(),
											objectName.getKeys(),
											objectName.getXmlSchemaName());
									final CIMObjectPath opSnapshotPool = getReference2Instrumentation()
											.generateObjectPath(objectName, tp);

									if (isObjectPath) {
										final CIMObjectPath retOP = generateObjectPath(
												objectName, opStorageVolume,
												opSnapshotPool);
										if (retOP != null)
											iter.add(retOP);
									} else {
										final CIMInstance ret = generateInstance(
												objectName, propertyList,
												opStorageVolume, opSnapshotPool);
										if (ret != null)
											iter.add(ret);
									}
								} else {
									mLogger.info("Could not find a snapshot pool with ID: " + pairData.getTiPoolID());
								}
							} else {
								// Logged when the volume has no pair records. A null DeviceNumber
								// adds nothing and logs nothing.
								mLogger.info("Could not find a DeviceNumber with ID: " + strDevID);
							}
						}
					}
				} else if (objectName.getObjectName().equalsIgnoreCase(
						getReference2ClassName())
						&& (null == role || role
								.equalsIgnoreCase(getReference2PropertyName()))
						&& getReference2Instrumentation().instanceExists(
								objectName)) {

					final RMIObjectMapping device = ProviderLibs
							.getManagedDeviceFromObjectPath(objectName,
									"InstanceID");
					final CIMProperty<?> cpPoolID = objectName
							.getKey("InstanceID");
					final String strPoolID = (String) cpPoolID.getValue();
					final short poolID = Short.parseShort(ProviderLibs
							.getEndString(strPoolID,
									ProviderConstants.ID_SEPERATOR_AS_CHAR));
					// Passing isAssocCall as false yields association objects, matching the
					// volume-side branch.
					getStorageVolumesFromSnapshotPool(device.getRMIObject(),
							iter, objectName, propertyList,
							isObjectPath, null, poolID, false);
				}

				}
			if(null!=iter)
				iter.done();
			} catch (final WBEMException we) {
				if(null!=iter)
				{
					iter.setException(we);
					iter.close();
				}
				throw we;
			} catch (final Throwable th) {
				final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th
						.toString(), null, th);
				// Among the enumeration methods, only refEnumerate also logs the wrapped Throwable
				// at SEVERE.
				mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
				if(null!=iter)
				{
					iter.setException(we);
					iter.close();
				}
				throw we;
			}
	}

	/**
	 * The Class WorkerThread to create chunks of work to be concurrently processed.
	 */
	private class WorkerThread implements Task
	{
		/**
		 * The single pool this task processes; -1 is passed as the pool ID because the pool is
		 * supplied directly.
		 */
		private final ThinPool tp;

		private final Wait4ProcessTasks theTask;

		/**
		 * The PassthruIterator shared by every worker for the same device.
		 */
		private final CustomCloseableIterator<?> callBack;

		private final CIMObjectPath op;

		private final String[] propertyList;

		private final boolean isObjectPath;

		/**
		 * Instantiates a new worker thread.
		 *
		 * @param callback
		 *            the callback
		 * @param tp
		 *            a single snapshot pool
		 * @param task
		 *            the task
		 * @param op
		 *            the op
		 * @param propertyList
		 *            the property list
		 * @param isObjectPath
		 *            whether object paths rather than instances are returned
		 */
		public WorkerThread(final CustomCloseableIterator<?> callback,
				final ThinPool tp,
				final Wait4ProcessTasks task,
				final CIMObjectPath op, final String[] propertyList,
				final boolean isObjectPath)
		{
			this.tp = tp;
			this.callBack = callback;
			this.theTask = task;
			this.op = op;
			this.propertyList = propertyList;
			this.isObjectPath = isObjectPath;
		}

		@Override
		public void doTask()
		{
			try
			{
				// Work is skipped when an earlier worker has already set the stop flag.
				if (!theTask.shouldStop())
				{
					// The device is resolved from the pool's serial number rather than being
					// passed in.
					final RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(tp.getSerialNumber());
					getStorageVolumesFromSnapshotPool(device.getRMIObject(), callBack, op, propertyList, isObjectPath, tp, (short)-1, false);
				}
			}
			catch (final Exception e)
			{
				// The error is recorded on the shared iterator, and the stop flag is set so that
				// workers not yet started skip their work.
				WBEMException we;
				if(e instanceof WBEMException)
					we=(WBEMException)e;
				else
					we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while processing items", null, e);
				callBack.setException(we);
				theTask.setStop(true);
				return;
			}
			finally
			{
				// taskProcessed runs in finally, so skipped and failed tasks are counted too. Once
				// the stop flag is set, each worker finishing afterwards calls done() on the
				// shared iterator.
				theTask.taskProcessed();
				if(theTask.shouldStop())
					callBack.done();
			}
		}
	}
}
