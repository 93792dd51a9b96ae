package lanvivan.serverux;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.List;

import com.elbelio.lanvivan.data.SanList;

import lanvivan.common.*;
import lanvivan.serverux.data.GetRmiException;
import lanvivan.serverux.data.SANRmiException;

/** The Ux RMI API of one storage array: reads, the configuration-version tree, transactions and the input-object factory. */
public interface UxRemote extends Remote {

	/** "HM800" or "HM850". */
	String getStorageType() throws RemoteException, SANRmiException;
	String getModelName() throws RemoteException, SANRmiException;
	/** A {@link Robj_interface_DISKgetSubsystemInfoEx2}. */
	Robj_interface_DISKgetSubsystemInfo getSubsystemInfoEx() throws RemoteException, GetRmiException;
	Robj_interface_DISKgetDKCStatusInfo getDKCStatusInfo() throws RemoteException, SANRmiException;
	Robj_interface_DISKgetDKUStatusInfo getDKUStatusInfo() throws RemoteException, SANRmiException;
	Robj_interface_RJiMpbladeInfo[] getMPBladeLocation() throws RemoteException, SANRmiException;
	Robj_interface_RJiChaInfo[] getCHALocation() throws RemoteException, SANRmiException;
	Robj_interface_RJiFcoePortInfo[] getFcoePortInfo() throws RemoteException, SANRmiException;
	Robj_interface_PPKgetKeyLicenseUx getKeyLicenseUx() throws RemoteException, SANRmiException;
	Robj_interface_DKCgetPDEVInfo2 getPDEVInfo2() throws RemoteException, SANRmiException;
	Robj_interface_CVSgetPGEncryptionInfoEx[] getPGEncryptionInfoEx(Robj_interface_RJSetGettingParamDeviceEx param) throws RemoteException, SANRmiException;
	Robj_interface_RJiVDEVIndex[] getVDEVIndex(Robj_interface_RJSetGettingParamDevice param) throws RemoteException, SANRmiException;
	Robj_interface_RJiVDEVInfoDetail[] getVDEVInfoDetail(Robj_interface_RJiVDEVIndex[] vdevs) throws RemoteException, SANRmiException;
	/** Every LDEV. */
	Robj_interface_RJiLDEVIndex[] getLDEVIndex() throws RemoteException, SANRmiException;
	/** The LDEVs of the given CUs. */
	Robj_interface_RJiLDEVIndex[] getLDEVIndex(Robj_interface_RJiCUIndex[] cus) throws RemoteException, SANRmiException;
	Robj_interface_RJiLDEVInfoDetail2[] getLDEVInfoDetail2(Robj_interface_RJiLDEVIndex[] ldevs, Robj_interface_RJSetGettingParamLDEV param) throws RemoteException, SANRmiException;
	/** LDEV-ID usage, one element per CU. */
	Robj_interface_CVSgetLDEVIDInfo[] getLDEVIDInfo() throws RemoteException, SANRmiException;
	/** Every LUSE volume. */
	Robj_interface_RJiLUSEInfoDetail[] getLUSEInfoDetail() throws RemoteException, SANRmiException;
	/** The LUSE volumes headed by the given LDEVs. */
	Robj_interface_RJiLUSEInfoDetail[] getLUSEInfoDetail(Robj_interface_RJiLDEVIndex[] ldevs) throws RemoteException, SANRmiException;
	/** Elements are {@link Robj_interface_LDEVStatisticInfoEx}. */
	Robj_interface_LDEVStatisticInfo[] getLDEVStatisticInfo(Robj_interface_RJiLDEVIndex[] ldevs) throws RemoteException, SANRmiException;
	/** Names of the resources of a type (1 = LDEV, 2 = pool) with the given numbers (for LDEVs the decimal device numbers). */
	Robj_interface_RJiResourceName[] getResourceName(int type, int[] numbers) throws RemoteException, SANRmiException;
	Robj_interface_RJiSIgetPairStatus getSIPairVolInf(Robj_interface_RJiSIPairParm parm) throws RemoteException, SANRmiException;
	/** Generic read: a {@link Robj_interface_POOLgetAOUVolRelationSx_IN} gives a {@link Robj_interface_POOLgetAOUVolRelationSx_OUT}. */
	Object getCmnData(Object in) throws RemoteException, SANRmiException;
	/** Tiers of a pool in tier order. */
	Robj_interface_GetTierInfo2[] getTierInfo2(short poolId) throws RemoteException, SANRmiException;
	/** Access attributes of the 256 LDEVs of a CU. */
	Robj_interface_ODGDgetGuardRetention getGuardRetention(short ldkc, short cu) throws RemoteException, SANRmiException;
	/** Emulation type names by emulation code. */
	Hashtable<Integer, String> getSupportedEmulation() throws RemoteException, GetRmiException;

