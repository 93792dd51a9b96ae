/*
 * Each read and each committed input runs through model(), which holds the SimulatedArray model's
 * monitor and turns a SanDataException into a SANRmiException, while the transaction fields
 * (methods, status) are guarded by this object's own monitor. A caller must call
 * setTransactionStartEx before setMethods and setCommit; otherwise those two throw. setCommit
 * clears methods before applying the inputs, so a second commit without a new start also throws.
 * apply picks the handler by the input's interface type and throws for any other type. Each
 * successful change calls array.bump on version paths, and getConfVersion reads those counters
 * back through node and slots.
 */
package stubs.array;

import static stubs.array.SimulatedArray.INVALID;
import static stubs.array.SimulatedArray.IN_USE;
import static stubs.array.SimulatedArray.NOT_FOUND;
import static stubs.array.SimulatedArray.find;
import static stubs.array.SimulatedArray.sameId;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanList;
import com.elbelio.lanvivan.data.SanObject;

import java.lang.reflect.Array;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import lanvivan.common.*;
import lanvivan.serverux.UxRemote;
import lanvivan.serverux.data.GetRmiException;
import lanvivan.serverux.data.SANRmiException;

/**
 * Stand-in for the array's Ux RMI API (see SimulatedArray), which the RMI server exports when it runs the
 * simulated array: the reads build their OUT beans (Bean) from the model; a transaction's input objects
 * (setMethods) are applied by setCommit, each item answering an error code (0 = done) in the OUT object
 * getStatusInfoEx then returns, and each change raises the versions of its branch of getConfVersion().
 * Thin volumes lie in virtual parity groups (AOU_FB4, n), as the seed's snapshot volumes do in (16485, n).
 */
public class UxFunctions implements UxRemote
{
	/** FB4 of the virtual parity groups of new thin volumes. */
	static final int AOU_FB4 = 65;
	/** Length of the version-tree arrays indexed by pool, port or CU. */
	static final int SLOTS = 256;
	/** Page size of a pool that names none (512-byte blocks: 42 MB). */
	static final long PAGE_SIZE = 86016;
	static final int ISCSI_TCP_PORT = 3260;
	private static final String[] STATISTICS =
		{"ReadIO", "ReadHit", "ReadTransRate", "WriteIO", "WriteHit", "WriteTransRate", "ReadIOTime", "WriteIOTime"};
	private static final Map<String,Class<?>> INPUTS = Map.ofEntries(
		Map.entry("ADDPOOLDATASX", Robj_interface_AddPoolDataSx.class),
		Map.entry("AOUADDVVOLDATA", Robj_interface_AOUAddVvolData.class),
		Map.entry("AOUSETADDVVOL_IN", Robj_interface_AOUsetAddVvol_IN.class),
		Map.entry("CHANGEHOSTGROUP", Robj_interface_ChangeHostgroup.class),
		Map.entry("EXDPGOPERATION", Robj_interface_EXDPGOperation.class),
		Map.entry("EXDSETAOURELEASEVVOL_IN", Robj_interface_EXDsetAOUReleaseVvol_IN.class),
		Map.entry("DELETEHOSTGROUP", Robj_interface_DeleteHostgroup.class),
		Map.entry("DELETELUPATH", Robj_interface_DeleteLUPath.class),
		Map.entry("MRCFSETQSPAIRDETAIL2", Robj_interface_MRCFsetQSPairDetail3.class),
		Map.entry("MRCFSETQSPAIRINFO_IN", Robj_interface_MRCFsetQSPairInfo2_IN.class),
		Map.entry("MRCFSETQSPAIRMAIN", Robj_interface_MRCFsetQSPairMain2.class),
		Map.entry("ODGDSETGUARDRETENTION", Robj_interface_ODGDsetGuardRetention.class),
		Map.entry("ODGDSETGUARDRETENTION_IN", Robj_interface_ODGDsetGuardRetention_IN.class),
		Map.entry("POOLDATA", Robj_interface_PoolData.class),
		Map.entry("POOLGETAOUVOLRELATIONSX_IN", Robj_interface_POOLgetAOUVolRelationSx_IN.class),
		Map.entry("POOLSETADDPOOLSX_IN", Robj_interface_POOLsetAddPoolSx_IN.class),
		Map.entry("POOLSETDELETEPOOL_IN", Robj_interface_POOLsetDeletePool_IN.class),
		Map.entry("RESOURCENAME", Robj_interface_RJiResourceName.class),
		Map.entry("RJICUINDEX", Robj_interface_RJiCUIndex.class),
		Map.entry("RJILDEVINDEX", Robj_interface_RJiLDEVIndex.class),
		Map.entry("RJISIGETPAIRFILTER", Robj_interface_RJiSigetPairFilter.class),
		Map.entry("RJISIPAIRPARM", Robj_interface_RJiSIPairParm.class),
		Map.entry("RJIVDEVINDEX", Robj_interface_RJiVDEVIndex.class),
		Map.entry("RJSETGETTINGPARAMDEVICEEX", Robj_interface_RJSetGettingParamDeviceEx.class),
		Map.entry("SETRESOURCENAME_IN", Robj_interface_RJiSetResourceName_IN.class),
		Map.entry("SetGettingLDEV", Robj_interface_RJSetGettingParamLDEV.class),
		Map.entry("SetGettingParam", Robj_interface_RJSetGettingParamDevice.class));

	private final SimulatedArray array;
	/** Input objects of the open transaction, null when none is open. */
	private List<Object> methods;
	/** What the last committed transaction answered. */
	private Object status;

	public UxFunctions(SimulatedArray array)
	{
		this.array = array;
	}

	private interface Access<T>
	{
		T run() throws SanDataException, SANRmiException;
	}

	/** Runs access holding the model's monitor. */
	private <T> T model(Access<T> access) throws SANRmiException
	{
		synchronized ( array.getModel() ) {
			try {
				return access.run();
			} catch ( SanDataException e ) {
				throw new SANRmiException(e.getMessage());
			}
		}
	}

	private SanObject storageInfo() throws SanDataException
	{
		return array.getModel().getObj("StorageInfo");
	}

	@Override
	public String getStorageType() throws SANRmiException
	{
		return model(() -> storageInfo().getString("StorageType"));
	}

	@Override
	public String getModelName() throws SANRmiException
	{
		return model(() -> storageInfo().getString("ModelName"));
	}

	@Override
	public Robj_interface_DISKgetSubsystemInfo getSubsystemInfoEx() throws GetRmiException
	{
		try {
			return model(() -> Bean.of(Robj_interface_DISKgetSubsystemInfoEx2.class,
				"StrDKCMainVersion", storageInfo().getString("MainVersion"),
				"StrDKCFullSerialNumber", String.valueOf(storageInfo().getInt("SerialNumber"))));
		} catch ( SANRmiException e ) {
			throw new GetRmiException(e.getErrMsgEn(), e);
		}
	}

	@Override
	public Robj_interface_DISKgetDKCStatusInfo getDKCStatusInfo() throws SANRmiException
	{
		return model(() -> {
			SanObject dkc = array.getModel().getObj("DkcHardware");
			return Bean.of(Robj_interface_DISKgetDKCStatusInfo.class, "NDKCHWBattery", dkc.getMember("Battery"),
				"NDKCHWCache", dkc.getMember("Cache"), "NDKCHWFan", dkc.getMember("Fan"), "NDKCHWPowerSupply", dkc.getMember("PowerSupply"));
		});
	}

