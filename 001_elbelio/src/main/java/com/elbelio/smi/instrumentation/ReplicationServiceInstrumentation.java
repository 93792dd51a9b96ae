package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ResourceRestriction;
import com.elbelio.smi.common.ThinPool;
import com.elbelio.smi.jobs.CreateElementReplica;
import com.elbelio.smi.jobs.ModifyReplicaSynchronization;

import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;

/**
 * HITACHI_ReplicationService: local snapshots of volumes through jobs.
 * <ul>
 * <li>CreateElementReplica(IN ElementName string, IN SyncType uint16 (7 snapshot, 8 fast clone), IN
 * Mode uint16, IN SourceElement REF (the volume), IN/OUT TargetElement REF (only null: the target is
 * chosen), IN TargetSettingGoal REF, IN TargetPool REF (a HITACHI_ThinProvisioningPool: a snapshot of
 * a snapshot or, with 8, a fast clone, whose target volume is taken from that pool), OUT Job REF): a
 * CreateElementReplica job</li>
 * <li>ModifyReplicaSynchronization(IN Operation uint16 (only 19, return to resource pool: the pair
 * is deleted), IN Synchronization REF (a HITACHI_SnapshotSynchronized), OUT Job REF): a
 * ModifyReplicaSynchronization job</li>
 * </ul>
 * 4096 job started, 1 not supported, 5 invalid parameter.
 */
public class ReplicationServiceInstrumentation extends BaseServiceInstrumentation {

	private static final int SYNCTYPE_CLONE = 8;

	private static final int OPERATION_RETURN_TO_RESOURCE_POOL = 19;

	/**
	 * The inputs of one CreateElementReplica call.
	 */
	public static class CreateElementReplicaParams {

		private final DeviceNumber mSource;

		private final int mSyncType;

		private final CIMObjectPath mTargetPool;

		private final ThinPool mTargetThinPool;

		private final CIMObjectPath mTargetSettingGoal;

		private final String mElementName;

		public CreateElementReplicaParams(DeviceNumber source, int syncType, CIMObjectPath targetPool,
				ThinPool targetThinPool, CIMObjectPath targetSettingGoal, String elementName) {
			mSource = source;
			mSyncType = syncType;
			mTargetPool = targetPool;
			mTargetThinPool = targetThinPool;
			mTargetSettingGoal = targetSettingGoal;
			mElementName = elementName;
		}

		public DeviceNumber getDnSourceElement() {
			return mSource;
		}

		public int getSyncType() {
			return mSyncType;
		}

		public CIMObjectPath getTargetPool() {
			return mTargetPool;
		}

		public ThinPool getTargetThinPool() {
			return mTargetThinPool;
		}

		public CIMObjectPath getTargetSettingGoal() {
			return mTargetSettingGoal;
		}

		public String getElementName() {
			return mElementName;
		}
	}

	protected ReplicationServiceInstrumentation() {
		super("HITACHI_ReplicationService");
	}

	/**
	 * Whether the volume can be the source of a replica: an open volume of this provider's resources,
	 * neither a snapshot target, a command device nor a pool volume; for a snapshot it needs LU
	 * paths, for a fast clone it must be a thin volume.
	 * 
	 * @param isSnapshot
	 *            a snapshot (target a snapshot volume) rather than a fast clone
	 * @param methodName
	 *            for the log
	 * @return 0 valid, 5 invalid parameter
	 */
	public static int validateSourceElement(DeviceNumber dn, boolean isSnapshot, String methodName) throws WBEMException {
		String why = null;
		if (null == dn) {
			why = "no such volume";
		} else if (!dn.isOpenVolume() || dn.isQSVvol() || dn.isCommandDevice() || dn.isVolumeIsPool()) {
			why = "not an open volume that can be copied";
		} else if (!ResourceRestriction.isVolumeUsable(dn)) {
			why = "not in the provider's resources";
		} else if (isSnapshot ? !dn.hasPaths() : !dn.isAOUVol()) {
			why = isSnapshot ? "no LU path" : "not a thin volume";
		}
		if (null != why) {
			mLogger.log(Level.SEVERE, "{0} returns 5: source {1}: {2}", new Object[] { methodName, dn, why });
			return 5;
		}
		return 0;
	}

