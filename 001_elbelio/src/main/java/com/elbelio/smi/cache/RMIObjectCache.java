/*
 * Holds one array's Ux and key-value RMI stubs and forwards calls to them. Each Ux call goes
 * through ux(), which throws a RemoteException once logOff has cleared the stub. The constructor
 * looks up only the Ux stub; the key-value stub is looked up on first use and again after logOff.
 * Key-value calls build a general parameter, write the device file's account into it and invoke
 * the remote. The system lock and unlock go through lockCall, which turns any non-zero error code
 * into an exception.
 */
package com.elbelio.smi.cache;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanList;
import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.lanvivan.rmi.SanRemote;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.lanvivan.rmi.SanRmiErrorCode;
import com.elbelio.lanvivan.rmi.SanRmiException;
import com.elbelio.smi.common.RMIObjectMapping;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.*;
import lanvivan.serverux.UxRemote;
import lanvivan.serverux.data.GetRmiException;
import lanvivan.serverux.data.SANRmiException;

/**
 * The session with one managed array: its Ux API (UxRemote) and its key-value API (SanRemote), both
 * looked up in the registry of the array's RMI server that the DeviceData names. Made only by the
 * device's RMIObjectMapping, the container it answers with getSMISMappingContainer.
 */
public class RMIObjectCache {

    /**
     * The input objects the array makes (smisCreateHitachiRMIObj); each name is the array's own.
     */
    public enum creationObjects {
        /**
         * Each constant's name() is sent unchanged to UxRemote.createObject, so renaming one
         * changes what the array is asked to create; the mixed-case SetGettingLDEV and
         * SetGettingParam must keep their case.
         */
        CHANGEHOSTGROUP, EXDPGOPERATION, EXDSETAOURELEASEVVOL_IN, MRCFSETQSPAIRDETAIL2, MRCFSETQSPAIRINFO_IN,
        MRCFSETQSPAIRMAIN, ODGDSETGUARDRETENTION, ODGDSETGUARDRETENTION_IN, POOLDATA, POOLGETAOUVOLRELATIONSX_IN,
        POOLSETDELETEPOOL_IN, RESOURCENAME, RJICUINDEX, RJILDEVINDEX, RJISIGETPAIRFILTER, RJISIPAIRPARM, RJIVDEVINDEX,
        RJSETGETTINGPARAMDEVICEEX, SETRESOURCENAME_IN, SetGettingLDEV, SetGettingParam
    }

    private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.cache");

    private final DeviceData device;
    private final RMIObjectMapping mapping;
    /**
     * Null after logOff; each Ux call reads it once through ux().
     */
    private volatile UxRemote ux;
    /**
     * Null until the first key-value call, and again after logOff, when it is looked up anew.
     */
    private volatile SanRemote san;
    /**
     * Built on first use by getSMIModelInfo and kept afterwards.
     */
    private volatile ModelInfo modelInfo;

    /**
     * Fails with RemoteException when the registry can't be reached and with NotBoundException
     * when UxName is not bound; the key-value stub is not looked up here.
     */
    public RMIObjectCache(DeviceData dd, RMIObjectMapping mapping) throws RemoteException, NotBoundException {
        this.device = dd;
        this.mapping = mapping;
        ux = (UxRemote) registry().lookup(dd.getUxName());
    }

    private Registry registry() throws RemoteException {
        // Makes a new registry stub on each call, from the device file's host and port;
        // getRegistry itself makes no remote call, so an unreachable host shows up only at lookup.
        return LocateRegistry.getRegistry(device.getDeviceHostName(), device.getPort());
    }

    private UxRemote ux() throws RemoteException {
        // Reading the field into a local means a logOff running at the same time cannot make the
        // checked value null before it is returned.
        UxRemote ret = ux;
        if (null == ret) {
            throw new RemoteException("Not connected to " + device.getDeviceHostName());
        }
        return ret;
    }

    public RMIObjectMapping getSMISMappingContainer() {
        return mapping;
    }