	@Override
	public Robj_interface_DISKgetDKUStatusInfo getDKUStatusInfo() throws SANRmiException
	{
		return model(() -> Bean.of(Robj_interface_DISKgetDKUStatusInfo.class,
			"NDKCHWFan", array.getModel().getObj("DkuHardware").getMember("Fan"),
			"NDKCHWPowerSupply", array.getModel().getObj("DkuHardware").getMember("PowerSupply")));
	}

	@Override
	public Robj_interface_RJiMpbladeInfo[] getMPBladeLocation() throws SANRmiException
	{
		return model(() -> {
			List<Robj_interface_RJiMpbladeInfo> blades = new ArrayList<>();
			for ( SanObject blade : array.list("MpBlades") )
				blades.add(Bean.of(Robj_interface_RJiMpbladeInfo.class, "SChassis", blade.getMember("Chassis")));
			return toArray(Robj_interface_RJiMpbladeInfo.class, blades);
		});
	}

	@Override
	public Robj_interface_RJiChaInfo[] getCHALocation() throws SANRmiException
	{
		return model(() -> {
			List<Robj_interface_RJiChaInfo> chas = new ArrayList<>();
			for ( SanObject cha : array.list("ChannelAdapters") )
				chas.add(Bean.of(Robj_interface_RJiChaInfo.class, "SChassis", cha.getMember("Chassis"), "SID", cha.getMember("Id"),
					"SCL", cha.getMember("Cluster"), "ByCHAPackageType", cha.getMember("PackageType"),
					"StrLocation", cha.getMember("Location")));
			return toArray(Robj_interface_RJiChaInfo.class, chas);
		});
	}

	@Override
	public Robj_interface_RJiFcoePortInfo[] getFcoePortInfo() throws SANRmiException
	{
		return model(() -> {
			List<Robj_interface_RJiFcoePortInfo> ports = new ArrayList<>();
			for ( SanObject port : array.list("FcoePorts") )
				ports.add(Bean.of(Robj_interface_RJiFcoePortInfo.class, "SPort", port.getMember("Id"),
					"IFcfIndex", port.getMember("FcfIndex"), "IVlanId", port.getMember("VlanId"), "IVpIndex", port.getMember("VpIndex"),
					"StrENodeMacAddress", port.getMember("ENodeMacAddress"), "StrFpma", port.getMember("Fpma"),
					"StrPortDisplayName", port.getMember("Name")));
			return toArray(Robj_interface_RJiFcoePortInfo.class, ports);
		});
	}

	/** The licence keys of the model: programme id, key kind and remaining term, as they are. */
	@Override
	public Robj_interface_PPKgetKeyLicenseUx getKeyLicenseUx() throws SANRmiException
	{
		return model(() -> {
			List<Robj_interface_PPKPPInfoDataClassUx> keys = new ArrayList<>();
			for ( SanObject key : array.list("Licenses") )
				keys.add(Bean.of(Robj_interface_PPKPPInfoDataClassUx.class, "StrPPID", key.getMember("PPID"),
					"NKeyKind", key.getMember("KeyKind"), "NRemainingTerm", key.getMember("RemainingTerm")));
			return Bean.of(Robj_interface_PPKgetKeyLicenseUx.class,
				"Ppinfoclass", toArray(Robj_interface_PPKPPInfoDataClassUx.class, keys));
		});
	}

	/** The drives of the drive boxes; counts by drive kind (1 data, 2 spare, 4 reserved). */
	@Override
	public Robj_interface_DKCgetPDEVInfo2 getPDEVInfo2() throws SANRmiException
	{
		return model(() -> {
			List<Robj_interface_DKCgetPDEVInfoEntry2> drives = new ArrayList<>();
			int[] kinds = new int[8];
			for ( SanObject box : array.list("DriveBoxes") )
				for ( SanObject drive : box.getList("Drives") ) {
					int[] id = drive.getIntArray("Id"), pg = (int[])drive.getMember("ParityGroupId");
					kinds[drive.getInt("Kind")]++;
					drives.add(Bean.of(Robj_interface_DKCgetPDEVInfoEntry6.class, "ICDEV", id[0], "IRDEV", id[1],
						"IDriveKind", drive.getMember("Kind"), "ByDriveType", drive.getMember("Type"), "IHDDrpm", drive.getMember("Rpm"),
						"LHDDCapa", drive.getMember("Capacity"), "LHDDCapaDependOnCE", drive.getMember("Capacity"),
						"StrHDDKind", drive.getMember("KindName"), "StrHDDLocation", drive.getMember("Location"),
						"StrHDDSerialNo", drive.getMember("SerialNumber"), "StrHDDver", drive.getMember("Version"),
						"StrHDDSpecCapa", drive.getMember("SpecCapacity"),
						"ObjPGIndex", pg == null ? null : Bean.of(Robj_interface_RJiPGIndex.class, "IFB4", pg[0], "IPG", pg[1])));
				}
			return Bean.of(Robj_interface_DKCgetPDEVInfo2.class, "IDataCount", kinds[1], "ISpareCount", kinds[2],
				"IReserveCount", kinds[4], "ObjEntry", toArray(Robj_interface_DKCgetPDEVInfoEntry2.class, drives));
		});
	}

	@Override
	public Robj_interface_CVSgetPGEncryptionInfoEx[] getPGEncryptionInfoEx(Robj_interface_RJSetGettingParamDeviceEx param)
		throws SANRmiException
	{
		return model(() -> {
			List<Robj_interface_CVSgetPGEncryptionInfoEx> pgs = new ArrayList<>();
			for ( SanObject pg : array.list("ParityGroups") ) {
				int[] id = pg.getIntArray("Id");
				pgs.add(Bean.of(Robj_interface_CVSgetPGEncryptionInfoEx.class, "IFB4", id[0], "IPG", id[1],
					"IEncrypt", pg.getMember("Encryption")));
			}
			return toArray(Robj_interface_CVSgetPGEncryptionInfoEx.class, pgs);
		});
	}

	/**
	 * One VDEV per parity group, real or virtual (the group of a thin or snapshot volume): VDEV 1, the first
	 * (the provider's array-group finders look for VDEV 1 when none is named).
	 */
	@Override
	public Robj_interface_RJiVDEVIndex[] getVDEVIndex(Robj_interface_RJSetGettingParamDevice param) throws SANRmiException
	{
		return model(() -> {
			List<Robj_interface_RJiVDEVIndex> vdevs = new ArrayList<>();
			for ( int[] id : vdevs() )
				vdevs.add(Bean.of(Robj_interface_RJiVDEVIndex.class, "IFB4", id[0], "IPG", id[1], "IVDEV", 1));
			return toArray(Robj_interface_RJiVDEVIndex.class, vdevs);
		});
	}

	private List<int[]> vdevs() throws SanDataException
	{
		List<int[]> ids = new ArrayList<>();
		for ( SanObject pg : array.list("ParityGroups") ) ids.add(pg.getIntArray("Id"));
		for ( SanObject ldev : array.list("Ldevs") )
			if ( ldev.getMember("Vvol") != null ) ids.add(ldev.getIntArray("ParityGroupId"));
		return ids;
	}

