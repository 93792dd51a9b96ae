/*
 * Starts the server through ServerProcess and calls the UxRemote stub it binds: reads of
 * subsystem, drives, LDEVs and licences, and one-input transactions that add and release thin
 * volumes, drive a snapshot pair, rename resources and set guard and retention. Results are
 * checked with the configuration-version tree, whose nodes must rise after a change and stay put
 * after a refused one. One server is shared by tests whose order the class does not fix, so
 * changing checks compare before and after or pick a free LDEV.
 */
package com.elbelio.lanvivan.rmi.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataUtility;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import lanvivan.common.*;
import lanvivan.serverux.UxRemote;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Ux API of the simulated array, which the RMI server (started in its own process with the shipped seed)
 * binds as UxRemote, called as the provider's RMIObjectCache calls it.
 */
class UxRemoteTest
{
	@TempDir
	static Path dir;
	static ServerProcess server;
	static UxRemote ux;

	@BeforeAll
	static void start() throws Exception
	{
		server = new ServerProcess(dir, "");
		ux = server.lookup("UxRemote");
	}

	@AfterAll
	static void end()
	{
		server.process.destroy();
	}

	/**
	 * Has the server build an object by its type name and casts it unchecked to whatever the
	 * caller assigns, so a mismatch shows up as a ClassCastException at that assignment.
	 */
	@SuppressWarnings("unchecked")
	static <T> T create(String name) throws Exception
	{
		return (T)ux.createObject(name);
	}

	/** A transaction of one input object, as the provider's jobs run it. */
	static Object commit(Object in) throws Exception
	{
		// Starts a transaction, hands over the single input, commits, then polls every 100 ms with
		// no upper bound until a status object appears; callers cast it to the output type of
		// their input.
		ux.setTransactionStartEx(1);
		ux.setMethods(List.of(in));
		ux.setCommit();
		Object status;
		while ( ( status = ux.getStatusInfoEx() ) == null ) Thread.sleep(100);
		return status;
	}

	static Robj_interface_RJiLDEVIndex ldev(int cu, int ldev) throws Exception
	{
		Robj_interface_RJiLDEVIndex index = create("RJILDEVINDEX");
		index.setSLDKC((short)0);
		index.setSCU((short)cu);
		index.setSLDEV((short)ldev);
		return index;
	}

	static List<String> ldevs() throws Exception
	{
		List<String> ldevs = new ArrayList<>();
		// Each entry becomes cu:ldev text, e.g. CU 0 LDEV 16 gives 0:16, so lists from two calls
		// compare with equals.
		for ( Robj_interface_RJiLDEVIndex index : ux.getLDEVIndex() ) ldevs.add(index.getSCU() + ":" + index.getSLDEV());
		return ldevs;
	}

	/** The versions of the whole configuration-version tree. */
	static String versions(Robj_interface_VerLeaf[] nodes)
	{
		StringBuilder text = new StringBuilder("[");
		for ( Robj_interface_VerLeaf node : nodes )
			text.append(node == null ? "-" : node.getNVer() + "/" + node.getNSummaryVer() + versions(node.getObjChildren()));
		return text.append("]").toString();
	}

	/**
	 * Builds one thin-volume entry in the given pool at the given LDEV and returns the first
	 * result entry; its result is 0 when added and 1 for pool 9.
	 */
	static Robj_interface_AOUAddVvol addThinVolume(int pool, Robj_interface_RJiLDEVIndex ldev) throws Exception
	{
		Robj_interface_AOUAddVvolData vol = create("AOUADDVVOLDATA");
		vol.setSPoolId((short)pool);
		vol.setRobjLDEVIndex(ldev);
		vol.setIEmulationType(625);
		vol.setLLBASize(2097152);
		Robj_interface_AOUsetAddVvol_IN in = create("AOUSETADDVVOL_IN");
		in.setObjAddVvol(new Robj_interface_AOUAddVvolData[]{vol});
		return ((Robj_interface_AOUsetAddVvol_OUT)commit(in)).getAllAddVvol()[0];
	}

	/** The first free LDEV ID, as the provider's volume jobs pick it. */
	static Robj_interface_RJiLDEVIndex freeLdev() throws Exception
	{
		Robj_interface_CVSgetLDEVIDInfo cu = ux.getLDEVIDInfo()[0];
		int ldev = 0;
		while ( cu.getObjLDEVID()[ldev].getLDEVID() != 1 ) ldev++;
		return ldev(cu.getSCU(), ldev);
	}

