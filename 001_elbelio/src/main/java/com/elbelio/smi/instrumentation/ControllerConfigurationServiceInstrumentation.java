package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ClosableAddableIteratorCB;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.ISCSITargetPort;
import com.elbelio.smi.common.LUPathObject;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.jobs.DeleteProtocolController;
import com.elbelio.smi.jobs.ExposeHidePaths;
import com.ws.wbem.CloseableAddableIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;

/**
 * HITACHI_ControllerConfigurationService: LUN masking and mapping through host groups (FC) and iSCSI
 * targets, the HITACHI_SCSIProtocolControllers.
 * <ul>
 * <li>ExposePaths(OUT Job REF, IN LUNames string[] (volume DeviceIDs), IN InitiatorPortIDs string[]
 * (host WWNs or iSCSI names), IN TargetPortIDs string[] (port WWNs or port numbers; one protocol
 * controller is made on each), IN DeviceNumbers string[] (decimal LUNs, one per LUName, or null to
 * have them chosen), IN DeviceAccesses uint16[], IN/OUT ProtocolControllers REF[] (an existing one
 * instead of TargetPortIDs), IN ElementName string (name of a new host group or target), IN HostType
 * uint16 (the client type of a HITACHI_StorageClientSettingData, for a new one)): one
 * ExposeHidePaths job per protocol controller; Job is the first</li>
 * <li>HidePaths(OUT Job REF, IN LUNames, IN InitiatorPortIDs, IN TargetPortIDs, IN/OUT
 * ProtocolControllers REF[] (required))</li>
 * <li>DeleteProtocolController(IN ProtocolController REF, IN DeleteChildrenProtocolControllers
 * boolean, IN DeleteUnits boolean): waits for its DeleteProtocolController job and returns the job's
 * code (0; 2 error; 5 no port or a volume that cannot go; 4096 a volume kept)</li>
 * </ul>
 * 4096 job started, 5 invalid parameter.
 */
public class ControllerConfigurationServiceInstrumentation extends BaseServiceInstrumentation {

	protected ControllerConfigurationServiceInstrumentation() {
		super("HITACHI_ControllerConfigurationService");
	}