	/**
	 * The LDEVs of each VDEV asked for, and of a real parity group its free space (LDEV status 3); a parity group
	 * of external storage (External) holds external volumes.
	 */
	@Override
	public Robj_interface_RJiVDEVInfoDetail[] getVDEVInfoDetail(Robj_interface_RJiVDEVIndex[] asked) throws SANRmiException
	{
		return model(() -> {
			List<Robj_interface_RJiVDEVInfoDetail> details = new ArrayList<>();
			for ( Robj_interface_RJiVDEVIndex vdev : asked ) {
				int[] id = {Bean.num(vdev, "IFB4"), Bean.num(vdev, "IPG")};
				SanObject pg = find(array.list("ParityGroups"), "Id", id);
				List<Robj_interface_RJiVDEVLDEVInfoDetail> ldevs = new ArrayList<>();
				long used = 0;
				String vvol = null;
				for ( SanObject ldev : array.list("Ldevs") ) {
					if ( ! sameId(ldev.getMember("ParityGroupId"), id) ) continue;
					ldevs.add(Bean.of(Robj_interface_RJiVDEVLDEVInfoDetail.class, "SLDKC", ldev.getIntArray("Id")[0],
						"SCU", ldev.getIntArray("Id")[1], "SLDEV", ldev.getIntArray("Id")[2],
						"IEmulationType", ldev.getMember("Emulation"), "LTotalLBASize", ldev.getMember("LbaSize")));
					used += ldev.getLong("LbaSize");
					vvol = (String)ldev.getMember("Vvol");
				}
				if ( pg == null && ldevs.isEmpty() ) continue;
				long size = pg == null ? used : pg.getLong("LbaSize");
				if ( size > used )
					ldevs.add(Bean.of(Robj_interface_RJiVDEVLDEVInfoDetail.class, "ByLDEVStatus", 3,
						"IEmulationType", array.list("Emulations").getObj(0).getMember("Id"), "LTotalLBASize", size - used));
				boolean external = pg != null && Boolean.TRUE.equals(pg.getMember("External"));
				details.add(Bean.of(Robj_interface_RJiVDEVInfoDetail.class, "IFB4", id[0], "IPG", id[1], "IVDEV", 1,
					"LVDEVLBASize", size, "NormalVolume", pg != null && ! external, "ExternalVolume", external, "Vvol", vvol != null, "AOUVvol", "AOU".equals(vvol),
					"QSVvol", "QS".equals(vvol), "ObjVDEVLDEVInfo", toArray(Robj_interface_RJiVDEVLDEVInfoDetail.class, ldevs)));
			}
			return toArray(Robj_interface_RJiVDEVInfoDetail.class, details);
		});
	}

	@Override
	public Robj_interface_RJiLDEVIndex[] getLDEVIndex() throws SANRmiException
	{
		return model(() -> ldevIndexes(null));
	}

	@Override
	public Robj_interface_RJiLDEVIndex[] getLDEVIndex(Robj_interface_RJiCUIndex[] cus) throws SANRmiException
	{
		return model(() -> ldevIndexes(cus));
	}

	/** The LDEVs, or those of the CUs given. */
	private Robj_interface_RJiLDEVIndex[] ldevIndexes(Robj_interface_RJiCUIndex[] cus) throws SanDataException
	{
		List<Robj_interface_RJiLDEVIndex> ldevs = new ArrayList<>();
		for ( SanObject ldev : array.list("Ldevs") ) {
			int[] id = ldev.getIntArray("Id");
			boolean wanted = cus == null;
			for ( int i = 0; ! wanted && i < cus.length; i++ )
				wanted = Bean.num(cus[i], "SLDKC") == id[0] && Bean.num(cus[i], "SCU") == id[1];
			if ( wanted ) ldevs.add(ldevIndex(Robj_interface_RJiLDEVIndex.class, id));
		}
		return toArray(Robj_interface_RJiLDEVIndex.class, ldevs);
	}

	@Override
	public Robj_interface_RJiLDEVInfoDetail2[] getLDEVInfoDetail2(Robj_interface_RJiLDEVIndex[] asked,
		Robj_interface_RJSetGettingParamLDEV param) throws SANRmiException
	{
		return model(() -> {
			List<Robj_interface_RJiLDEVInfoDetail2> ldevs = new ArrayList<>();
			for ( Robj_interface_RJiLDEVIndex index : asked )
				if ( ldev(ldevId(index)) != null ) ldevs.add(ldevIndex(Robj_interface_RJiLDEVInfoDetail2.class, ldevId(index)));
			return toArray(Robj_interface_RJiLDEVInfoDetail2.class, ldevs);
		});
	}

	/** Per CU of the array, its 256 LDEV IDs: 0 in use, 1 free. */
	@Override
	public Robj_interface_CVSgetLDEVIDInfo[] getLDEVIDInfo() throws SANRmiException
	{
		return model(() -> {
			List<Robj_interface_CVSgetLDEVIDInfo> cus = new ArrayList<>();
			for ( int cu : array.getModel().getIntArray("Cus") ) {
				Robj_interface_RJiLDEVIDInfo[] ids = new Robj_interface_RJiLDEVIDInfo[256];
				for ( int i = 0; i < ids.length; i++ )
					ids[i] = Bean.of(Robj_interface_RJiLDEVIDInfo.class, "LDEVID", ldev(new int[]{0, cu, i}) == null ? 1 : 0);
				cus.add(Bean.of(Robj_interface_CVSgetLDEVIDInfo.class, "SLDKC", 0, "SCU", cu, "ObjLDEVID", ids));
			}
			return toArray(Robj_interface_CVSgetLDEVIDInfo.class, cus);
		});
	}

	@Override
	public Robj_interface_RJiLUSEInfoDetail[] getLUSEInfoDetail() throws SANRmiException
	{
		return model(() -> luses(null));
	}

	@Override
	public Robj_interface_RJiLUSEInfoDetail[] getLUSEInfoDetail(Robj_interface_RJiLDEVIndex[] heads) throws SANRmiException
	{
		return model(() -> luses(heads));
	}

	/** The LUSE volumes, or those headed by the LDEVs given. */
	private Robj_interface_RJiLUSEInfoDetail[] luses(Robj_interface_RJiLDEVIndex[] heads) throws SanDataException
	{
		List<Robj_interface_RJiLUSEInfoDetail> luses = new ArrayList<>();
		for ( SanObject luse : array.list("Luses") ) {
			List<Robj_interface_RJiLDEVIndex> ldevs = new ArrayList<>();
			for ( SanObject ldev : luse.getList("Ldevs") ) ldevs.add(ldevIndex(Robj_interface_RJiLDEVIndex.class, ldev.getIntArray("Id")));
			boolean wanted = heads == null;
			for ( int i = 0; ! wanted && i < heads.length; i++ ) wanted = sameId(ldevId(heads[i]), ldevId(ldevs.get(0)));
			if ( wanted ) luses.add(Bean.of(Robj_interface_RJiLUSEInfoDetail.class,
				"ObjLUSEIndex", toArray(Robj_interface_RJiLDEVIndex.class, ldevs)));
		}
		return toArray(Robj_interface_RJiLUSEInfoDetail.class, luses);
	}

	/** The counters of each LDEV's Statistics (0 where the model has none), taken now. */
	@Override
	public Robj_interface_LDEVStatisticInfo[] getLDEVStatisticInfo(Robj_interface_RJiLDEVIndex[] asked) throws SANRmiException
	{
		return model(() -> {
			List<Robj_interface_LDEVStatisticInfo> stats = new ArrayList<>();
			for ( Robj_interface_RJiLDEVIndex index : asked ) {
				SanObject ldev = ldev(ldevId(index));
				if ( ldev == null ) continue;
				SanObject counters = ldev.getObj("Statistics");
				Robj_interface_LDEVStatisticInfoEx stat = ldevIndex(Robj_interface_LDEVStatisticInfoEx.class, ldevId(index));
				Bean.put(stat, "TargetTime", new Date());
				for ( String counter : STATISTICS )
					Bean.put(stat, counter + "Statistic", counters == null ? null : counters.getMember(counter));
				stats.add(stat);
			}
			return toArray(Robj_interface_LDEVStatisticInfo.class, stats);
		});
	}

