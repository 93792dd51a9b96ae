package stubs.array;

import static stubs.array.SimulatedArray.INVALID;
import static stubs.array.SimulatedArray.IN_USE;
import static stubs.array.SimulatedArray.INVALID_ACCOUNT;
import static stubs.array.SimulatedArray.NOT_FOUND;
import static stubs.array.SimulatedArray.copy;
import static stubs.array.SimulatedArray.errorInfo;
import static stubs.array.SimulatedArray.find;
import static stubs.array.SimulatedArray.sameId;

import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanDataInternalUtility;
import com.elbelio.lanvivan.data.SanList;
import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.lanvivan.rmi.SanResponse;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Stand-in for the array's native key-value functions (see SimulatedArray): each reads the request,
 * answers from the model and changes it on the write functions, raising the versions of what changed
 * (LDEVs BASIC/0, parity groups and drives BASIC/1, which a change of a parity group's LDEVs, its free
 * space, raises as well, a port's targets BASIC/3/port). Returns the ErrorCode (0 = done).
 */
class KeyValueFunctions
{
	static final int PAIR = 0x220, PSUS = 0x230, COPY = 0x210, SMPL = 0x201;
	/** Drive kind of a drive in no parity group. */
	static final int FREE_DRIVE = 5;

	private final SimulatedArray array;

	KeyValueFunctions(SimulatedArray array)
	{
		this.array = array;
	}

	int invoke(String function, SanRequest request, SanResponse response) throws SanDataException
	{
		switch ( function ) {
		case "NativeSANauthenticateStorageUser": return authenticateStorageUser(request, response);
		case "ACCreadAllRoles":
			SanList roles = response.newList("Roles");
			for ( SanObject role : array.list("Roles") ) copy(roles.addObj(), role, "Name", "Builtin", "AuthBitmap");
			return 0;
		case "SANreadStorageInfo":
			copy(response, array.getModel().getObj("StorageInfo"), "ProductId", "ProductName", "IsUnified");
			return 0;
		case "VVOLreadUsedCapacityOfPools": return readUsedCapacityOfPools(request, response);
		case "MNTreadDriveBoxInfo":
			copy(response, array.getModel(), "DriveBoxes");
			return 0;
		case "MNTcreateLdevs": return createLdevs(request, response);
		case "MNTdeleteLdevs": return deleteLdevs(request, response);
		case "MNTcreateParityGroups": return createParityGroups(request, response);
		case "MNTdeleteParityGroups": return deleteParityGroups(request, response);
		case "MRCFreadSnapshotRootLdevInfo": return readSnapshotRootLdevInfo(request, response);
		case "MRCFreadTiPairOfSecondaryVolumes": return readTiPairOfSecondaryVolumes(request, response);
		case "LUNMreadAllPortiScsiInfo":
			return readPorts(response, "LocationName", "iScsiTargets", "RemoteiScsiNames", "LoginiScsiNamesHistory");
		case "iSCSIreadAlliScsiInitiators": return readPorts(response, "iScsiInitiator");
		case "iSCSIreadPortNetworkConditions": return readPortNetworkConditions(request, response);
		case "LUNMupdateiScsiTarget": return updateiScsiTargets(request, false);
		case "LUNMdeleteiScsiTarget": return updateiScsiTargets(request, true);
		case "LUNMcreateLuPaths": return updateLuPaths(request, true);
		case "LUNMdeleteLuPaths": return updateLuPaths(request, false);
		case "MNTreadDkcStatus_Internal": return readStatus(response, "DkcStatus");
		case "MNTreadDbStatus_Internal": return readStatus(response, "DbStatus");
		default: throw new SanDataException("the array has no function " + function);
		}
	}

	/** Checks the password; the account's rights are the OR of its roles' AuthBitmaps. */
	private int authenticateStorageUser(SanRequest request, SanResponse response) throws SanDataException
	{
		SanObject user = find(array.list("Users"), "Name", request.getString("UserName"));
		if ( user == null || ! user.getString("Password").equals(request.getString("Password")) )
			return errorInfo(response, INVALID_ACCOUNT);
		BitSet roles = user.getBitSet("RoleBitmap");
		BitSet authority = new BitSet();
		for ( SanObject role : array.list("Roles") )
			if ( roles.get(role.getInt("Id")) ) authority.or(role.getBitSet("AuthBitmap"));
		SanObject accountInfo = response.newObj("AccountInfo");
		accountInfo.putBitSet("AuthBitmap", authority);
		accountInfo.putBitSet("ResourceGroupBitmap", user.getBitSet("ResourceGroupBitmap"));
		accountInfo.putBoolean("AllResourceGroup", user.getBoolean("AllResourceGroup"));
		return 0;
	}

	private int readUsedCapacityOfPools(SanRequest request, SanResponse response) throws SanDataException
	{
		SanList result = response.newList("Pools");
		for ( SanObject asked : request.getList("Pools") ) {
			SanObject entry = result.addObj();
			entry.putMember("Id", asked.getMember("Id"));
			SanObject pool = find(array.list("Pools"), "Id", asked.getMember("Id"));
			if ( pool == null ) {
				errorInfo(entry, NOT_FOUND);
				continue;
			}
			copy(entry, pool, "DedupSavingCapacity", "DkcCompSavingCapacity", "DkcPreSavingCapacity",
				"FmcExPostSavingCapacity", "FmcExPreSavingCapacity", "VvolUsedTotalCapacity",
				"VvolUsedTotalCapacityAfterDkcSaving");
			errorInfo(entry, 0);
		}
		return 0;
	}

	/**
	 * Creates every LDEV of the request (Id, ParityGroupId, Emulation, LbaSize) in the free space of its
	 * parity group, or none when one cannot be.
	 */
	private int createLdevs(SanRequest request, SanResponse response) throws SanDataException
	{
		SanList ldevs = array.list("Ldevs");
		List<SanObject> added = new ArrayList<SanObject>();
		int code = 0;
		for ( SanObject asked : request.getList("Ldevs") ) {
			SanObject pg = find(array.list("ParityGroups"), "Id", asked.getMember("ParityGroupId"));
			int[] id = asked.getIntArray("Id");
			long free = pg == null ? 0 : pg.getLong("LbaSize");
			for ( SanObject ldev : ldevs ) if ( sameId(ldev.getMember("ParityGroupId"), asked.getMember("ParityGroupId")) ) free -= ldev.getLong("LbaSize");
			boolean cu = false;
			for ( int known : array.getModel().getIntArray("Cus") ) cu |= id[0] == 0 && known == id[1];
			code = find(ldevs, "Id", id) != null ? IN_USE : pg == null ? NOT_FOUND : ! cu || asked.getLong("LbaSize") <= 0
				|| asked.getLong("LbaSize") > free || find(array.list("Emulations"), "Id", asked.getMember("Emulation")) == null ? INVALID : 0;
			if ( code != 0 ) break;
			SanObject ldev = ldevs.addObj();
			copy(ldev, asked, "Id", "ParityGroupId", "Emulation", "LbaSize");
			added.add(ldev);
		}
		if ( code != 0 ) for ( SanObject ldev : added ) ldevs.remove(ldev);
		else if ( ! added.isEmpty() ) array.ldevsChanged();
		response.putIntArray("MessageId", SimulatedArray.messageId(code));
		return code;
	}

	/** Deletes every LDEV of the request, or none when one is unknown or not in the parity group named. */
	private int deleteLdevs(SanRequest request, SanResponse response) throws SanDataException
	{
		SanList ldevs = array.list("Ldevs");
		List<SanObject> found = new ArrayList<SanObject>();
		int code = 0;
		for ( SanObject asked : request.getList("Ldevs") ) {
			SanObject ldev = find(ldevs, "Id", asked.getMember("Id"));
			Object pg = asked.getMember("ParityGroupId");
			if ( ldev == null || ( pg != null && ! sameId(pg, ldev.getMember("ParityGroupId")) ) ) code = NOT_FOUND;
			found.add(ldev);
		}
		if ( code == 0 && ! found.isEmpty() ) {
			for ( SanObject ldev : found ) ldevs.remove(ldev);
			array.ldevsChanged();
		}
		response.putIntArray("MessageId", SimulatedArray.messageId(code));
		return code;
	}

	/** Deletes each parity group that holds no LDEV, freeing its drives; the result of each is its entry's ErrorInfo. */
	private int deleteParityGroups(SanRequest request, SanResponse response) throws SanDataException
	{
		SanList result = response.newList("ParityGroups");
		for ( SanObject asked : request.getList("ParityGroups") ) {
			SanObject pg = find(array.list("ParityGroups"), "Id", asked.getMember("Id"));
			int code = pg == null ? NOT_FOUND
				: find(array.list("Ldevs"), "ParityGroupId", asked.getMember("Id")) != null ? IN_USE : 0;
			if ( code == 0 ) {
				array.list("ParityGroups").remove(pg);
				for ( SanObject box : array.list("DriveBoxes") )
					for ( SanObject drive : box.getList("Drives") )
						if ( sameId(drive.getMember("ParityGroupId"), asked.getMember("Id")) ) {
							drive.putMember("ParityGroupId", null);
							drive.putInt("Kind", FREE_DRIVE);
						}
				array.bump("BASIC/1");
			}
			errorInfo(result.addObj(), code);
		}
		return 0;
	}

	/**
	 * Creates each parity group of the request (Id, RaidLevel, Drives by Id) from free drives, its size the
	 * drives' capacity (MB, as the array reports it); the result of each is its entry's ErrorInfo.
	 */
	private int createParityGroups(SanRequest request, SanResponse response) throws SanDataException
	{
		SanList result = response.newList("ParityGroups");
		for ( SanObject asked : request.getList("ParityGroups") ) {
			List<SanObject> drives = new ArrayList<SanObject>();
			for ( SanObject wanted : asked.getList("Drives") )
				for ( SanObject box : array.list("DriveBoxes") ) {
					SanObject drive = find(box.getList("Drives"), "Id", wanted.getMember("Id"));
					if ( drive != null && drive.getInt("Kind") == FREE_DRIVE ) drives.add(drive);
				}
			int code = find(array.list("ParityGroups"), "Id", asked.getMember("Id")) != null ? IN_USE
				: drives.isEmpty() || drives.size() != asked.getList("Drives").size() ? NOT_FOUND : 0;
			if ( code == 0 ) {
				SanObject pg = array.list("ParityGroups").addObj();
				copy(pg, asked, "Id", "RaidLevel");
				long blocks = 0;
				for ( SanObject drive : drives ) {
					blocks += drive.getLong("Capacity") * SimulatedArray.MB / 512;
					drive.putMember("ParityGroupId", asked.getMember("Id"));
					drive.putInt("Kind", 1);
				}
				pg.putLong("LbaSize", blocks);
				pg.putInt("Encryption", 0);
				array.bump("BASIC/1");
			}
			errorInfo(result.addObj(), code);
		}
		return 0;
	}

	private int readSnapshotRootLdevInfo(SanRequest request, SanResponse response) throws SanDataException
	{
		SanList result = response.newList("RootLdevs");
		for ( SanObject asked : request.getList("RootLdevs") ) {
			Object id = asked.getMember("Id");
			SanObject entry = result.addObj();
			entry.putMember("Id", id);
			if ( errorInfo(entry, find(array.list("Ldevs"), "Id", id) == null ? NOT_FOUND : 0) != 0 ) continue;
			int pairs = 0, errors = 0;
			SanObject last = null;
			for ( SanObject pair : array.list("SnapshotPairs") ) {
				if ( ! sameId(pair.getMember("RootLdev"), id) ) continue;
				pairs++;
				int status = pair.getInt("Status");
				if ( status != PAIR && status != PSUS && status != COPY && status != SMPL ) errors++;
				last = pair;
			}
			if ( last == null ) continue;
			SanObject info = entry.newObj("RootLdevInfo");
			info.putInt("PairNum", pairs);
			info.putInt("SuspendErrorPairNum", errors);
			info.putBoolean("Cascade", last.getBoolean("Cascade"));
			SanObject pool = info.newObj("Pool");
			pool.putInt("Id", last.getInt("PoolId"));
			SanObject modelPool = find(array.list("Pools"), "Id", last.getMember("PoolId"));
			pool.putLong("UsedCapacity", modelPool == null ? 0 : modelPool.getLong("UsedCapacity"));
		}
		return 0;
	}

	private int readTiPairOfSecondaryVolumes(SanRequest request, SanResponse response) throws SanDataException
	{
		SanList result = response.newList("SecondaryVolumes");
		for ( SanObject asked : request.getList("SecondaryVolumes") ) {
			Object id = asked.getObj("Ldev").getMember("Id");
			SanObject entry = result.addObj();
			entry.putMember("Id", id);
			entry.newObj("Ldev").putMember("Id", id);
			if ( errorInfo(entry, find(array.list("Ldevs"), "Id", id) == null ? NOT_FOUND : 0) != 0 ) continue;
			SanObject pair = find(array.list("SnapshotPairs"), "SecondaryVolume", id);
			if ( pair == null ) continue;
			SanObject tiPair = entry.newObj("TiPair");
			tiPair.newObj("PrimaryVolume").newObj("Ldev").putMember("Id", pair.getMember("PrimaryVolume"));
			SanObject secondary = tiPair.newObj("SecondaryVolume");
			secondary.newObj("Ldev").putMember("Id", id);
			secondary.putInt("WriteHistory", pair.getInt("WriteHistory"));
			tiPair.newObj("RootLdev").putMember("Id", pair.getMember("RootLdev"));
			copy(tiPair, pair, "MirrorUnit", "SnapshotDate", "Status", "SynchronousRate", "Cascade", "Clone", "CopyPace");
			for ( String group : new String[]{"Ctg", "SnapshotGroup"} )
				if ( pair.getMember(group) != null ) tiPair.newObj(group).putMember("Id", pair.getMember(group));
		}
		return 0;
	}

	private int readPorts(SanResponse response, String... members) throws SanDataException
	{
		SanList result = response.newList("iScsiPorts");
		for ( SanObject port : array.list("iScsiPorts") ) {
			SanObject entry = result.addObj();
			copy(entry, port, "Id");
			copy(entry, port, members);
		}
		return 0;
	}

	private int readPortNetworkConditions(SanRequest request, SanResponse response) throws SanDataException
	{
		SanList result = response.newList("iScsiPorts");
		for ( SanObject asked : request.getList("iScsiPorts") ) {
			SanObject port = find(array.list("iScsiPorts"), "Id", asked.getMember("Id"));
			if ( port == null ) return NOT_FOUND;
			copy(result.addObj(), port, "Id", "MacAddress", "EthernetMtuSize", "Ipv6");
		}
		return 0;
	}

	/** Sets Name and Alias of, or deletes, every target of the request; none when one is unknown. */
	private int updateiScsiTargets(SanRequest request, boolean delete) throws SanDataException
	{
		List<SanObject[]> found = new ArrayList<SanObject[]>();
		for ( SanObject askedPort : request.getList("iScsiPorts") ) {
			SanObject port = find(array.list("iScsiPorts"), "Id", askedPort.getMember("Id"));
			if ( port == null ) return NOT_FOUND;
			for ( SanObject asked : askedPort.getList("iScsiTargets") ) {
				SanObject target = find(port.getList("iScsiTargets"), "Id", asked.getMember("Id"));
				if ( target == null ) return NOT_FOUND;
				found.add(new SanObject[]{port, target, asked});
			}
		}
		for ( SanObject[] f : found ) {
			if ( delete ) f[0].getList("iScsiTargets").remove(f[1]);
			else copy(f[1], f[2], "Name", "Alias");
			array.bump("BASIC/3/" + f[0].getInt("Id"));
		}
		return 0;
	}

	/**
	 * Adds, or removes, the LU paths (Luns: Lun, Ldev) and initiators (Initiators: Name, a WWN or an iSCSI
	 * name) of each group of the request (Ports: Id, Groups: Id), a host group of a Fibre Channel port or a
	 * target of an iSCSI port; adding makes a group that does not exist (Name, by default "<port>-G<ID>";
	 * HostMode; iScsiName of a target). None when a port, a group to remove from or an LDEV is unknown, or a
	 * LUN is taken.
	 */
	private int updateLuPaths(SanRequest request, boolean add) throws SanDataException
	{
		for ( int pass = 0; pass < 2; pass++ )
			for ( SanObject askedPort : request.getList("Ports") ) {
				SanObject port = find(array.list("FcPorts"), "Id", askedPort.getMember("Id"));
				boolean fc = port != null;
				if ( ! fc ) port = find(array.list("iScsiPorts"), "Id", askedPort.getMember("Id"));
				if ( port == null ) return NOT_FOUND;
				SanList groups = port.getList(fc ? "HostGroups" : "iScsiTargets");
				for ( SanObject asked : askedPort.getList("Groups") ) {
					SanObject group = find(groups, "Id", asked.getMember("Id"));
					if ( group == null && ! add ) return NOT_FOUND;
					SanList luns = group == null ? null : group.getList("Luns");
					for ( SanObject lun : asked.getList("Luns") ) {
						if ( add && find(array.list("Ldevs"), "Id", lun.getMember("Ldev")) == null ) return NOT_FOUND;
						if ( add && luns != null && find(luns, "Lun", lun.getMember("Lun")) != null ) return IN_USE;
					}
					if ( pass == 0 ) continue;
					if ( group == null ) {
						group = groups.addObj();
						group.putMember("Id", asked.getMember("Id"));
						// unnamed, the array names it after its port and ID
						String name = asked.getMember("Name") != null ? asked.getString("Name")
							: String.format("%s-G%02d", port.getString(fc ? "Name" : "LocationName"), asked.getInt("Id"));
						group.putString(fc ? "Name" : "Alias", name);
						copy(group, asked, fc ? new String[]{"HostMode"} : new String[0]);
						if ( ! fc ) {
							group.putMember("Name", asked.getMember("iScsiName"));
							group.putMember("HostModeId", asked.getMember("HostMode"));
							group.putIntArray("HostModeOption", new int[0]);
						}
					}
					if ( group.getList("Luns") == null ) group.newList("Luns");
					for ( SanObject lun : asked.getList("Luns") ) {
						if ( add ) copy(group.getList("Luns").addObj(), lun, "Lun", "Ldev");
						else group.getList("Luns").remove(find(group.getList("Luns"), "Lun", lun.getMember("Lun")));
					}
					for ( SanObject initiator : asked.getList("Initiators") ) {
						if ( fc ) {
							if ( group.getList("Wwns") == null ) group.newList("Wwns");
							// WWNs are hex numbers: the array takes them in either case
							SanObject wwn = null;
							for ( SanObject w : group.getList("Wwns") )
								if ( w.getString("Wwn").equalsIgnoreCase(initiator.getString("Name")) ) wwn = w;
							if ( add && wwn == null ) {
								wwn = group.getList("Wwns").addObj();
								wwn.putMember("Wwn", initiator.getMember("Name"));
								wwn.putString("NickName", "");
							}
							if ( ! add && wwn != null ) group.getList("Wwns").remove(wwn);
							continue;
						}
						SanObject name = find(port.getList("RemoteiScsiNames"), "Name", initiator.getMember("Name"));
						if ( name == null && add ) {
							name = port.getList("RemoteiScsiNames").addObj();
							name.putMember("Name", initiator.getMember("Name"));
							name.putString("NickName", "");
							name.newList("iScsiTargets");
						}
						SanObject target = name == null ? null : find(name.getList("iScsiTargets"), "Id", asked.getMember("Id"));
						if ( add && target == null ) name.getList("iScsiTargets").addObj().putMember("Id", asked.getMember("Id"));
						if ( ! add && target != null ) name.getList("iScsiTargets").remove(target);
					}
					array.bump("BASIC/3/" + port.getInt("Id"));
				}
			}
		return 0;
	}

	/** Overlays the array's current status on the preset response. */
	private int readStatus(SanResponse response, String name) throws SanDataException
	{
		SanObject status = response.getObj(name) != null ? response.getObj(name) : response.newObj(name);
		SanObject current = array.getModel().getObj(name);
		if ( current != null ) SanDataInternalUtility.copyMembers(status, current);
		return 0;
	}
}
