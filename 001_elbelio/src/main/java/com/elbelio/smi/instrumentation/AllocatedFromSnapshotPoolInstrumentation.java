/*
 * Exposes the CIM association between QS snapshot pools (Antecedent) and the storage volumes
 * allocated from them, serving enumerate, associator, reference and getInstance requests.
 * enumerate walks the thin pools of every managed device through CallbackHandler, which hands each
 * pool to getStorageVolumesFromSnapshotPool. assocEnumerate and refEnumerate start from one
 * endpoint's object path and reach the other side through SnapshotInfo2 pair records. getInstance
 * rebuilds both endpoints and checks the volume's pair record against the pool. The iterator-based
 * methods call done() when they finish normally; on failure they store a WBEMException on the
 * iterator and close it.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ClosableAddableIteratorCB;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.SnapshotInfo2;
import com.elbelio.smi.common.ThinPool;
import com.ws.wbem.CloseableAddableIterator;

import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Queue;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * Reference1 is always the SnapshotPool side ("Antecedent") and reference2 the StorageVolume side
 * ("Dependent"), as wired in the constructor; every method below relies on that mapping.
 */
public final class AllocatedFromSnapshotPoolInstrumentation extends BaseAssocInstrumentation {

	/**
	 * CIM class name for "AllocatedFromSnapshotPool".
	 */
	private static final String CCN_HITACHI_ALLOCATEDFROMSNAPSHOTPOOL =
		"HITACHI_AllocatedFromSnapshotPool";

	/**
	 * CIM class name for "SnapshotPool".
	 */
	private static final String CCN_ANTECEDENT = "HITACHI_SnapshotPool";

	/**
	 * CIM class name for "StorageVolume".
	 */
	private static final String CCN_DEPENDENT = "HITACHI_StorageVolume";

	/**
	 * Per-pool callback used by enumerate: each ThinPool delivered by ThinPool.getThinPools is
	 * expanded into association results written to the shared iterator held in mIter.
	 */
	private class CallbackHandler<E extends ThinPool>
								extends IteratorCallbackIMPL<E> {
		private CallbackHandler(final CustomCloseableIterator<?> iter,
								final boolean isObjectPath,
								final ReferenceInfo refInfo,
								final CIMObjectPath op,
								final String[] propertyList) {
			super(iter, isObjectPath, refInfo, op, propertyList);
		}

		/**
		 * Returns false without doing any work once mIter is closed, which includes the case where
		 * an earlier pool's failure closed it below.
		 */
		@Override
		public boolean returnItem(final E item) {
			boolean ret = true;
			if (!mIter.isClosed()) {
				try {
					final ThinPool tp = (ThinPool) item;

					// isAssocCall is false here, so association paths or instances are emitted
					// rather than bare volumes, and the pool's own serial number selects the
					// device.
					getStorageVolumesFromSnapshotPool(mIter, mOP, mPropertyList,
						mIsObjectPath,
						tp.getPoolID(), false, tp.getSerialNumber());
				} catch (final java.lang.Throwable thrown) {
					// A failure is wrapped as CIM_ERR_FAILED and recorded on the iterator, which
					// is then closed; this call still returns true, but later calls see the closed
					// iterator and return false.
					final WBEMException we = new WBEMException(
						WBEMException.CIM_ERR_FAILED, thrown.toString(),
						null, thrown);
					mIter.setException(we);
					mIter.close();
				}
			} else {
				ret = false;
			}

			return ret;
		}
	}

	/**
	 * Constructor.
	 */
	protected AllocatedFromSnapshotPoolInstrumentation() {
		// Endpoint instrumentations are looked up by class name, so generateObjectPath,
		// generateInstance and instanceExists on each side come from SnapshotPoolInstrumentation
		// and StorageVolumeInstrumentation.
		super(CCN_HITACHI_ALLOCATEDFROMSNAPSHOTPOOL,
				CCN_ANTECEDENT, "Antecedent", BaseInstrumentation.
				getInstrumentationInstance(
					"com.elbelio.smi.instrumentation."
					+ "SnapshotPoolInstrumentation"),
					CCN_DEPENDENT, "Dependent", BaseInstrumentation.
					getInstrumentationInstance(
						"com.elbelio.smi.instrumentation."
						+ "StorageVolumeInstrumentation"));
	}