    public HitachiCacheInterface smisGetHitachiCacheIF() throws WBEMException {
        // The cache is found by the mapping's serial number, not through this session.
        return HitachiCache.getHitachiCache(mapping.getSerialNumber());
    }

    public Object smisCreateHitachiRMIObj(creationObjects type) throws RemoteException, SANRmiException {
        // The constant's name() is the object name sent to the array.
        return ux().createObject(type.name());
    }

    /**
     * An input object the creationObjects do not name (e.g. DELETELUPATH), by the array's name.
     */
    public Object createInputObject(String name) throws RemoteException, SANRmiException {
        return ux().createObject(name);
    }

    public String smisGetStorageType() throws WBEMException {
        try {
            return ux().getStorageType();
        } catch (RemoteException | SANRmiException e) {
            // Both failure kinds become CIM_ERR_FAILED, with the host in the message and the
            // original exception kept as the cause.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to get storage type of "
                    + device.getDeviceHostName(), null, e);
        }
    }

    public String getSMIHm8XXModelName() throws WBEMException {
        // Goes through getSMIModelInfo, so the first call builds the ModelInfo.
        return getSMIModelInfo().getModelName();
    }

    public ModelInfo getSMIModelInfo() throws WBEMException {
        // Double-checked locking on the volatile field makes racing first callers build a single
        // ModelInfo; if its constructor throws, nothing is stored and the next call tries again.
        ModelInfo ret = modelInfo;
        if (null == ret) {
            synchronized (this) {
                ret = modelInfo;
                if (null == ret) {
                    modelInfo = ret = new ModelInfo(this);
                }
            }
        }
        return ret;
    }

    public String getSMISDeviceRestrictedPoolString() {
        // Returns the raw value from the device file, or null when the key is absent; parsing is
        // left to callers.
        return device.getProperty("RestrictedPool");
    }

    public String getSMISDeviceRestrictedVVolForSnapshot() {
        // Returns the raw value or null, the same as for RestrictedPool.
        return device.getProperty("RestrictedVVolForSnapshot");
    }

    public String getSMISDeviceUsableResourceGroups() {
        // Returns the raw value or null, the same as for RestrictedPool.
        return device.getProperty("UsableResourceGroups");
    }

    public Robj_interface_DISKgetSubsystemInfo getSubsystemInfoEx() throws RemoteException, GetRmiException {
        // This method and the plain forwards below add nothing but the ux() check, so after logOff
        // each one throws RemoteException.
        return ux().getSubsystemInfoEx();
    }

    public Robj_interface_DISKgetDKCStatusInfo getDKCStatusInfo() throws RemoteException, SANRmiException {
        return ux().getDKCStatusInfo();
    }

    public Robj_interface_DISKgetDKUStatusInfo getDKUStatusInfo() throws RemoteException, SANRmiException {
        return ux().getDKUStatusInfo();
    }

    public Robj_interface_RJiMpbladeInfo[] getMPBladeLocation() throws RemoteException, SANRmiException {
        return ux().getMPBladeLocation();
    }

    public Robj_interface_RJiChaInfo[] getCHALocation() throws RemoteException, SANRmiException {
        return ux().getCHALocation();
    }

    public Robj_interface_RJiFcoePortInfo[] getFcoePortInfo() throws RemoteException, SANRmiException {
        return ux().getFcoePortInfo();
    }

    public Robj_interface_PPKgetKeyLicenseUx getKeyLicenseUx() throws RemoteException, SANRmiException {
        return ux().getKeyLicenseUx();
    }

    public Robj_interface_DKCgetPDEVInfo2 getPDEVInfo2() throws RemoteException, SANRmiException {
        return ux().getPDEVInfo2();
    }

    public Robj_interface_CVSgetPGEncryptionInfoEx[] getPGEncryptionInfoEx(Robj_interface_RJSetGettingParamDeviceEx param)
            throws RemoteException, SANRmiException {
        return ux().getPGEncryptionInfoEx(param);
    }

    public Robj_interface_RJiVDEVIndex[] getVDEVIndex(Robj_interface_RJSetGettingParamDevice param)
            throws RemoteException, SANRmiException {
        return ux().getVDEVIndex(param);
    }

    public Robj_interface_RJiVDEVInfoDetail[] getVDEVInfoDetail(Robj_interface_RJiVDEVIndex[] vdevs)
            throws RemoteException, SANRmiException {
        return ux().getVDEVInfoDetail(vdevs);
    }

    public Robj_interface_RJiLDEVIndex[] getLDEVIndex() throws RemoteException, SANRmiException {
        return ux().getLDEVIndex();
    }

    public Robj_interface_RJiLDEVIndex[] getLDEVIndex(Robj_interface_RJiCUIndex[] cus) throws RemoteException, SANRmiException {
        return ux().getLDEVIndex(cus);
    }

    public Robj_interface_RJiLDEVInfoDetail2[] getLDEVInfoDetail2(Robj_interface_RJiLDEVIndex[] ldevs,
            Robj_interface_RJSetGettingParamLDEV param) throws RemoteException, SANRmiException {
        return ux().getLDEVInfoDetail2(ldevs, param);
    }

    public Robj_interface_CVSgetLDEVIDInfo[] getLDEVIDInfo() throws RemoteException, SANRmiException {
        return ux().getLDEVIDInfo();
    }

    public Robj_interface_RJiLUSEInfoDetail[] getLUSEInfoDetail() throws RemoteException, SANRmiException {
        return ux().getLUSEInfoDetail();
    }

    public Robj_interface_RJiLUSEInfoDetail[] getLUSEInfoDetail(Robj_interface_RJiLDEVIndex[] heads)
            throws RemoteException, SANRmiException {
        return ux().getLUSEInfoDetail(heads);
    }

    public Robj_interface_LDEVStatisticInfo[] getLDEVStatisticInfo(Robj_interface_RJiLDEVIndex[] ldevs)
            throws RemoteException, SANRmiException {
        return ux().getLDEVStatisticInfo(ldevs);
    }

    public Robj_interface_RJiResourceName[] getResourceName(int type, int[] numbers) throws RemoteException, SANRmiException {
        return ux().getResourceName(type, numbers);
    }

    public Robj_interface_RJiSIgetPairStatus getSIPairVolInf(Robj_interface_RJiSIPairParm parm)
            throws RemoteException, SANRmiException {
        return ux().getSIPairVolInf(parm);
    }

    public Object getCmnData(Robj_interface_POOLgetAOUVolRelationSx_IN in) throws RemoteException, SANRmiException {
        return ux().getCmnData(in);
    }

    public Robj_interface_GetTierInfo2[] getTierInfo2(short poolId) throws RemoteException, SANRmiException {
        return ux().getTierInfo2(poolId);
    }

    public Robj_interface_ODGDgetGuardRetention getGuardRetention(short ldkc, short cu) throws RemoteException, SANRmiException {
        return ux().getGuardRetention(ldkc, cu);
    }

    public Hashtable<Integer, String> getSupportedEmulation() throws RemoteException, GetRmiException {
        return ux().getSupportedEmulation();
    }

    /** Details of every LDEV (see UxRemote.getLdevs). */
    public SanList getLdevs() throws RemoteException, SANRmiException {
        return ux().getLdevs();
    }

    /** Pools with their capacities (see UxRemote.getPools). */
    public SanList getPools() throws RemoteException, SANRmiException {
        return ux().getPools();
    }

    /** Parity groups (see UxRemote.getParityGroups). */
    public SanList getParityGroups() throws RemoteException, SANRmiException {
        return ux().getParityGroups();
    }

    /** Fibre Channel and iSCSI ports with their host groups and LU paths (see UxRemote.getPorts). */
    public SanList getPorts() throws RemoteException, SANRmiException {
        return ux().getPorts();
    }

    /** Resource groups (see UxRemote.getResourceGroups). */
    public SanList getResourceGroups() throws RemoteException, SANRmiException {
        return ux().getResourceGroups();
    }

    /** The virtual IDs of LDEV IDs (see UxRemote.getVirtualLdevs). */
    public SanList getVirtualLdevs() throws RemoteException, SANRmiException {
        return ux().getVirtualLdevs();
    }

    public Robj_interface_VerLeaf[] getConfVersion() throws RemoteException, SANRmiException {
        // CacheUpdater.poll indexes this result by ConfVerID ordinal, so the position of each node
        // matters there.
        return ux().getConfVersion();
    }

    public void setTransactionStartEx(long lockId) throws RemoteException, SANRmiException {
        // Forwarded unchanged; none of the transaction calls checks or keeps any state here, so
        // their order is up to the caller.
        ux().setTransactionStartEx(lockId);
    }

    public void setMethods(List<Object> methods) throws RemoteException, SANRmiException {
        ux().setMethods(methods);
    }

    public void setCommit() throws RemoteException, SANRmiException {
        ux().setCommit();
    }

    public Object getStatusInfoEx() throws RemoteException, SANRmiException {
        return ux().getStatusInfoEx();
    }

    public void refreshUx(int mode) throws RemoteException, SANRmiException {
        // mode is passed to the array unchanged.
        ux().refreshUx(mode);
    }

    /**
     * Ends the Ux session; the key-value API keeps no session.
     */
    public void logOff() throws RemoteException, SANRmiException {
        // The fields are cleared before the remote logOff, so even if that call throws, later
        // calls see no session; a second logOff finds null and makes no remote call.
        UxRemote old = ux;
        ux = null;
        san = null;
        if (null != old) {
            old.logOff();
        }
    }

    /**
     * Looks the key-value API up again in the RMI server's registry.
     */
    public void keyValueAPI_GetRegistry() throws RemoteException, NotBoundException {
        // Replaces any stub already held, with a new registry lookup on each call.
        san = (SanRemote) registry().lookup(device.getSanName());
    }

    public SanRemote keyValueAPI_GetSanRemote() throws RemoteException, NotBoundException {
        // A lazy lookup on a local copy; two callers racing here may both look the stub up, and
        // whichever write lands last is kept.
        SanRemote ret = san;
        if (null == ret) {
            keyValueAPI_GetRegistry();
            ret = san;
        }
        return ret;
    }

    /**
     * The general parameter of a call, with the device's storage account: the key-value API
     * authenticates every call with it, also those (MNT*) whose callers add no account.
     */
    public SanData keyValueAPI_GetStorageInfoParam(SanRemote remote, String clientIP) throws RemoteException, SanDataException {
        // The account is written before the parameter is returned, so every caller gets a
        // parameter that already carries it.
        SanData ret = remote.getStorageInfoParam(clientIP);
        putAccount(ret);
        return ret;
    }

    /**
     * Puts the storage account of the device file into the general parameter's AccountInfo. Its
     * callers also take a WBEMException from it.
     */
    public void addAccountInfo(SanData generalParameter) throws SanDataException, WBEMException {
        // Writes the same UserName and Password as keyValueAPI_GetStorageInfoParam, so calling it
        // again on that parameter changes no value.
        putAccount(generalParameter);
    }

    private void putAccount(SanData generalParameter) throws SanDataException {
        // An existing AccountInfo is reused, so keys it already holds, such as a ResourcelockId,
        // stay; only UserName and Password are overwritten.
        SanObject account = generalParameter.getObj("AccountInfo");
        if (null == account) {
            account = generalParameter.newObj("AccountInfo");
        }
        account.putString("UserName", device.getUserName());
        account.putString("Password", device.getPassword());
    }

    /**
     * @param read true for a read, whose failure (a non-zero error code) is logged; the caller of a
     *            change reads the error code itself
     */
    public SanResponse keyValueAPI_Invoke(String api, SanRemote remote, SanData generalParameter, SanRequest request,
            boolean read) throws RemoteException, SanRmiException, SanDataException {
        SanResponse ret = remote.invoke(generalParameter, request);
        // Only logs; no exception is raised either way, and the error code of a change call is
        // left in the returned response.
        if (read && 0 != ret.errorCode()) {
            mLogger.log(Level.SEVERE, "{0} on {1} returned error code {2}",
                    new Object[] {api, device.getDeviceHostName(), ret.errorCode()});
        }
        return ret;
    }

    /**
     * Calls api with an empty request under the device's storage account.
     */
    public SanResponse keyValueAPI_InvokeKeyValueAPI(String api, boolean read)
            throws RemoteException, NotBoundException, SanRmiException, SanDataException, WBEMException {
        SanRemote remote = keyValueAPI_GetSanRemote();
        SanData generalParameter = keyValueAPI_GetStorageInfoParam(remote, "127.0.0.1");
        addAccountInfo(generalParameter);
        // The request is built from the same general parameter that is then sent with it.
        return keyValueAPI_Invoke(api, remote, generalParameter, remote.newRequest(generalParameter, api), read);
    }

    /**
     * Takes the array's system lock for this provider's storage account.
     *
     * @return the lock id (AccountInfo.ResourcelockId of the calls made under the lock)
     */
    public long keyValueAPI_Lock() throws RemoteException, SanRmiException {
        try {
            // -1 means there is no lock id yet, so the lock request carries no ResourcelockId; the
            // new id is read from the response.
            return lockCall("SANlockSystem", -1).getLong("ResourcelockId");
        } catch (SanDataException | WBEMException e) {
            // Data and WBEM failures become INTERNAL_ERROR, so callers handle only RemoteException
            // and SanRmiException; a non-zero error code has already become RESOURCE_LOCKED inside
            // lockCall.
            throw SanRmiErrorCode.newException(SanRmiErrorCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    public void keyValueAPI_Unlock(long lockId) throws RemoteException, SanRmiException {
        try {
            // The response is not read; a failure arrives only as the exception thrown by
            // lockCall.
            lockCall("SANunlockSystem", lockId);
        } catch (SanDataException | WBEMException e) {
            throw SanRmiErrorCode.newException(SanRmiErrorCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    private SanResponse lockCall(String api, long lockId)
            throws RemoteException, SanRmiException, SanDataException, WBEMException {
        SanRemote remote;
        try {
            remote = keyValueAPI_GetSanRemote();
        } catch (NotBoundException e) {
            // NotBoundException is wrapped as a RemoteException naming the binding and the host,
            // so callers of lockCall see only RemoteException for it.
            throw new RemoteException(device.getSanName() + " not bound on " + device.getDeviceHostName(), e);
        }
        SanData generalParameter = keyValueAPI_GetStorageInfoParam(remote, "127.0.0.1");
        addAccountInfo(generalParameter);
        SanRequest request = remote.newRequest(generalParameter, api);
        // -1 is the no-lock value, so a lock id of -1 would not be sent; any other id is written
        // both into AccountInfo and into the request.
        if (-1 != lockId) {
            generalParameter.getObj("AccountInfo").putLong("ResourcelockId", lockId);
            request.putLong("ResourcelockId", lockId);
        }
        // read is false, so keyValueAPI_Invoke does not log; the error code is checked on the next
        // line instead.
        SanResponse ret = keyValueAPI_Invoke(api, remote, generalParameter, request, false);
        // Any non-zero code becomes RESOURCE_LOCKED; for example, code 5 from SANunlockSystem
        // gives the message "SANunlockSystem returned 5".
        if (0 != ret.errorCode()) {
            throw SanRmiErrorCode.newException(SanRmiErrorCode.RESOURCE_LOCKED, api + " returned " + ret.errorCode());
        }
        return ret;
    }

    @Override
    public String toString() {
        // Shows the DeviceData's toString, which names the device file.
        return "RMIObjectCache [" + device + "]";
    }
}