	@Test
	void readSubsystemDrivesAndLdevs() throws Exception
	{
		assertEquals("HM800", ux.getStorageType());
		assertEquals("410001", ((Robj_interface_DISKgetSubsystemInfoEx2)ux.getSubsystemInfoEx()).getStrDKCFullSerialNumber());
		Robj_interface_DKCgetPDEVInfo2 drives = ux.getPDEVInfo2();
		assertEquals(3, drives.getIDataCount());
		assertEquals(1, drives.getISpareCount());
		Robj_interface_DKCgetPDEVInfoEntry6 ssd = (Robj_interface_DKCgetPDEVInfoEntry6)drives.getObjEntry()[2];
		assertEquals(5, ssd.getByDriveType());
		assertEquals(400000, ssd.getLHDDCapaDependOnCE()); // MB
		assertEquals(3, ssd.getObjPGIndex().getIPG());
		// containsAll rather than equals, since other tests on the same server may add LDEVs.
		assertTrue(ldevs().containsAll(List.of("0:0", "0:1", "0:2", "0:16", "0:32")));
	}

	@Test
	void transactionAddsThinVolume() throws Exception
	{
		Robj_interface_VerLeaf[] before = ux.getConfVersion();
		Robj_interface_RJiLDEVIndex free = freeLdev();
		Robj_interface_AOUAddVvol added = addThinVolume(0, free);
		assertEquals(0, added.getResult());
		assertTrue(ldevs().contains(added.getSCU() + ":" + added.getSLDEV()));
		assertEquals(free.getSLDEV(), added.getSLDEV());

		Robj_interface_VerLeaf[] after = ux.getConfVersion();
		assertTrue(after[1].getObjChildren()[0].getNVer() > before[1].getObjChildren()[0].getNVer());
		// LDEVs and the parity groups, whose free space the LDEVs change
		for ( int basic : new int[]{0, 1} )
			assertTrue(after[0].getObjChildren()[basic].getNVer() > before[0].getObjChildren()[basic].getNVer());
		// Pool 0's own leaf and root 2's summary must rise, while the second slot of the pool
		// array stays null.
		Robj_interface_POOLVerPool[] pools = (Robj_interface_POOLVerPool[])after[2].getObjChildren()[0].getObjChildren();
		assertTrue(pools[0].getNVer() > before[2].getObjChildren()[0].getObjChildren()[0].getNVer());
		assertTrue(after[2].getNSummaryVer() > before[2].getNSummaryVer());
		assertEquals(null, pools[1]);
	}

	@Test
	void transactionOnUnknownPoolChangesNothing() throws Exception
	{
		String versions = versions(ux.getConfVersion());
		List<String> ldevs = ldevs();
		// An unknown pool gives result 1 and leaves the LDEV list and the rendered version tree
		// exactly as they were.
		assertEquals(1, addThinVolume(9, freeLdev()).getResult());
		assertEquals(ldevs, ldevs());
		assertEquals(versions, versions(ux.getConfVersion()));
	}

	/**
	 * Sends one pair command for P-VOL and S-VOL in CU 0 with pool 0, checks that the S-VOL comes
	 * back, and returns the result code read from the same output as the Info2 output type.
	 */
	static int pairCommand(int command, int pVol, int sVol) throws Exception
	{
		Robj_interface_MRCFsetQSPairDetail3 detail = create("MRCFSETQSPAIRDETAIL2");
		detail.setRobjPVolIndex(ldev(0, pVol));
		detail.setRobjSVolIndex(ldev(0, sVol));
		detail.setSCmdKind((short)command);
		detail.setSPoolId((short)0);
		Robj_interface_MRCFsetQSPairMain2 main = create("MRCFSETQSPAIRMAIN");
		main.setQSPairDetail2(new Robj_interface_MRCFsetQSPairDetail2[]{detail});
		Robj_interface_MRCFsetQSPairInfo2_IN in = create("MRCFSETQSPAIRINFO_IN");
		in.setQSPairMain2(main);
		Robj_interface_MRCFsetQSPairInfo_OUT out = (Robj_interface_MRCFsetQSPairInfo_OUT)commit(in);
		assertEquals(sVol, out.getQSPairMain().getQSPairDetail()[0].getRobjSVolIndex().getSLDEV());
		return ((Robj_interface_MRCFsetQSPairInfo2_OUT)out).getQSPairMain2().getIResult();
	}