	/** Names of LDEVs (type 1, decimal device numbers) or pools (type 2, pool IDs); "" where none is set. */
	@Override
	public Robj_interface_RJiResourceName[] getResourceName(int type, int[] numbers) throws SANRmiException
	{
		return model(() -> {
			List<Robj_interface_RJiResourceName> names = new ArrayList<>();
			for ( int number : numbers ) {
				SanObject resource = resource(type, number);
				if ( resource != null ) names.add(Bean.of(Robj_interface_RJiResourceName.class, "Type", type, "Number", number,
					"Name", resource.getMember("Name") == null ? "" : resource.getMember("Name")));
			}
			return toArray(Robj_interface_RJiResourceName.class, names);
		});
	}

	private SanObject resource(int type, int number) throws SanDataException
	{
		return type == 1 ? ldev(new int[]{number >> 16, ( number >> 8 ) & 255, number & 255})
			: type == 2 ? find(array.list("Pools"), "Id", number) : null;
	}

	/**
	 * The pairs of the LDEVs of the filter (CU * 256 + LDEV, LDKC 0): each LDEV of the array with its attribute
	 * (0b100 primary, 0b010 secondary, 0 in no pair) and the pairs it is the primary of.
	 */
	@Override
	public Robj_interface_RJiSIgetPairStatus getSIPairVolInf(Robj_interface_RJiSIPairParm parm) throws SANRmiException
	{
		return model(() -> {
			List<Robj_interface_RJiSIgetPairLdev> ldevs = new ArrayList<>();
			for ( int number : (int[])Bean.get(Bean.get(parm, "SiFlt"), "LDEVIndex") ) {
				int[] id = {0, number >> 8, number & 255};
				int attribute = 0;
				List<Robj_interface_RJiSIgetPairInf> pairs = new ArrayList<>();
				for ( SanObject pair : array.list("SnapshotPairs") ) {
					if ( sameId(pair.getMember("SecondaryVolume"), id) ) attribute |= 0b010;
					if ( ! sameId(pair.getMember("PrimaryVolume"), id) ) continue;
					attribute |= 0b100;
					Robj_interface_RJiSIgetPairInf inf = ldevIndex(Robj_interface_RJiSIgetPairInf.class, pair.getIntArray("SecondaryVolume"));
					Bean.put(inf, "PairStatus", pair.getMember("Status"));
					Bean.put(inf, "Kind", pair.getMember("Kind"));
					pairs.add(inf);
				}
				if ( ldev(id) == null ) continue;
				Robj_interface_RJiSIgetPairLdev ldev = ldevIndex(Robj_interface_RJiSIgetPairLdev.class, id);
				Bean.put(ldev, "VolAtrb", attribute);
				Bean.put(ldev, "PairInf", toArray(Robj_interface_RJiSIgetPairInf.class, pairs));
				ldevs.add(ldev);
			}
			return Bean.of(Robj_interface_RJiSIgetPairStatus.class, "PairLdev", toArray(Robj_interface_RJiSIgetPairLdev.class, ldevs));
		});
	}

	/** A POOLgetAOUVolRelationSx_IN gives the pool and used capacity (KB) of each thin volume asked for. */
	@Override
	public Object getCmnData(Object in) throws SANRmiException
	{
		if ( ! ( in instanceof Robj_interface_POOLgetAOUVolRelationSx_IN ) ) throw new SANRmiException("the array has no data " + in);
		return model(() -> {
			List<Robj_interface_POOLgetAOUVolRelationSx2> relations = new ArrayList<>();
			for ( Object index : (Object[])Bean.get(in, "LdevInfo") ) {
				SanObject ldev = ldev(ldevId(index));
				if ( ldev == null || ! "AOU".equals(ldev.getMember("Vvol")) ) continue;
				Robj_interface_POOLgetAOUVolRelationSx4 relation = ldevIndex(Robj_interface_POOLgetAOUVolRelationSx4.class, ldevId(index));
				Bean.put(relation, "SPoolId", ldev.getMember("PoolId"));
				Bean.put(relation, "LAouVolUsed", ldev.getMember("UsedCapacity"));
				relations.add(relation);
			}
			return Bean.of(Robj_interface_POOLgetAOUVolRelationSx_OUT.class,
				"DataObjectSx", toArray(Robj_interface_POOLgetAOUVolRelationSx2.class, relations));
		});
	}

	/** The tiers of a pool; LTotalTier: the size of the tier's pool volumes (Ldevs, device numbers) in KB, as the pool's Capacity. */
	@Override
	public Robj_interface_GetTierInfo2[] getTierInfo2(short poolId) throws SANRmiException
	{
		return model(() -> {
			SanObject pool = find(array.list("Pools"), "Id", poolId);
			if ( pool == null ) throw new SANRmiException("no pool " + poolId);
			List<Robj_interface_GetTierInfo2> tiers = new ArrayList<>();
			if ( pool.getList("Tiers") != null ) for ( SanObject tier : pool.getList("Tiers") ) {
				long total = 0;
				for ( int dn : tier.getIntArray("Ldevs") ) {
					SanObject ldev = resource(1, dn);
					if ( ldev != null ) total += ldev.getLong("LbaSize") / 2;
				}
				tiers.add(Bean.of(Robj_interface_GetTierInfo2.class, "IDriveAttribute", tier.getMember("DriveAttribute"),
					"IRAIDLevel", tier.getMember("RaidLevel"), "LTierRangeDelta", tier.getMember("RangeDelta"),
					"LTierRangeValue", tier.getMember("RangeValue"), "LTotalTier", total,
					"LUseTier", tier.getMember("Used"), "STierAlocateCapa", tier.getMember("AllocateCapacity"),
					"STierRelocateCapa", tier.getMember("RelocateCapacity")));
			}
			return toArray(Robj_interface_GetTierInfo2.class, tiers);
		});
	}

	@Override
	public Robj_interface_ODGDgetGuardRetention getGuardRetention(short ldkc, short cu) throws SANRmiException
	{
		return model(() -> {
			byte[] guard = new byte[256];
			int[] term = new int[256];
			for ( SanObject ldev : array.list("Ldevs") ) {
				int[] id = ldev.getIntArray("Id");
				if ( id[0] != ldkc || id[1] != cu ) continue;
				if ( ldev.getMember("Guard") != null ) guard[id[2]] = (byte)ldev.getInt("Guard");
				if ( ldev.getMember("RetentionTerm") != null ) term[id[2]] = ldev.getInt("RetentionTerm");
			}
			return Bean.of(Robj_interface_ODGDgetGuardRetention.class, "ByGuard", guard, "IRetentionTerm", term);
		});
	}

	@Override
	public Hashtable<Integer, String> getSupportedEmulation() throws GetRmiException
	{
		try {
			return model(() -> {
				Hashtable<Integer, String> emulations = new Hashtable<>();
				for ( SanObject emulation : array.list("Emulations") ) emulations.put(emulation.getInt("Id"), emulation.getString("Name"));
				return emulations;
			});
		} catch ( SANRmiException e ) {
			throw new GetRmiException(e.getErrMsgEn(), e);
		}
	}