	@Override
	public Object invokeMethod(CIMObjectPath op, String methodName, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs)
			throws WBEMException {
		RMIObjectMapping device = getDevice(op);
		try {
			CIMObjectPath owning = generateObjectPath(op, device.getRMIObject());
			if ("ExposePaths".equalsIgnoreCase(methodName) || "HidePaths".equalsIgnoreCase(methodName)) {
				return exposeHidePaths(device, owning, "ExposePaths".equalsIgnoreCase(methodName), inArgs, outArgs);
			} else if ("DeleteProtocolController".equalsIgnoreCase(methodName)) {
				CIMObjectPath opPC = (CIMObjectPath) getArg(inArgs, "ProtocolController");
				Object pc = null == opPC ? null : SCSIProtocolControllerInstrumentation.getProtocolController(opPC);
				if (null == pc) {
					return invalid(methodName, opPC);
				}
				boolean deleteUnits = Boolean.TRUE.equals(getArg(inArgs, "DeleteUnits"));
				DeleteProtocolController job = pc instanceof PortandHostGroupInfo
						? new DeleteProtocolController(getUser(), getClientIP(), owning, (PortandHostGroupInfo) pc,
								deleteUnits, opPC)
						: new DeleteProtocolController(getUser(), getClientIP(), owning,
								(ISCSITargetPort.ISCSITarget) pc, deleteUnits, opPC);
				job.submitJob();
				return job.waitForRetVal();
			}
		} catch (WBEMException we) {
			throw we;
		} catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
		}
		throw noSuchMethod(op, methodName);
	}

	private Object exposeHidePaths(RMIObjectMapping device, CIMObjectPath owning, boolean expose,
			CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs) throws Exception {
		String method = expose ? "ExposePaths" : "HidePaths";
		RMIObjectCache rmiObj = device.getRMIObject();
		String[] luNames = (String[]) getArg(inArgs, "LUNames");
		String[] initiators = (String[]) getArg(inArgs, "InitiatorPortIDs");
		String[] targetPorts = (String[]) getArg(inArgs, "TargetPortIDs");
		String[] deviceNumbers = expose ? (String[]) getArg(inArgs, "DeviceNumbers") : null;
		CIMObjectPath[] pcPaths = (CIMObjectPath[]) getArg(inArgs, "ProtocolControllers");
		UnsignedInteger16 hostType = (UnsignedInteger16) getArg(inArgs, "HostType");
		int hostMode = null == hostType ? 0 : StorageClientSettingDataInstrumentation.getHostModeFromClientType(rmiObj,
				hostType.intValue());
		boolean hasPCs = null != pcPaths && 0 < pcPaths.length;
		if ((null == luNames && null == initiators) || (!hasPCs && (!expose || null == targetPorts))
				|| (null != deviceNumbers && (null == luNames || deviceNumbers.length != luNames.length)) || -1 == hostMode) {
			return invalid(method, null);
		}
		short[][] luVals = null;
		short[] luns = null;
		if (null != luNames) {
			luVals = new short[luNames.length][];
			for (int x = 0; x < luNames.length; x++) {
				DeviceNumber dn = DeviceNumber.find(luNames[x], rmiObj);
				if (null == dn) {
					return invalid(method, luNames[x]);
				}
				luVals[x] = new short[] { dn.getLdkc(), dn.getCu(), dn.getLdev() };
			}
		}
		if (null != deviceNumbers) {
			luns = new short[deviceNumbers.length];
			for (int x = 0; x < luns.length; x++) {
				luns[x] = Short.parseShort(deviceNumbers[x]);
			}
		}
		// The protocol controllers, as {port, host group or target ID}
		List<short[]> pcs = new ArrayList<short[]>();
		if (hasPCs) {
			for (CIMObjectPath pcPath : pcPaths) {
				Object pc = SCSIProtocolControllerInstrumentation.getProtocolController(pcPath);
				if (pc instanceof PortandHostGroupInfo) {
					pcs.add(new short[] { ((PortandHostGroupInfo) pc).getPortID(), ((PortandHostGroupInfo) pc).getHostgroupID() });
				} else if (pc instanceof ISCSITargetPort.ISCSITarget) {
					pcs.add(new short[] { (short) ((ISCSITargetPort.ISCSITarget) pc).getPortID(),
							((ISCSITargetPort.ISCSITarget) pc).getId() });
				} else {
					return invalid(method, pcPath);
				}
			}
		} else {
			for (String targetPort : targetPorts) {
				FCPort port = findPort(targetPort, rmiObj);
				boolean seen = false;
				for (short[] pc : pcs) {
					seen |= null != port && pc[0] == port.getPort();
				}
				if (seen) {
					continue;
				}
				short domainID = null == port ? -1 : getNewDomainID(port, rmiObj);
				if (-1 == domainID) {
					return invalid(method, targetPort);
				}
				pcs.add(new short[] { port.getPort(), domainID });
			}
		}
		SCSIProtocolControllerInstrumentation spc = (SCSIProtocolControllerInstrumentation) getInstrumentationInstance(
				"com.elbelio.smi.instrumentation.SCSIProtocolControllerInstrumentation");
		CIMObjectPath[] pcOut = new CIMObjectPath[pcs.size()];
		ExposeHidePaths[] jobs = new ExposeHidePaths[pcs.size()];
		for (int x = 0; x < pcs.size(); x++) {
			FCPort port = FCPort.find(pcs.get(x)[0], FCPort.PortTypeRequested.ALL, rmiObj);
			short[][] pcLuVals = luVals;
			short[] pcLuns = luns;
			if (null != luVals && null == luns && expose) {
				pcLuns = LUPathObject.assignLunNumbers(rmiObj, port.getPort(), pcs.get(x)[1], luVals.length);
			} else if (null != luVals && null == luns) {
				// Hiding: the LUNs of the volumes' LU paths on the protocol controller
				List<short[]> vals = new ArrayList<short[]>();
				ClosableAddableIteratorCB<LUPathObject> paths = new ClosableAddableIteratorCB<LUPathObject>();
				LUPathObject.getLUPaths(rmiObj, paths, port.getPort(), pcs.get(x)[1], -1L);
				for (CloseableAddableIterator<LUPathObject> it = paths.getWrappedCloseableAddableIter(); it.hasNext();) {
					LUPathObject path = it.next();
					for (short[] luVal : luVals) {
						if (path.getDKC() == luVal[0] && path.getCU() == luVal[1] && path.getLDEV() == luVal[2]) {
							vals.add(new short[] { luVal[0], luVal[1], luVal[2], path.getSLun() });
						}
					}
				}
				pcLuVals = vals.toArray(new short[vals.size()][]);
				pcLuns = new short[pcLuVals.length];
				for (int y = 0; y < pcLuns.length; y++) {
					pcLuns[y] = pcLuVals[y][3];
				}
			}
			pcOut[x] = spc.generatePath(owning, device, port, pcs.get(x)[1]);
			jobs[x] = new ExposeHidePaths(device.getSerialNumber(), getUser(), getClientIP(), owning, port, port.getPort(),
					pcs.get(x)[1], initiators, pcLuVals, pcLuns, new CIMObjectPath[] { pcOut[x] },
					(String) getArg(inArgs, "ElementName"), hostMode, expose);
		}
		UnsignedInteger32 ret = startJob(jobs[0], outArgs);
		for (int x = 1; x < jobs.length; x++) {
			jobs[x].submitJob();
		}
		if (null != outArgs && 1 < outArgs.length) {
			outArgs[1] = new CIMArgument<CIMObjectPath[]>("ProtocolControllers", new CIMDataType(
					"HITACHI_SCSIProtocolController", 0), pcOut);
		}
		return ret;
	}

	/**
	 * @param id
	 *            the port number or WWN, or the Name of an iSCSI protocol endpoint ("<port>.<target>")
	 */
	private static FCPort findPort(String id, RMIObjectCache rmiObj) throws WBEMException {
		FCPort ret = FCPort.find(id, FCPort.PortTypeRequested.ALL, rmiObj);
		if (null == ret && 0 < id.indexOf(ProviderConstants.ID_SEPERATOR_AS_CHAR)) {
			ret = FCPort.find(ProviderLibs.getAllButEndString(id, ProviderConstants.ID_SEPERATOR_AS_CHAR),
					FCPort.PortTypeRequested.ALL, rmiObj);
		}
		return ret;
	}

	/**
	 * @return a host group ID (1 to 254) that the FC port does not use, or an iSCSI target ID the
	 *         port reserves for the job; -1 when there is none
	 */
	private static short getNewDomainID(FCPort port, RMIObjectCache rmiObj) throws WBEMException {
		if (port.isRequestedType(FCPort.PortTypeRequested.iSCSI)) {
			ISCSITargetPort iPort = ISCSITargetPort.find(rmiObj, port.getPort());
			return null == iPort ? -1 : iPort.getAvailableTargetID();
		}
		List<Short> used = new ArrayList<Short>();
		for (Object pc : SCSIProtocolControllerInstrumentation.getProtocolControllers(rmiObj, null, null, String
				.valueOf(port.getPort()), null, false)) {
			if (pc instanceof PortandHostGroupInfo) {
				used.add(((PortandHostGroupInfo) pc).getHostgroupID());
			}
		}
		for (short x = 1; x < 255; x++) {
			if (!used.contains(x)) {
				return x;
			}
		}
		return -1;
	}

	private static Object invalid(String methodName, Object arg) {
		mLogger.log(Level.SEVERE, "{0} returns 5 (invalid parameter): {1}", new Object[] { methodName, arg });
		return MRV_INVALID_PARAMETER;
	}
}