	/**
	 * Associators request: from a SnapshotPool path it yields the volumes allocated from that
	 * pool, and from a StorageVolume path it yields the volume's pool. Any other association name
	 * or endpoint adds nothing but still ends with done().
	 */
	@Override
	public void assocEnumerate(final CustomCloseableIterator<?> iter,
		final CIMObjectPath assocName, final CIMObjectPath objectName,
		final String resultClass, final String role, final String resultRole,
		final String[] propertyList, final String filterQueryLanguage,
		final String filterQuery, final boolean continueOnError,
		final boolean isObjectPath, final boolean shouldTestInst)
		throws WBEMException {
		try {
			boolean needToCloseIter = true;

			if (null != assocName
					&& CCN_HITACHI_ALLOCATEDFROMSNAPSHOTPOOL.equalsIgnoreCase(
						assocName.getObjectName())) {
				// Pool side: a given role must name the Antecedent and a given resultRole the
				// Dependent; null for either accepts any.
				if (objectName.getObjectName()
								.equalsIgnoreCase(getReference1ClassName()) &&
								(null == role
									|| role.equalsIgnoreCase(
										getReference1PropertyName())) &&
								(null == resultRole
								|| resultRole.equalsIgnoreCase(
									getReference2PropertyName()))) {
					// When shouldTestInst is false the existence check on the pool is skipped
					// entirely.
					if (!shouldTestInst
							|| (getReference1Instrumentation().instanceExists(
									objectName))) {

						// get the associated StorageVolumes
						final CIMProperty<?> cpPoolID =
							objectName.getKey("InstanceID");
						final String strPoolID = (String) cpPoolID.getValue();
						// InstanceID is split at ID_SEPERATOR_AS_CHAR into a device-serial part
						// and an end part parsed as a short. A non-numeric end part, or one
						// outside -32768..32767, throws NumberFormatException, which the Throwable
						// handler reports as CIM_ERR_FAILED.
						final String deviceSerial =
							ProviderLibs.getAllButEndString(strPoolID,
								ProviderConstants.ID_SEPERATOR_AS_CHAR);
						final short poolID =
							Short.parseShort(ProviderLibs.getEndString(
								strPoolID, ProviderConstants.ID_SEPERATOR_AS_CHAR));

						// isAssocCall is true so the volumes themselves are emitted instead of
						// association objects.
						getStorageVolumesFromSnapshotPool(iter, objectName,
								propertyList, isObjectPath, poolID, true,
								ProviderLibs.getSerialFromString(deviceSerial));
					}
				} else {
					// Volume side mirrors the pool side with the roles swapped, and the existence
					// test is folded into the same condition.
					if (objectName.getObjectName().equalsIgnoreCase(
						getReference2ClassName()) &&
								(null == role
								|| role.equalsIgnoreCase(
									getReference2PropertyName())) &&
								(null == resultRole
								|| resultRole.equalsIgnoreCase(
									getReference1PropertyName())) &&
								(!shouldTestInst
							|| (getReference2Instrumentation().instanceExists(
									objectName)))) {

						final RMIObjectMapping device =
							ProviderLibs.getManagedDeviceFromObjectPath(
								objectName, "SystemName");

						final CIMProperty<?> cpDevID =
							objectName.getKey("DeviceID");
						final String strDevID = (String) cpDevID.getValue();

						// An unknown DeviceID or a volume that is not a QS volume is only logged,
						// and nothing is added.
						final DeviceNumber dn =
							DeviceNumber.find(strDevID, device.getRMIObject());
						if (dn != null) {
							if (dn.isQSVvol()) {
								final ClosableAddableIteratorCB<SnapshotInfo2>
									callback =
									new ClosableAddableIteratorCB<SnapshotInfo2>();
								// Only the first pair record is consulted; an empty result adds
								// nothing and logs nothing.
								SnapshotInfo2.getSnapshotInfo2(
									device.getRMIObject(), callback,
									dn.getDNAsString(), Boolean.FALSE);

								final CloseableAddableIterator<SnapshotInfo2>
									pairDataList =
									callback.getWrappedCloseableAddableIter();

								if (pairDataList.hasNext()) {
									final SnapshotInfo2 pairData = pairDataList.next();

									// getTiPoolID is narrowed to short to match the ThinPool.find
									// signature.
									final ThinPool tp =
										ThinPool.find(device.getRMIObject(),
											(short) pairData.getTiPoolID(),
											ThinPool.ThinPoolType.QS);

									if (tp != null) {
										if (isObjectPath) {
											final CIMObjectPath retOP =
												getReference1Instrumentation().
												generateObjectPath(objectName,
													tp);
											if (retOP != null) {
												iter.add(retOP);
											}
										} else {
											final CIMInstance ret =
												getReference1Instrumentation().
												generateInstance(objectName,
													propertyList, tp);
											if (ret != null) {
												iter.add(ret);
											}
										}
									} else {
										mLogger.info(
											"Could not find a snapshot pool "
												+ "with ID: "
												+ pairData.getTiPoolID());
									}
								}
							} else {
								mLogger.info(
									"Specified StorageVolume is not a QSVVol"
								+ ": " + objectName);
							}
						} else {
							mLogger.info("Could not find a DeviceNumber "
								+ "with ID: " + strDevID);
						}
					}
				}
			}

			// if we're still here then we've successfully
			// gotten to the end of this method...
			if (null != iter) {
				// Reached on every non-throwing path, including requests that matched no branch,
				// so the consumer always sees completion.
				iter.done();
			}
		} catch (final WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (final java.lang.Throwable th) {
			final WBEMException we = new WBEMException(
				WBEMException.CIM_ERR_FAILED,
				th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

	/**
	 * Calculates the space consumed for the QS pool referenced by the given
	 * SnapshotPool object path.
	 * @param objectName - Antecedent CIMObjectPath (a SnapshotPool)
	 * @return UnsignedInteger64 - calculation
	 */
	private UnsignedInteger64 calcCTPSpaceConsumed(
			final CIMObjectPath objectName) throws WBEMException {
		// Pool ID comes from the end of InstanceID, and the device is resolved from the same
		// InstanceID key instead of SystemName as the volume paths use.
		final CIMProperty<?> cpPoolID =
			objectName.getKey("InstanceID");
		final String strPoolID = (String) cpPoolID.getValue();
		final short poolID =
			Short.parseShort(ProviderLibs.getEndString(strPoolID,
				ProviderConstants.ID_SEPERATOR_AS_CHAR));

		final RMIObjectMapping device =
			ProviderLibs.getManagedDeviceFromObjectPath(
				objectName, "InstanceID");

		final ThinPool tp = ThinPool.find(device.getRMIObject(), poolID, ThinPool.ThinPoolType.QS);

		// A pool missing at this point makes generateInstance, and therefore the whole instance,
		// fail.
		if (null == tp) {
			throw new WBEMException("No QS pool with ID: " + poolID);
		}

		return ProviderLibs.calcCTPRMS4Snapshot(tp, false);
	}

	/**
	 * Enumerates every association instance by listing the thin pools of every managed device and
	 * letting CallbackHandler expand each one.
	 */
	@Override
	public void enumerate(final CustomCloseableIterator<?> iter,
		final CIMObjectPath op, final String[] propertyList,
		final String filterQueryLanguage, final String filterQuery,
		final boolean continueOnError, final boolean isObjectPath,
		final Hashtable<String, Object> expectedValues,
		final ReferenceInfo refInfo) throws WBEMException {
		final Collection<RMIObjectMapping> devices =
			RMIObjectMapping.getAllRMIObjectMappings();

		try {
			// A single PassthruIterator over iter is shared by all per-device callbacks, so
			// results from all devices land in one stream.
			final PassthruIterator<?> deviceIter = new PassthruIterator(iter);
			for (final RMIObjectMapping device : devices) {
				final CallbackHandler<ThinPool> callback =
					new CallbackHandler<ThinPool>(deviceIter, isObjectPath, refInfo,
							op, propertyList);
				ThinPool.getThinPools(device.getRMIObject(), callback,
					(short) -1, false);
			}
		} catch (final WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (final java.lang.Throwable th) {
			if (null != iter) {
				final WBEMException we = new WBEMException(
					WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
				iter.setException(we);
				iter.close();
				throw we;
			}
		} finally {
			// done() is skipped when a failure already closed the iterator, so a closed iterator
			// is never also marked complete.
			if (null != iter) {
				if (!iter.isClosed()) {
					iter.done();
				}
			}
		}
	}

	/**
	 * Varargs must hold the SnapshotPool path at o[0] and the StorageVolume path at o[1]; every
	 * caller in this class passes them in that order.
	 */
	@Override
	public CIMInstance generateInstance(final CIMObjectPath opObjectName,
		final String[] propertyList, final java.lang.Object... o)
								throws java.lang.Exception {
		CIMInstance ret = null;
		//SnapshotPool, StorageVolume

		final CIMObjectPath opAssoc =
			this.generateObjectPath(opObjectName, o);
		// The first two keys of the generated association path become the first two properties,
		// followed by the computed SpaceConsumed.
		final CIMProperty<?>[] keys = opAssoc.getKeys();

		// get SpaceConsumed
		final UnsignedInteger64 spaceConsumed =
			calcCTPSpaceConsumed((CIMObjectPath) o[0]);
		final CIMProperty<?>[] props =
		{
			keys[0], keys[1],
			new CIMProperty("SpaceConsumed", CIMDataType.UINT64_T,
						spaceConsumed, false)
		};

		//this will return only those props in `props` that are contained
		//in `propertyList`
		ret = (new CIMInstance(opAssoc, props)).filterProperties(propertyList);

		return ret;
	}

	/**
	 * Both endpoints must resolve and the volume's single pair record must name this pool; any
	 * other outcome ends in CIM_ERR_NOT_FOUND. A not-found lookup of either endpoint is treated
	 * as not found; other lookup failures propagate.
	 */
	@Override
	public CIMInstance getInstance(final CIMObjectPath opObjectName,
								final String[] propertyList)
														throws WBEMException {
		try {
			final String pnStorageVolume = getReference2PropertyName();
			// A missing Dependent key leaves a null path, which is passed on to the StorageVolume
			// lookup as is.
			final CIMObjectPath opStorageVolume =
				(null != opObjectName.getKey(pnStorageVolume))
				? (CIMObjectPath) opObjectName.getKey(pnStorageVolume).getValue()
				: null;
			CIMInstance instStorageVolume = null;
			// A not-found volume leaves instStorageVolume null, which skips everything below and
			// ends in the NOT_FOUND throw at the bottom.
			try {
				instStorageVolume = getReference2Instrumentation().
					getInstance(opStorageVolume, null);
			} catch (final WBEMException we) {
				if (we.getID() != WBEMException.CIM_ERR_NOT_FOUND) {
					throw we;
				}

			}

			if (null != instStorageVolume) {
				final String pnSnapshotPool = getReference1PropertyName();
				final CIMObjectPath opSnapshotPool =
					(null != opObjectName.getKey(pnSnapshotPool))
					? (CIMObjectPath) opObjectName.getKey(pnSnapshotPool).getValue()
					: null;
				CIMInstance instSnapshotPool = null;
				try {
					instSnapshotPool = getReference1Instrumentation().
						getInstance(opSnapshotPool, null);
				} catch (final WBEMException we) {
					if (we.getID() != WBEMException.CIM_ERR_NOT_FOUND) {
						throw we;
					}

				}

				if (null != instSnapshotPool) {
					// find SnapshotPool of which the targeted SV is
					// an S-VOL
					final CIMObjectPath opPair =
						instStorageVolume.getObjectPath();

					// The device is resolved from the volume instance's own SystemName, not from
					// the request path.
					final RMIObjectMapping device =
						ProviderLibs.getManagedDeviceFromObjectPath(opPair,
							"SystemName");

					final String cpvDeviceID = (String) instStorageVolume.
						getPropertyValue("DeviceID");

					final CommonClassAsList<SnapshotInfo2> callback =
						new CommonClassAsList<SnapshotInfo2>();
					SnapshotInfo2.getSnapshotInfo2(
						device.getRMIObject(), callback, cpvDeviceID, Boolean.FALSE);

					final Queue<SnapshotInfo2> pairDataList =
					callback.getReturnValue();

					// Zero records also take this branch, so a volume with no pair data is logged
					// as SEVERE and reported as not found.
					if (pairDataList.size() != 1) {
						mLogger.log(Level.SEVERE,
						"There is more then 1  PairData for sync'd DN: ",
							cpvDeviceID);
					} else {
						final SnapshotInfo2 pd = pairDataList.poll();

						// Compared as strings: a pair pool ID of 7 becomes "7" and matches only an
						// InstanceID whose end part is exactly "7", so a zero-padded end part
						// would not match.
						final String pairDataPoolID =
							String.valueOf(pd.getTiPoolID());

						final String cpvInstanceID =
							(String) instSnapshotPool.
							getPropertyValue("InstanceID");

						final String poolID = (null != cpvInstanceID)
							? ProviderLibs.getEndString(cpvInstanceID)
								: null;

						if (pairDataPoolID.equals(poolID)) {
							// The pool path goes first, matching generateInstance's o[0] contract.
							return generateInstance(opObjectName, propertyList,
								instSnapshotPool.getObjectPath(),
								instStorageVolume.getObjectPath());
						}
					}
				}
			}
		} catch (final WBEMException we) {
			throw we;
		} catch (final java.lang.Throwable th) {
			// Unexpected failures surface as CIM_ERR_FAILED, distinct from the NOT_FOUND used when
			// nothing matched.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
				th.toString(), null, th);
		}

		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
			opObjectName.toString());
	}

	/**
	 * Emits, for one QS pool on the device with the given serial, either the association
	 * (isAssocCall false) or the bare StorageVolume (isAssocCall true) for each pair record that
	 * names an S-VOL, as a path or an instance per isObjectPath.
	 */
	private void getStorageVolumesFromSnapshotPool(
		final CustomCloseableIterator<?> iter, final CIMObjectPath op,
		final String[] propertyList, final boolean isObjectPath,
		final short tPoolID, final boolean isAssocCall, final String deviceSerial)
		throws java.lang.Exception {
		final RMIObjectMapping device =
			RMIObjectMapping.getRMIObjectMapping(deviceSerial);

		// An unknown serial throws; in enumerate this ends up on the iterator via CallbackHandler,
		// and in the other callers via their catch blocks.
		if (null == device) {
			throw new WBEMException("Could not get managed device with serial: "
				+ deviceSerial);
		}

		final ThinPool tp =
			ThinPool.find(device.getRMIObject(), tPoolID, ThinPool.ThinPoolType.QS);

		// A missing pool is only logged, and nothing is emitted.
		if (tp != null) {
			final CIMObjectPath opSnapshotPool =
				getReference1Instrumentation().generateObjectPath(op, tp);

			final CommonClassAsList<SnapshotInfo2> callback =
				new CommonClassAsList<SnapshotInfo2>();
			final Boolean deltaOnly = Boolean.FALSE;
			SnapshotInfo2.getSnapshotInfo2(device.getRMIObject(), callback,
					tp.getPoolID(), deltaOnly.booleanValue());

			final Queue<SnapshotInfo2> pairDataList = callback.getReturnValue();

			SnapshotInfo2 pairData;
			// The queue is drained by poll, and records without an S-VOL are skipped silently.
			while ((pairData = pairDataList.poll()) != null) {
				final DeviceNumber sVolDN = pairData.getSVol();

				if (null != sVolDN) {
					final CIMObjectPath opStorageVolume =
						getReference2Instrumentation().generateObjectPath(op, sVolDN);
					if (isObjectPath) {
						CIMObjectPath retOP = null;
						if (!isAssocCall) {
							retOP = generateObjectPath(op, opSnapshotPool,
								opStorageVolume);
						} else {
							retOP = opStorageVolume;
						}
						if (retOP != null) {
							iter.add(retOP);
						}
					} else {
						CIMInstance ret = null;
						if (!isAssocCall) {
							ret =
								generateInstance(op, propertyList, opSnapshotPool,
								opStorageVolume);
						} else {
							// For a bare-volume instance the DeviceNumber is looked up again by
							// its string form on this device before the StorageVolume
							// instrumentation builds the instance.
							final DeviceNumber dn =
								DeviceNumber.find(sVolDN.getDNAsString(),
									device.getRMIObject());
							ret =
								getReference2Instrumentation().
								generateInstance(op, propertyList, dn);
						}
						if (ret != null) {
							iter.add(ret);
						}
					}
				}
			}
		} else {
			mLogger.info("Could not find a Snapshot pool with ID: "
				+ tPoolID);
		}
	}

	/**
	 * References request: always returns association objects, never endpoint objects. Unlike
	 * assocEnumerate there is no resultRole and no shouldTestInst switch, so endpoint existence is
	 * always checked.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void refEnumerate(final CustomCloseableIterator<?> iter,
							final CIMObjectPath assocName,
							final CIMObjectPath objectName, final String role,
							final String[] propertyList,
							final String filterQueryLanguage,
							final String filterQuery,
							final boolean continueOnError,
							final boolean isObjectPath) throws WBEMException {
		try {
			if (null != assocName
					&& CCN_HITACHI_ALLOCATEDFROMSNAPSHOTPOOL.
							equalsIgnoreCase(assocName.getObjectName())) {
				if (objectName.getObjectName()
								.equalsIgnoreCase(getReference1ClassName())
							&& (null == role
							|| role.equalsIgnoreCase(
								getReference1PropertyName()))) {
					if (getReference1Instrumentation().
							instanceExists(objectName)) {

						// get the associated StorageVolumes
						final CIMProperty<?> cpPoolID =
							objectName.getKey("InstanceID");
						final String strPoolID = (String) cpPoolID.getValue();
						// Here the serial is taken from the whole InstanceID via
						// getSerialFromString, whereas assocEnumerate first strips the end part
						// with getAllButEndString.
						final String deviceSerial =
							ProviderLibs.getSerialFromString(strPoolID);
						final short poolID =
							Short.parseShort(ProviderLibs.getEndString(
								strPoolID,
								ProviderConstants.ID_SEPERATOR_AS_CHAR));

						getStorageVolumesFromSnapshotPool(iter, objectName,
							propertyList, isObjectPath, poolID, false,
							deviceSerial);
					}
				} else if (objectName.getObjectName()
								.equalsIgnoreCase(getReference2ClassName())
							&& (null == role
							|| role.equalsIgnoreCase(
									getReference2PropertyName()))
							&& (getReference2Instrumentation().
							instanceExists(objectName))) {
					final RMIObjectMapping device =
						ProviderLibs.getManagedDeviceFromObjectPath(objectName,
							"SystemName");

					final CIMProperty<?> cpDevID =
						objectName.getKey("DeviceID");
					final String strDevID = (String) cpDevID.getValue();

					final DeviceNumber dn =
						DeviceNumber.find(strDevID, device.getRMIObject());
					if (dn != null) {
						if (dn.isQSVvol()) {
							final CommonClassAsList<SnapshotInfo2> callback =
								new CommonClassAsList<SnapshotInfo2>();
							SnapshotInfo2.getSnapshotInfo2(
								device.getRMIObject(), callback, dn.getDNAsString(), Boolean.FALSE);

							final List<SnapshotInfo2> pairDataList =
								callback.getReturnValue();

							// As in assocEnumerate, only the first pair record decides the pool,
							// and an empty list adds nothing.
							if (!pairDataList.isEmpty()) {
								final SnapshotInfo2 pairData = pairDataList.get(0);

								final ThinPool tp =
									ThinPool.find(device.getRMIObject(), (short) pairData.
										getTiPoolID(), ThinPool.ThinPoolType.QS);
								if (tp != null) {
									// The Dependent reference is a copy of the request path built
									// from its scheme, host, port, namespace, class, keys and
									// schema, rather than one regenerated by the StorageVolume
									// instrumentation.
									final CIMObjectPath depOp =
									new CIMObjectPath(objectName.getScheme(),
									objectName.getHost(), objectName.getPort(),
										objectName.getNamespace(),
											objectName.getObjectName(),
											objectName.getKeys(),
											objectName.getXmlSchemaName());

									// The Antecedent path is regenerated from the found ThinPool
									// so it carries the pool's own keys.
									final CIMObjectPath antOp =
										getReference1Instrumentation().generateObjectPath(objectName, tp);

									if (isObjectPath) {
										final CIMObjectPath retOP =
											generateObjectPath(objectName, antOp, depOp);
										if (retOP != null) {
											iter.add(retOP);
										}
									} else {
										final CIMInstance ret =
											generateInstance(objectName, propertyList, antOp, depOp);
										if (ret != null) {
											iter.add(ret);
										}
									}
								} else {
									mLogger.info(
										"Could not find a snapshot pool with ID: "
										+ pairData.getTiPoolID());
								}
							}
						} else {
							mLogger.info(
								"Specified StorageVolume is not a QSVVol: "
								+ objectName);
						}
					} else {
						mLogger.info("Could not find a DeviceNumber "
							+ "with ID: " + strDevID);
					}
				}
			}

			// if we're still here then we've successfully
			// gotten to the end of this method...
			if (null != iter) {
				iter.done();
			}
		} catch (final WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (final java.lang.Throwable th) {
			final WBEMException we = new WBEMException(
				WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			// Only non-WBEM failures are logged here, with their stack trace, before being wrapped
			// as CIM_ERR_FAILED.
			mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}
}