	/** A new list named name (in a throw-away object: plain reads answer the list alone). */
	private static SanList newList() throws SanDataException
	{
		return new SanData("UxFunctions", "read").newList("List");
	}

	/** Copies of the named members of src into a new entry of list. */
	private static SanObject copyTo(SanList list, SanObject src, String... names) throws SanDataException
	{
		SanObject obj = list.addObj();
		SimulatedArray.copy(obj, src, names);
		return obj;
	}

	/** The LU paths (Luns of host groups and iSCSI targets) to the LDEV. */
	private int luPaths(int[] ldev) throws SanDataException
	{
		int n = 0;
		for ( SanObject port : ports() )
			for ( SanObject group : groups(port) )
				if ( group.getList("Luns") != null ) for ( SanObject lun : group.getList("Luns") ) if ( sameId(lun.getMember("Ldev"), ldev) ) n++;
		return n;
	}

	private List<SanObject> ports() throws SanDataException
	{
		List<SanObject> ports = new ArrayList<>();
		for ( SanObject port : array.list("FcPorts") ) ports.add(port);
		for ( SanObject port : array.list("iScsiPorts") ) ports.add(port);
		return ports;
	}

	private static List<SanObject> groups(SanObject port) throws SanDataException
	{
		List<SanObject> groups = new ArrayList<>();
		SanList list = port.getList("HostGroups") != null ? port.getList("HostGroups") : port.getList("iScsiTargets");
		if ( list != null ) for ( SanObject group : list ) groups.add(group);
		return groups;
	}

	@Override
	public SanList getLdevs() throws SANRmiException
	{
		return model(() -> {
			SanList ldevs = newList();
			for ( SanObject ldev : array.list("Ldevs") ) {
				SanObject obj = copyTo(ldevs, ldev, "Id", "ParityGroupId", "Emulation", "LbaSize", "Clpr", "Vvol", "PoolId", "External",
					"CommandDevice", "Usage");
				obj.putInt("Vdev", 1);
				obj.putInt("LuPathCount", luPaths(ldev.getIntArray("Id")));
				boolean poolVolume = false;
				for ( SanObject pool : array.list("Pools") ) poolVolume |= find(pool.getList("PoolVolumes"), "Id", ldev.getMember("Id")) != null;
				obj.putBoolean("PoolVolume", poolVolume);
				for ( SanObject luse : array.list("Luses") ) {
					if ( ! sameId(luse.getList("Ldevs").getObj(0).getMember("Id"), ldev.getMember("Id")) ) continue;
					int[] components = new int[luse.getList("Ldevs").size()];
					for ( int i = 0; i < components.length; i++ ) {
						int[] id = luse.getList("Ldevs").getObj(i).getIntArray("Id");
						components[i] = ( id[0] << 16 ) + ( id[1] << 8 ) + id[2];
					}
					obj.putIntArray("LuseComponents", components);
				}
			}
			return ldevs;
		});
	}

	/** Capacity: the pool volumes' size; UsedCapacity: what its thin volumes use (KB). */
	@Override
	public SanList getPools() throws SANRmiException
	{
		return model(() -> {
			SanList pools = newList();
			for ( SanObject pool : array.list("Pools") ) {
				SanObject obj = copyTo(pools, pool, "Id", "Kind", "Name", "Usage", "HealthState", "TierAllocation", "PoolVolumes", "Tiers");
				long capacity = 0, used = 0;
				for ( SanObject vol : pool.getList("PoolVolumes") ) if ( ldev(vol.getIntArray("Id")) != null ) capacity += ldev(vol.getIntArray("Id")).getLong("LbaSize") / 2;
				for ( SanObject ldev : array.list("Ldevs") )
					if ( sameId(ldev.getMember("PoolId"), pool.getMember("Id")) && ldev.getMember("UsedCapacity") != null ) used += ldev.getLong("UsedCapacity");
				obj.putLong("Capacity", capacity);
				obj.putLong("UsedCapacity", used);
				obj.putLong("PageSize", pool.getMember("PageSize") != null ? pool.getLong("PageSize") : PAGE_SIZE);
			}
			return pools;
		});
	}

	/** Open: no LDEV of it has a non-OPEN emulation; DriveSize: bytes of a drive of it (drive Capacity in MB). */
	@Override
	public SanList getParityGroups() throws SANRmiException
	{
		return model(() -> {
			SanList pgs = newList();
			for ( SanObject pg : array.list("ParityGroups") ) {
				SanObject obj = copyTo(pgs, pg, "Id", "LbaSize", "Encryption", "RaidLevel");
				boolean open = true;
				for ( SanObject ldev : array.list("Ldevs") )
					if ( sameId(ldev.getMember("ParityGroupId"), pg.getMember("Id")) ) {
						SanObject emulation = find(array.list("Emulations"), "Id", ldev.getMember("Emulation"));
						open &= emulation != null && emulation.getString("Name").startsWith("OPEN");
					}
				obj.putBoolean("Open", open);
				long driveSize = 0;
				for ( SanObject box : array.list("DriveBoxes") ) for ( SanObject drive : box.getList("Drives") )
					if ( sameId(drive.getMember("ParityGroupId"), pg.getMember("Id")) ) driveSize = drive.getLong("Capacity") * SimulatedArray.MB;
				obj.putLong("DriveSize", driveSize);
			}
			return pgs;
		});
	}

	/**
	 * Both kinds of ports; CtrlId, unless the model names it, is that of the first channel adapter of the cluster the
	 * port's name starts with (chassis * 32 + ID, as the provider numbers its controllers), or that cluster less one.
	 */
	@Override
	public SanList getPorts() throws SANRmiException
	{
		return model(() -> {
			SanList ports = newList();
			long now = System.currentTimeMillis();
			for ( SanObject port : ports() ) {
				boolean iscsi = port.getMember("LocationName") != null;
				SanObject obj = copyTo(ports, port, "Id", "Name", "Wwn", "CtrlId", "Kind", "PortType", "Speed", "Restriction", "TcpPort",
					"HostGroups", "iScsiTargets");
				String name = iscsi ? port.getString("LocationName") : port.getString("Name");
				obj.putString("Type", iscsi ? "ISCSI" : "FC");
				obj.putString("Name", name);
				if ( port.getMember("CtrlId") == null ) obj.putInt("CtrlId", name == null ? 0 : ctrlId(Character.digit(name.charAt(0), 10)));
				if ( iscsi && port.getMember("TcpPort") == null ) obj.putInt("TcpPort", ISCSI_TCP_PORT);
				// an iSCSI port's WWN, unless the model names one, is its MAC address in hex
				if ( iscsi && port.getMember("Wwn") == null ) {
					StringBuilder wwn = new StringBuilder();
					for ( int octet : port.getIntArray("MacAddress") ) wwn.append(String.format("%02X", octet & 0xFF));
					obj.putString("Wwn", wwn.toString());
				}
				SanObject stats = obj.newObj("Statistics");
				SimulatedArray.copy(stats, port.getObj("Statistics") != null ? port.getObj("Statistics") : stats, "IOs", "TransRate", "TotalIOTime");
				stats.putLong("TargetTime", now);
			}
			return ports;
		});
	}

	private int ctrlId(int cluster) throws SanDataException
	{
		for ( SanObject cha : array.list("ChannelAdapters") )
			if ( cha.getInt("Cluster") == cluster ) return cha.getInt("Chassis") * 32 + cha.getInt("Id");
		return cluster - 1;
	}