	static int pairStatus(int pVol) throws Exception
	{
		Robj_interface_RJiSigetPairFilter filter = create("RJISIGETPAIRFILTER");
		filter.setLDEVIndex(new int[]{pVol});
		Robj_interface_RJiSIPairParm parm = create("RJISIPAIRPARM");
		parm.setSiFlt(filter);
		Robj_interface_RJiSIgetPairLdev[] ldevs = ux.getSIPairVolInf(parm).getPairLdev();
		assertEquals(1, ldevs.length); // the LDEV asked for, in a pair or not
		// An LDEV with no pair info reads as status 0, otherwise the first pair's status is taken.
		return ldevs[0].getPairInf().length == 0 ? 0 : ldevs[0].getPairInf()[0].getPairStatus();
	}

	static int localCopyVersion(int cu) throws Exception
	{
		return ((Robj_interface_SIVerPairPerCU[])ux.getConfVersion()[4].getObjChildren()[0].getObjChildren())[cu].getNVer();
	}

	@Test
	void snapshotPairCreateSplitDelete() throws Exception
	{
		// Commands 1, 2 and 5 take the pair 2 to 32 from none to 0x220, then 0x230, then none; the
		// refused repeats return 2, 3 and 1 and do not count, so CU 0's version rises by exactly
		// 3.
		int version = localCopyVersion(0);
		assertEquals(0, pairCommand(1, 2, 32));
		assertEquals(0x220, pairStatus(2));
		assertEquals(2, pairCommand(1, 1, 32)); // the secondary volume is in a pair
		assertEquals(0, pairCommand(2, 2, 32));
		assertEquals(0x230, pairStatus(2));
		assertEquals(3, pairCommand(2, 2, 32)); // only a pair in PAIR splits
		assertEquals(0, pairCommand(5, 2, 32));
		assertEquals(0, pairStatus(2));
		assertEquals(1, pairCommand(5, 2, 32));
		assertEquals(version + 3, localCopyVersion(0));
	}

	@Test
	void releaseThinVolumeButNotPoolInUse() throws Exception
	{
		Robj_interface_AOUAddVvol added = addThinVolume(0, freeLdev());
		Robj_interface_EXDPGOperation pg = create("EXDPGOPERATION");
		// Finds the VDEV flagged by isAOUVvol whose first LDEV is the volume just added and copies
		// its FB4 and parity group numbers into the release operation.
		for ( Robj_interface_RJiVDEVInfoDetail vdev : ux.getVDEVInfoDetail(ux.getVDEVIndex(create("SetGettingParam"))) )
			if ( vdev.isAOUVvol() && vdev.getObjVDEVLDEVInfo()[0].getSLDEV() == added.getSLDEV() ) {
				pg.setIFB4(vdev.getIFB4());
				pg.setIPG(vdev.getIPG());
			}
		Robj_interface_EXDsetAOUReleaseVvol_IN release = create("EXDSETAOURELEASEVVOL_IN");
		release.setRobjPG(pg);
		commit(release);
		assertTrue(! ldevs().contains(added.getSCU() + ":" + added.getSLDEV()));

		// Pool 0, kind 2, followed by a null slot, is asked to be deleted; the rendered version
		// tree must stay unchanged.
		Robj_interface_PoolData pool = create("POOLDATA");
		pool.setSPoolId((short)0);
		pool.setByPoolKind((byte)2);
		Robj_interface_POOLsetDeletePool_IN delete = create("POOLSETDELETEPOOL_IN");
		delete.setObjPoolData(new Robj_interface_PoolData[]{pool, null});
		String versions = versions(ux.getConfVersion());
		commit(delete);
		assertEquals(versions, versions(ux.getConfVersion()));
	}

