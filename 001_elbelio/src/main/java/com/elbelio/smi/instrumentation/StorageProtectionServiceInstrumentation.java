package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.jobs.Protect;

import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger8;
import javax.wbem.WBEMException;

/**
 * HITACHI_StorageProtectionService: Protect sets the guard attributes and the retention term of an
 * open volume, through a Protect job.
 * <p>
 * Protect(IN TheElement REF (the volume, HITACHI_StorageVolume or HITACHI_LDEVExtent with the
 * volume's SystemName and DeviceID), IN Guard uint8, IN RetentionTerm uint32, OUT Job REF): 4096 job
 * started, 5 invalid parameter.
 */
public class StorageProtectionServiceInstrumentation extends BaseServiceInstrumentation {

	protected StorageProtectionServiceInstrumentation() {
		super("HITACHI_StorageProtectionService");
	}

	@Override
	public Object invokeMethod(CIMObjectPath op, String methodName, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs)
			throws WBEMException {
		if (!"Protect".equalsIgnoreCase(methodName)) {
			throw noSuchMethod(op, methodName);
		}
		RMIObjectMapping device = getDevice(op);
		CIMObjectPath element = (CIMObjectPath) getArg(inArgs, "TheElement");
		UnsignedInteger8 guard = (UnsignedInteger8) getArg(inArgs, "Guard");
		UnsignedInteger32 retention = (UnsignedInteger32) getArg(inArgs, "RetentionTerm");
		DeviceNumber dn = null == element ? null : ProviderLibs.getDeviceNumberFromOP(element);
		if (null == dn || null == guard || null == retention || !dn.isOpenVolume()
				|| !dn.getSerialNumber().equals(device.getSerialNumber())) {
			mLogger.log(Level.SEVERE, "Protect: invalid parameters {0}, {1}, {2}", new Object[] { element, guard, retention });
			return MRV_INVALID_PARAMETER;
		}
		try {
			return startJob(new Protect(getUser(), getClientIP(), generateObjectPath(op, device.getRMIObject()), dn,
					guard.byteValue(), retention.intValue(), element), outArgs);
		} catch (WBEMException we) {
			throw we;
		} catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
		}
	}
}