	@Override
	public SanList getResourceGroups() throws SANRmiException
	{
		return model(() -> {
			SanList rsgs = newList();
			for ( SanObject rsg : array.list("ResourceGroups") ) copyTo(rsgs, rsg, "Id", "Name", "Ldevs", "Ports", "HostGroups", "ParityGroups");
			return rsgs;
		});
	}

	@Override
	public SanList getVirtualLdevs() throws SANRmiException
	{
		return model(() -> {
			SanList ids = newList();
			for ( SanObject v : array.list("VirtualLdevs") ) copyTo(ids, v, "Id", "VirtualId", "VirtualSerialNumber");
			return ids;
		});
	}

	@Override
	public Robj_interface_VerLeaf[] getConfVersion() throws SANRmiException
	{
		return model(() -> {
			List<Integer> cus = new ArrayList<>(), ports = new ArrayList<>(), pools = new ArrayList<>();
			for ( int cu : array.getModel().getIntArray("Cus") ) cus.add(cu);
			for ( String list : new String[]{"iScsiPorts", "FcPorts"} ) for ( SanObject port : array.list(list) ) ports.add(port.getInt("Id"));
			for ( SanObject pool : array.list("Pools") ) pools.add(pool.getInt("Id"));
			Class<Robj_interface_VerLeaf> leaf = Robj_interface_VerLeaf.class;
			return new Robj_interface_VerLeaf[]{
				node(leaf, "BASIC", node(leaf, "BASIC/0"), node(Robj_interface_BASICVerAllPG.class, "BASIC/1"), node(leaf, "BASIC/2"),
					node(Robj_interface_BASICVerAllLUPath.class, "BASIC/3", slots(Robj_interface_BASICVerLUPathPerPort.class, "BASIC/3", ports)),
					node(Robj_interface_BASICVerAllLUSE.class, "BASIC/4"), node(Robj_interface_BASICVerAllCHA.class, "BASIC/5"),
					node(Robj_interface_BASICVerAllLicense.class, "BASIC/6")),
				node(leaf, "THIN_PROVISION", node(Robj_interface_AOUVerAllLDEV.class, "THIN_PROVISION/0")),
				node(leaf, "POOL", node(Robj_interface_POOLVerAllPool.class, "POOL/0", slots(Robj_interface_POOLVerPool.class, "POOL/0", pools))),
				node(leaf, "NICKNAME", node(leaf, "NICKNAME/0"), node(leaf, "NICKNAME/1")),
				node(leaf, "LOCAL_COPY", node(Robj_interface_SIVerAllPair.class, "LOCAL_COPY/0",
					slots(Robj_interface_SIVerPairPerCU.class, "LOCAL_COPY/0", cus))),
				node(leaf, "RETENTION", node(Robj_interface_ODGDVerAllLDEV.class, "RETENTION/0",
					slots(Robj_interface_ODGDVerLDEVPerCU.class, "RETENTION/0", cus))),
				node(leaf, "VIRTUALID")};
		});
	}

	private <T extends Robj_interface_VerLeaf> T node(Class<T> type, String path, Robj_interface_VerLeaf... children)
	{
		int[] version = array.version(path);
		return Bean.of(type, "NVer", version[0], "NSummaryVer", version[1], "ObjChildren", children);
	}

	/** Nodes path/id at the index of each id, null elsewhere. */
	@SuppressWarnings("unchecked")
	private <T extends Robj_interface_VerLeaf> T[] slots(Class<T> type, String path, List<Integer> ids)
	{
		T[] nodes = (T[])Array.newInstance(type, SLOTS);
		for ( int id : ids ) nodes[id] = node(type, path + "/" + id);
		return nodes;
	}

	/** Opens a transaction, dropping one not committed; the lock ID (the key-value API's resource lock) is not checked. */
	@Override
	public synchronized void setTransactionStartEx(long lockId)
	{
		methods = new ArrayList<>();
		status = null;
	}

	@Override
	public synchronized void setMethods(List<Object> inputs) throws SANRmiException
	{
		if ( methods == null ) throw new SANRmiException("no transaction started");
		methods.addAll(inputs);
	}

	/** Applies the input objects in order; the answer is the OUT of the only one, or an Object[] of them all. */
	@Override
	public synchronized void setCommit() throws SANRmiException
	{
		if ( methods == null ) throw new SANRmiException("no transaction started");
		List<Object> inputs = methods;
		methods = null;
		List<Object> outs = new ArrayList<>();
		for ( Object in : inputs ) outs.add(model(() -> apply(in)));
		status = outs.size() == 1 ? outs.get(0) : outs.toArray();
	}

	/** The array applies a commit at once: the answer of the last committed transaction. */
	@Override
	public synchronized Object getStatusInfoEx() throws SANRmiException
	{
		if ( status == null ) throw new SANRmiException("no transaction committed");
		return status;
	}

	/** One model serves both APIs: nothing to refresh. */
	@Override
	public void refreshUx(int mode)
	{
	}

	@Override
	public void logOff()
	{
	}

	@Override
	public Object createObject(String name) throws SANRmiException
	{
		if ( ! INPUTS.containsKey(name) ) throw new SANRmiException("the array has no input object " + name);
		return Bean.of(INPUTS.get(name));
	}

	private Object apply(Object in) throws SanDataException, SANRmiException
	{
		if ( in instanceof Robj_interface_AOUsetAddVvol_IN ) return addVvols(in);
		if ( in instanceof Robj_interface_EXDsetAOUReleaseVvol_IN ) return releaseVvols(in);
		if ( in instanceof Robj_interface_POOLsetAddPoolSx_IN ) return addPools(in);
		if ( in instanceof Robj_interface_POOLsetDeletePool_IN ) return deletePools(in);
		if ( in instanceof Robj_interface_RJiSetResourceName_IN ) return setResourceNames(in);
		if ( in instanceof Robj_interface_ChangeHostgroup ) return changeHostgroup(in);
		if ( in instanceof Robj_interface_DeleteHostgroup ) return deleteHostgroup(in);
		if ( in instanceof Robj_interface_ODGDsetGuardRetention_IN ) return setGuardRetention(in);
		if ( in instanceof Robj_interface_MRCFsetQSPairInfo_IN ) return setQSPairs(in);
		throw new SANRmiException("the array has no transaction for " + in);
	}

	/** Creates each thin volume in its pool at its LDEV ID, in a new virtual parity group (AOU_FB4, n). */
	private Robj_interface_AOUsetAddVvol_OUT addVvols(Object in) throws SanDataException
	{
		List<Robj_interface_AOUAddVvol> results = new ArrayList<>();
		for ( Object vol : (Object[])Bean.get(in, "ObjAddVvol") ) {
			int[] id = ldevId(Bean.get(vol, "RobjLDEVIndex"));
			int poolId = Bean.num(vol, "SPoolId");
			long size = Bean.get(vol, "LLBASize") instanceof Number ? ((Number)Bean.get(vol, "LLBASize")).longValue() : 0;
			int code = find(array.list("Pools"), "Id", poolId) == null ? NOT_FOUND : ldev(id) != null ? IN_USE
				: id[0] != 0 || ! cuExists(id[1]) || size <= 0 || find(array.list("Emulations"), "Id", Bean.get(vol, "IEmulationType")) == null
				? INVALID : 0;
			if ( code == 0 ) {
				int[] pg = {AOU_FB4, nextVirtualGroup()};
				SanObject ldev = array.list("Ldevs").addObj();
				ldev.putIntArray("Id", id);
				ldev.putIntArray("ParityGroupId", pg);
				ldev.putString("Vvol", "AOU");
				ldev.putInt("PoolId", poolId);
				ldev.putInt("Emulation", Bean.num(vol, "IEmulationType"));
				ldev.putLong("LbaSize", size);
				thinVolumeChanged(poolId);
			}
			Robj_interface_AOUAddVvol result = ldevIndex(Robj_interface_AOUAddVvol.class, id);
			Bean.put(result, "Result", code);
			results.add(result);
		}
		return Bean.of(Robj_interface_AOUsetAddVvol_OUT.class, "AllAddVvol", toArray(Robj_interface_AOUAddVvol.class, results));
	}