	/*
	 * Plain reads (deep copies of the array's data, with derived members) for what no Robj type carries.
	 * Ids are int arrays: LDEV [ldkc, cu, ldev], parity group [fb4, pg].
	 */
	/** LDEVs: Id, ParityGroupId, Vdev, Emulation, LbaSize (blocks of 512 bytes), Clpr, Vvol ("AOU" thin, "QS" snapshot, or none),
	 * PoolId (of a Vvol), PoolVolume (it is a pool volume), External, CommandDevice, Usage, LuPathCount, LuseComponents (the
	 * decimal device numbers of the LUSE volume it heads). */
	SanList getLdevs() throws RemoteException, SANRmiException;
	/** Pools: Id, Kind (1 snapshot, 2 thin, 8 both), Name, Capacity and UsedCapacity (KB), PageSize (512-byte blocks), Usage,
	 * HealthState, TierAllocation, PoolVolumes[{Id}], Tiers[{Ldevs (device numbers)}] (in the order of getTierInfo2). */
	SanList getPools() throws RemoteException, SANRmiException;
	/** Parity groups: Id, LbaSize, Encryption, Open (holds OPEN emulation volumes), DriveSize (bytes of each drive). */
	SanList getParityGroups() throws RemoteException, SANRmiException;
	/** Ports: Id, Type ("FC" or "ISCSI"), Name, Wwn, CtrlId, Kind, PortType, Speed (bit/s), Restriction, TcpPort, Statistics{IOs,
	 * TransRate (KB), TotalIOTime, TargetTime (ms)}; Fibre Channel ports HostGroups[{Id, Name, HostMode, Wwns[{Wwn, NickName}],
	 * Luns[{Lun, Ldev}]}], iSCSI ports iScsiTargets[{Id, Name, Luns[{Lun, Ldev}]}]. */
	SanList getPorts() throws RemoteException, SANRmiException;
	/** Resource groups: Id, Name, Ldevs[{Id}], Ports[{Id: [port]}], HostGroups[{Id: [port, hostgroup]}], ParityGroups[{Id}]. */
	SanList getResourceGroups() throws RemoteException, SANRmiException;
	/** Virtual IDs of LDEV IDs: Id, VirtualId, VirtualSerialNumber. */
	SanList getVirtualLdevs() throws RemoteException, SANRmiException;

	/**
	 * The configuration-version tree: one node per branch, in the order BASIC, THIN_PROVISION, POOL, NICKNAME,
	 * LOCAL_COPY, RETENTION, VIRTUALID. Children of each node ({@code getObjChildren()}, arrays of the child type):
	 * BASIC [0] LDEVs and [2] ports (no checker reads them yet), [1] BASICVerAllPG, [3] BASICVerAllLUPath (children BASICVerLUPathPerPort[port]),
	 * [4] BASICVerAllLUSE, [5] BASICVerAllCHA, [6] BASICVerAllLicense; THIN_PROVISION [0] AOUVerAllLDEV;
	 * POOL [0] POOLVerAllPool (children POOLVerPool[poolID], null where no pool); NICKNAME [0] LDEV names, [1] pool names;
	 * LOCAL_COPY [0] SIVerAllPair (children SIVerPairPerCU[cu]); RETENTION [0] ODGDVerAllLDEV (children
	 * ODGDVerLDEVPerCU[cu]); VIRTUALID none needed. Every change raises nVer of the changed leaf and nSummaryVer of
	 * its ancestors.
	 */
	Robj_interface_VerLeaf[] getConfVersion() throws RemoteException, SANRmiException;

	/** Starts a transaction under a key-value API resource lock. */
	void setTransactionStartEx(long lockId) throws RemoteException, SANRmiException;
	/** Adds input objects (the *_IN objects and ChangeHostgroup) to the transaction. */
	void setMethods(List<Object> methods) throws RemoteException, SANRmiException;
	void setCommit() throws RemoteException, SANRmiException;
	/** Null while the committed transaction runs, then its *_OUT object. */
	Object getStatusInfoEx() throws RemoteException, SANRmiException;
	void refreshUx(int mode) throws RemoteException, SANRmiException;
	void logOff() throws RemoteException, SANRmiException;

	/**
	 * A new input object, by name: AOUADDVVOLDATA, AOUSETADDVVOL_IN, CHANGEHOSTGROUP, EXDPGOPERATION,
	 * EXDSETAOURELEASEVVOL_IN, DELETEHOSTGROUP (DeleteHostgroup), DELETELUPATH (DeleteLUPath), MRCFSETQSPAIRDETAIL2 (a Detail3), MRCFSETQSPAIRINFO_IN (an Info2_IN),
	 * MRCFSETQSPAIRMAIN (a Main2), ODGDSETGUARDRETENTION, ODGDSETGUARDRETENTION_IN, POOLDATA,
	 * POOLGETAOUVOLRELATIONSX_IN, POOLSETDELETEPOOL_IN, RESOURCENAME (RJiResourceName), RJICUINDEX, RJILDEVINDEX,
	 * RJISIGETPAIRFILTER, RJISIPAIRPARM, RJIVDEVINDEX, RJSETGETTINGPARAMDEVICEEX, SETRESOURCENAME_IN
	 * (RJiSetResourceName_IN), SetGettingLDEV (RJSetGettingParamLDEV), SetGettingParam (RJSetGettingParamDevice).
	 */
	Object createObject(String name) throws RemoteException, SANRmiException;
}