	@Override
	public Object invokeMethod(CIMObjectPath op, String methodName, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs)
			throws WBEMException {
		RMIObjectMapping device = getDevice(op);
		try {
			CIMObjectPath owning = generateObjectPath(op, device.getRMIObject());
			if ("CreateElementReplica".equalsIgnoreCase(methodName)) {
				if (null != getArg(inArgs, "TargetElement")) {
					return MRV_NOT_SUPPORTED;
				}
				CIMObjectPath source = (CIMObjectPath) getArg(inArgs, "SourceElement");
				UnsignedInteger16 syncType = (UnsignedInteger16) getArg(inArgs, "SyncType");
				CIMObjectPath targetPool = (CIMObjectPath) getArg(inArgs, "TargetPool");
				DeviceNumber dn = null == source ? null : ProviderLibs.getDeviceNumberFromOP(source);
				ThinPool tp = null;
				if (null != targetPool) {
					Object instID = targetPool.getKeyValue("InstanceID");
					tp = null == instID ? null : ThinPool.find(device.getRMIObject(), Short.parseShort(ProviderLibs
							.getEndString((String) instID)), ThinPool.ThinPoolType.AOU);
				}
				boolean isClone = null != syncType && SYNCTYPE_CLONE == syncType.intValue();
				if (null == syncType || (null != targetPool && null == tp) || (isClone && null == tp)) {
					return MRV_INVALID_PARAMETER;
				}
				int valid = validateSourceElement(dn, null == targetPool, methodName);
				if (0 != valid) {
					return new UnsignedInteger32(valid);
				}
				return startJob(new CreateElementReplica(getUser(), getClientIP(), owning, new CreateElementReplicaParams(
						dn, syncType.intValue(), targetPool, tp, (CIMObjectPath) getArg(inArgs, "TargetSettingGoal"),
						(String) getArg(inArgs, "ElementName")), mHandle), outArgs);
			} else if ("ModifyReplicaSynchronization".equalsIgnoreCase(methodName)) {
				UnsignedInteger16 operation = (UnsignedInteger16) getArg(inArgs, "Operation");
				CIMObjectPath sync = (CIMObjectPath) getArg(inArgs, "Synchronization");
				if (null == operation || OPERATION_RETURN_TO_RESOURCE_POOL != operation.intValue()) {
					return null == operation ? MRV_INVALID_PARAMETER : MRV_NOT_SUPPORTED;
				}
				CIMInstance inst;
				try {
					inst = null == sync ? null : getInstrumentationInstance(
							"com.elbelio.smi.instrumentation.SnapshotSynchronizedInstrumentation").getInstance(sync, null);
				} catch (WBEMException we) {
					inst = null;
				}
				DeviceNumber pVol = null == inst ? null : ProviderLibs.getDeviceNumberFromOP((CIMObjectPath) inst
						.getPropertyValue("SystemElement"));
				DeviceNumber sVol = null == inst ? null : ProviderLibs.getDeviceNumberFromOP((CIMObjectPath) inst
						.getPropertyValue("SyncedElement"));
				if (null == pVol || null == sVol) {
					return MRV_INVALID_PARAMETER;
				}
				return startJob(new ModifyReplicaSynchronization(getUser(), getClientIP(), owning, new DeviceNumber[] {
						pVol, sVol }, inst), outArgs);
			}
		} catch (WBEMException we) {
			throw we;
		} catch (NumberFormatException nfe) {
			return MRV_INVALID_PARAMETER;
		} catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
		}
		throw noSuchMethod(op, methodName);
	}
}