	private boolean cuExists(int cu) throws SanDataException
	{
		for ( int known : array.getModel().getIntArray("Cus") ) if ( known == cu ) return true;
		return false;
	}

	private int nextVirtualGroup() throws SanDataException
	{
		int pg = 0;
		for ( SanObject ldev : array.list("Ldevs") ) {
			int[] id = ldev.getIntArray("ParityGroupId");
			if ( id[0] == AOU_FB4 ) pg = Math.max(pg, id[1]);
		}
		return pg + 1;
	}

	private void thinVolumeChanged(int poolId)
	{
		array.ldevsChanged();
		array.bump("THIN_PROVISION/0");
		array.bump("POOL/0/" + poolId);
	}

	/** Deletes the thin volume of each parity group given, unless it is in a snapshot pair; the IN answers, LErrorCode set per group. */
	private Object releaseVvols(Object in) throws SanDataException
	{
		for ( Object group : (List<?>)Bean.get(in, "RobjPG") ) {
			int[] pg = {Bean.num(group, "IFB4"), Bean.num(group, "IPG")};
			SanObject ldev = find(array.list("Ldevs"), "ParityGroupId", pg);
			int code = ldev == null || ! "AOU".equals(ldev.getMember("Vvol")) ? NOT_FOUND
				: find(array.list("SnapshotPairs"), "PrimaryVolume", ldev.getMember("Id")) != null
				|| find(array.list("SnapshotPairs"), "SecondaryVolume", ldev.getMember("Id")) != null ? IN_USE : 0;
			if ( code == 0 ) {
				array.list("Ldevs").remove(ldev);
				thinVolumeChanged(ldev.getInt("PoolId"));
			}
			Bean.put(group, "LErrorCode", code);
		}
		return in;
	}

	/** Deletes each pool of the kind given that no volume or pair uses; the IN answers, LErrorCode set per pool. */
	private Object deletePools(Object in) throws SanDataException
	{
		for ( Object data : (Object[])Bean.get(in, "ObjPoolData") ) {
			if ( data == null ) continue;
			int poolId = Bean.num(data, "SPoolId");
			SanObject pool = find(array.list("Pools"), "Id", poolId);
			int code = pool == null || ! sameId(pool.getMember("Kind"), Bean.num(data, "ByPoolKind")) ? NOT_FOUND
				: find(array.list("Ldevs"), "PoolId", poolId) != null || find(array.list("SnapshotPairs"), "PoolId", poolId) != null
				? IN_USE : 0;
			if ( code == 0 ) {
				array.list("Pools").remove(pool);
				array.bump("POOL/0/" + poolId);
				array.bump("BASIC/1"); // its volumes, LDEVs of parity groups, are no longer pool volumes
			}
			Bean.put(data, "LErrorCode", code);
		}
		return in;
	}

	/** Creates or expands each pool of the input (addPool, unnamed); answers one AddPoolDataSx per pool, in order. */
	private Robj_interface_POOLsetAddPoolSx_OUT addPools(Object in) throws SANRmiException
	{
		List<Robj_interface_AddPoolDataSx> results = new ArrayList<>();
		for ( Object pool : (Object[])Bean.get(in, "ObjPoolData") ) {
			Object[] ldevs = (Object[])Bean.get(pool, "RobjLDEVIndex");
			int[][] volumes = new int[ldevs.length][];
			for ( int i = 0; i < ldevs.length; i++ ) volumes[i] = ldevId(ldevs[i]);
			results.add(addPool(Bean.num(pool, "SPoolId"), Bean.num(pool, "ByPoolKind"), "", volumes).getObjPoolData()[0]);
		}
		return Bean.of(Robj_interface_POOLsetAddPoolSx_OUT.class, "ObjPoolData", toArray(Robj_interface_AddPoolDataSx.class, results));
	}

	/** Creates a pool of the given ID and kind, or expands the pool of that ID and kind, with normal LDEVs that no pool holds. */
	public Robj_interface_POOLsetAddPoolSx_OUT addPool(int poolId, int kind, String name, int[]... poolVolumes)
		throws SANRmiException
	{
		return model(() -> {
			SanObject pool = find(array.list("Pools"), "Id", poolId);
			int code = pool != null && ! sameId(pool.getMember("Kind"), kind) ? IN_USE : poolVolumes.length == 0 ? INVALID : 0;
			for ( int[] id : poolVolumes ) {
				SanObject ldev = ldev(id);
				if ( ldev == null || ldev.getMember("Vvol") != null ) code = NOT_FOUND;
				for ( SanObject other : array.list("Pools") )
					if ( find(other.getList("PoolVolumes"), "Id", id) != null ) code = IN_USE;
			}
			if ( code == 0 ) {
				if ( pool == null ) {
					pool = array.list("Pools").addObj();
					pool.putInt("Id", poolId);
					pool.putInt("Kind", kind);
					pool.putString("Name", name);
					pool.putLong("UsedCapacity", 0);
					pool.newList("PoolVolumes");
				}
				for ( int[] id : poolVolumes ) pool.getList("PoolVolumes").addObj().putIntArray("Id", id);
				array.bump("POOL/0/" + poolId);
				array.bump("BASIC/1"); // LDEVs of parity groups become pool volumes
			}
			return Bean.of(Robj_interface_POOLsetAddPoolSx_OUT.class, "ObjPoolData",
				new Robj_interface_AddPoolDataSx[]{Bean.of(Robj_interface_AddPoolDataSx.class, "LErrorCode", code)});
		});
	}

	/** Names LDEVs (type 1) and pools (type 2); the IN answers, LErrorCode set per name. */
	private Object setResourceNames(Object in) throws SanDataException
	{
		for ( Object name : (Object[])Bean.get(in, "ResourceName") ) {
			int type = Bean.num(name, "Type");
			SanObject resource = resource(type, Bean.num(name, "Number"));
			if ( resource != null ) {
				resource.putString("Name", (String)Bean.get(name, "Name"));
				array.bump("NICKNAME/" + ( type - 1 ));
			}
			Bean.put(name, "LErrorCode", resource == null ? NOT_FOUND : 0);
		}
		return in;
	}

	/** Sets the nickname of a host group of a Fibre Channel port; the IN answers with its LErrorCode. */
	private Object changeHostgroup(Object in) throws SanDataException
	{
		SanObject port = find(array.list("FcPorts"), "Id", Bean.get(in, "SPort"));
		SanObject group = port == null ? null : find(port.getList("HostGroups"), "Id", Bean.get(in, "SHostgroupID"));
		if ( group != null ) {
			group.putString("Name", (String)Bean.get(in, "StrHostgroupNickName"));
			array.bump("BASIC/3/" + port.getInt("Id"));
		}
		Bean.put(in, "LErrorCode", group == null ? NOT_FOUND : 0);
		return in;
	}