	@Test
	void namesAndProtection() throws Exception
	{
		Robj_interface_VerLeaf[] before = ux.getConfVersion();
		Robj_interface_RJiResourceName name = create("RESOURCENAME");
		name.setType(1);
		name.setNumber(1);
		name.setName("renamed");
		Robj_interface_RJiSetResourceName_IN names = create("SETRESOURCENAME_IN");
		names.setResourceName(new Robj_interface_RJiResourceName[]{name});
		commit(names);
		assertEquals("renamed", ux.getResourceName(1, new int[]{1})[0].getName());

		Robj_interface_ChangeHostgroup group = create("CHANGEHOSTGROUP");
		group.setSPort((short)2);
		group.setSHostgroupID((short)0);
		group.setStrHostgroupNickName("host-a");
		commit(group);

		// 256 slots per CU: LDEV 1 gets guard 1 and term 7, LDEV 200 guard 1 only; the first
		// arrays passed to the setters are all zero.
		byte[] guard = new byte[256];
		int[] term = new int[256];
		guard[1] = 1;
		guard[200] = 1;
		term[1] = 7;
		Robj_interface_ODGDsetGuardRetention cu = create("ODGDSETGUARDRETENTION");
		cu.setCUIndex((short)0, (short)0);
		cu.setGuard(new byte[256], guard);
		cu.setRetentionTerm(new int[256], term);
		Robj_interface_ODGDsetGuardRetention_IN protect = create("ODGDSETGUARDRETENTION_IN");
		protect.setParameter(1, new Robj_interface_ODGDsetGuardRetention[]{cu});
		Robj_interface_ODGDsetGuardRetention result = ((Robj_interface_ODGDsetGuardRetention_OUT)commit(protect)).resultGuardRetention()[0];
		assertEquals(0, result.getIErrorCode(1));
		assertEquals(1, result.getIErrorCode(200)); // no such LDEV
		Robj_interface_ODGDgetGuardRetention read = ux.getGuardRetention((short)0, (short)0);
		// Reads back guard and term of LDEVs 1 and 2: LDEV 1 shows the values set, while LDEV 2's
		// guard 1 and term 30 were not part of this request.
		assertArrayEquals(new int[]{1, 1, 7, 30},
			new int[]{read.getByGuard()[1], read.getByGuard()[2], read.getIRetentionTerm()[1], read.getIRetentionTerm()[2]});

		Robj_interface_VerLeaf[] after = ux.getConfVersion();
		// Each of three leaves rises by exactly one: one under root 3, one under root 0, and CU
		// 0's under root 5.
		assertEquals(before[3].getObjChildren()[0].getNVer() + 1, after[3].getObjChildren()[0].getNVer());
		assertEquals(before[0].getObjChildren()[3].getObjChildren()[2].getNVer() + 1, after[0].getObjChildren()[3].getObjChildren()[2].getNVer());
		Robj_interface_ODGDVerLDEVPerCU[] retention = (Robj_interface_ODGDVerLDEVPerCU[])after[5].getObjChildren()[0].getObjChildren();
		assertEquals(before[5].getObjChildren()[0].getObjChildren()[0].getNVer() + 1, retention[0].getNVer());
	}

	@Test
	void licenceAsSeeded() throws Exception
	{
		Robj_interface_PPKPPInfoDataClassUx expired = ux.getKeyLicenseUx().getPpinfoclass()[0];
		assertEquals("8544", expired.getStrPPID());
		assertEquals(1, expired.getNKeyKind());
		assertEquals(0, expired.getNRemainingTerm());

		SanData seed;
		// The shipped seed is read from the class path, its first licence given a remaining term
		// of 30, and the copy written to its own directory for a second server on its own free
		// port.
		try ( InputStream is = UxRemoteTest.class.getClassLoader().getResourceAsStream("stubs/array/seed.json") ) {
			seed = SanDataUtility.readDataFromJSON(is, "seed");
		}
		seed.getList("Licenses").getObj(0).putInt("RemainingTerm", 30);
		Path valid = dir.resolve("valid");
		valid.toFile().mkdir();
		SanDataUtility.writeValueToJSON(valid.resolve("seed.json").toFile(), seed);
		ServerProcess other = new ServerProcess(valid, "com.elbelio.lanvivan.array.seed=" + valid.resolve("seed.json") + "\n");
		try {
			Robj_interface_PPKPPInfoDataClassUx term = ((UxRemote)other.lookup("UxRemote")).getKeyLicenseUx().getPpinfoclass()[0];
			assertEquals(1, term.getNKeyKind());
			assertEquals(30, term.getNRemainingTerm());
		} finally {
			other.process.destroy();
		}
	}
}