	/**
	 * Deletes a host group of a Fibre Channel port, or (a DeleteLUPath) the LU path of a LUN of a host group or
	 * iSCSI target; the IN answers with its LErrorCode.
	 */
	private Object deleteHostgroup(Object in) throws SanDataException
	{
		SanObject port = null;
		for ( SanObject p : ports() ) if ( sameId(p.getMember("Id"), Bean.get(in, "SPort")) ) port = p;
		SanObject group = null;
		SanList groups = port == null ? null : port.getList("HostGroups") != null ? port.getList("HostGroups") : port.getList("iScsiTargets");
		if ( groups != null ) group = find(groups, "Id", Bean.get(in, "SHostgroupID"));
		SanObject lun = group == null || group.getList("Luns") == null ? null : find(group.getList("Luns"), "Lun", Bean.get(in, "SLun"));
		boolean path = in instanceof Robj_interface_DeleteLUPath;
		int code = ( path ? lun : group ) == null || ( ! path && port.getList("HostGroups") == null ) ? NOT_FOUND : 0;
		if ( code == 0 ) {
			if ( path ) group.getList("Luns").remove(lun);
			else groups.remove(group);
			array.bump("BASIC/3/" + port.getInt("Id"));
		}
		Bean.put(in, "LErrorCode", code);
		return in;
	}

	/**
	 * Per CU, sets the guard and retention term of each LDEV whose changed values differ from the previous
	 * ones; answers the CU objects, IErrorCode set per LDEV.
	 */
	private Robj_interface_ODGDsetGuardRetention_OUT setGuardRetention(Object in) throws SanDataException
	{
		Object[] parameter = (Object[])Bean.get(in, "Parameter");
		Robj_interface_ODGDsetGuardRetention[] cus = (Robj_interface_ODGDsetGuardRetention[])parameter[1];
		for ( int i = 0; i < (Integer)parameter[0]; i++ ) {
			Object[] cu = (Object[])Bean.get(cus[i], "CUIndex"), guard = (Object[])Bean.get(cus[i], "Guard"),
				term = (Object[])Bean.get(cus[i], "RetentionTerm");
			int[] errors = new int[256];
			for ( int ldev = 0; ldev < 256; ldev++ ) {
				byte newGuard = ((byte[])guard[1])[ldev];
				int newTerm = ((int[])term[1])[ldev];
				if ( newGuard == ((byte[])guard[0])[ldev] && newTerm == ((int[])term[0])[ldev] ) continue;
				SanObject volume = ldev(new int[]{(Short)cu[0], (Short)cu[1], ldev});
				errors[ldev] = volume == null ? NOT_FOUND : 0;
				if ( volume == null ) continue;
				volume.putInt("Guard", newGuard);
				volume.putInt("RetentionTerm", newTerm);
				array.bump("RETENTION/0/" + cu[1]);
			}
			Bean.put(cus[i], "IErrorCode", errors);
		}
		return Bean.of(Robj_interface_ODGDsetGuardRetention_OUT.class, "resultGuardRetention", cus);
	}

	/**
	 * Snapshot pairs: command 1 creates the pair (status PAIR), 2 splits it (PSUS, snapshot taken now), 5
	 * deletes it. Answers the pair set with its details and IResult, the first error of its details.
	 */
	private Robj_interface_MRCFsetQSPairInfo2_OUT setQSPairs(Object in) throws SanDataException
	{
		Object main = Bean.get(in, "QSPairMain2") != null ? Bean.get(in, "QSPairMain2") : Bean.get(in, "QSPairMain");
		Object[] details = (Object[])Bean.get(main, "QSPairDetail2");
		if ( details == null ) details = (Object[])Bean.get(main, "QSPairDetail");
		int result = 0;
		SanList pairs = array.list("SnapshotPairs");
		for ( Object detail : details ) {
			int[] pVol = ldevId(Bean.get(detail, "RobjPVolIndex")), sVol = ldevId(Bean.get(detail, "RobjSVolIndex"));
			SanObject pair = null;
			for ( SanObject p : pairs )
				if ( sameId(p.getMember("PrimaryVolume"), pVol) && sameId(p.getMember("SecondaryVolume"), sVol) ) pair = p;
			int code;
			switch ( Bean.num(detail, "SCmdKind") ) {
			case 1:
				code = find(pairs, "SecondaryVolume", sVol) != null ? IN_USE : ldev(pVol) == null || ldev(sVol) == null
					|| find(array.list("Pools"), "Id", Bean.num(detail, "SPoolId")) == null ? NOT_FOUND : 0;
				if ( code != 0 ) break;
				SanObject root = find(pairs, "SecondaryVolume", pVol);
				pair = pairs.addObj();
				pair.putIntArray("PrimaryVolume", pVol);
				pair.putIntArray("SecondaryVolume", sVol);
				pair.putIntArray("RootLdev", root == null ? pVol : root.getIntArray("RootLdev"));
				pair.putInt("MirrorUnit", Bean.num(detail, "SMuNum"));
				pair.putInt("PoolId", Bean.num(detail, "SPoolId"));
				pair.putInt("Status", KeyValueFunctions.PAIR);
				pair.putBoolean("Cascade", Boolean.TRUE.equals(Bean.get(detail, "BCascade")));
				pair.putBoolean("Clone", Boolean.TRUE.equals(Bean.get(detail, "BClone")));
				pair.putInt("WriteHistory", 0);
				pair.putInt("SynchronousRate", 100);
				pair.putInt("CopyPace", 2);
				pair.putIntArray("SnapshotDate", new int[6]);
				break;
			case 2:
				code = pair == null ? NOT_FOUND : pair.getInt("Status") != KeyValueFunctions.PAIR ? INVALID : 0;
				if ( code != 0 ) break;
				LocalDateTime now = LocalDateTime.now();
				pair.putInt("Status", KeyValueFunctions.PSUS);
				pair.putIntArray("SnapshotDate", new int[]{now.getYear(), now.getMonthValue(), now.getDayOfMonth(),
					now.getHour(), now.getMinute(), now.getSecond()});
				break;
			case 5:
				code = pair == null ? NOT_FOUND : 0;
				if ( code == 0 ) pairs.remove(pair);
				break;
			default:
				code = INVALID;
			}
			if ( code == 0 ) {
				array.bump("LOCAL_COPY/0/" + pVol[1]);
				if ( sVol[1] != pVol[1] ) array.bump("LOCAL_COPY/0/" + sVol[1]);
			} else if ( result == 0 ) result = code;
		}
		Bean.put(main, "IResult", result);
		Bean.put(main, "QSPairDetail", details);
		return Bean.of(Robj_interface_MRCFsetQSPairInfo2_OUT.class, "QSPairMain", main, "QSPairMain2", main);
	}

	private SanObject ldev(int[] id) throws SanDataException
	{
		return find(array.list("Ldevs"), "Id", id);
	}

	/** {LDKC, CU, LDEV} of an LDEV index bean. */
	private static int[] ldevId(Object index)
	{
		return new int[]{Bean.num(index, "SLDKC"), Bean.num(index, "SCU"), Bean.num(index, "SLDEV")};
	}

	/** A bean of an interface with LDEV index getters, for the LDEV {LDKC, CU, LDEV}. */
	private static <T> T ldevIndex(Class<T> type, int[] id)
	{
		return Bean.of(type, "SLDKC", id[0], "SCU", id[1], "SLDEV", id[2]);
	}

	@SuppressWarnings("unchecked")
	private static <T> T[] toArray(Class<T> type, List<? extends T> items)
	{
		return items.toArray((T[])Array.newInstance(type, items.size()));
	}
}
