/*
 * Builds the string keys under which a device's cached objects are filed, and wraps HitachiCache
 * for bulk inserts and removals. Callers gather objects per key with addToMap and then hand the
 * map to addDataToCache or removeDataFromCache. Those methods process every keyed list first and
 * the flat item list second, and they log failures instead of throwing. Keys join fixed prefixes
 * and String.format fragments with no separator between fragments, so several methods yield
 * identical keys, and a lookup must use the same builder as the store.
 */
package com.elbelio.smi.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

public class CacheLib {
    // This contains all of the cache-specific options.  At present, this holds
    // function for creating cache keys according to data sets and other
    // options

	static final String HITACHI_CACHE = "HitachiCache";
	public static final String COMPOSITE = "composite";
	public static final String AOU = "AOU";
	public static final String QS = "QS";
	/**
	 * Device-number prefix; DevNumFB4, DevNumPG, DevNumVDEV and DevNumCLPR extend it, so
	 * getDevNumFB4String(1) gives "DN:FB4:1".
	 */
	public static final String DevNum = "DN:";

	/**
	 * These fragments end in a number with no trailing separator, so joined fragments run
	 * together, as in "FB4:1PG:2VDEV:3".
	 */
	private static final String FB4 = "FB4:%d";
	private static final String PG = "PG:%d";
	private static final String VDEV = "VDEV:%d";

	private static final String CHAINFO = "CHAInfo:";
	private static final String CHALOCATION = "CHALocation:";

	private static final String CLPR = "CLPR:";
	private static final String CLPRNUM = "CLPR:%d";
	/**
	 * Resolves to "PRM:CLPR:", and CLPRNUM adds its own "CLPR:", so getCLPRNUMKey(3) gives
	 * "PRM:CLPR:CLPR:3".
	 */
	private static final String CLPRKEY = "PRM:" + CLPR;
	private static final String CLPR_ECC_KEY = "ECCGROUP:%s";
	private static final String CLPR_LDEV_KEY = "LDEV:%s";

	private static final String PDEV = "PDEV:";
	private static final String PDEV_FB4_PG = PDEV + "%d-%d";
	private static final String PDEV_LOC = PDEV + "DriveLocation:%s";
	/**
	 * Resolves to "PDEV:DriveLocation:%s:CDEV:%d:RDEV:%d"; getPDEVLocCdevRdevKey("L1", 2, 3) gives
	 * "PDEV:DriveLocation:L1:CDEV:2:RDEV:3".
	 */
	private static final String PDEV_LOC_CDEV_RDEV = PDEV_LOC + ":CDEV:%d:RDEV:%d";

	private static final String ARRAYGROUP = "AG:%d";
	static final String DevNumFB4 = DevNum + FB4;
	static final String DevNumPG = DevNum + PG;
	static final String DevNumVDEV = DevNum + VDEV;
	static final String DevNumCLPR = DevNum + "AOUCLPR:%d";
	/**
	 * The LDEV index fragments reuse the FB4, PG and VDEV patterns, so getLDEVIndexPGString(2) and
	 * getPGString(2) both give "PG:2".
	 */
	private static final String LDEVIndexCU = "CU:%d";
	private static final String LDEVIndexDKC = "DKC:%d";
	private static final String LDEVIndexFB4 = FB4;
	static final String LDEVIndexLDEV = "LDEV:%d";
	static final String LDEVIndexPG = PG;
	static final String LDEVIndexVDEV = VDEV;
	/**
	 * getDBValidatorString(1, 2, 3) gives "DBValidator:DKC_1:CU_2:LDEV_3".
	 */
	private static final String DBVALIDATOR = "DBValidator:DKC_%d:CU_%d:LDEV_%d";

	private static final String RSG = "RSG:";

	/**
	 * Used as the second segment of the PairData keys built further down, as in
	 * "PairData:byPVol:<dn>".
	 */
	public static final String BYPVOL = "byPVol";
	public static final String BYSVOL = "bySVol";
	public static final String BYPOOLID = "byPoolID";
	public static final String BYSVOLATRB = "bySVolAtrb";

	public static final String RealVirtualLDEV = "RealVirtualLDEV";
	public static final String VirtualLDEV = "VirtualLDEV";

	/**
	 * A null list skips the whole call, keyed map included. Keyed lists are added before the flat
	 * list, and any Throwable from either step is logged at SEVERE and swallowed, so the caller
	 * cannot tell whether the cache was updated.
	 */
	public final static <T extends Serializable> void addDataToCache(Map<String, List<T>> map, List<T> list, Class<T[]> clz, String serialNum ) {
		try
            {
                if ( null != list)
                {
                   addMapToCache(map, clz, serialNum);
                   addItemsToCache(list, clz, serialNum);

                }
            }
        catch (Throwable t)
            {
                Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
                logger.log(Level.SEVERE,"Error performing cache work for  " + serialNum, t);
            }
	}

        /**
         * Any failure, including runtime errors, is rewrapped as a WBEMException with
         * CIM_ERR_FAILED and the original as its cause, so callers need to handle only that one
         * type.
         */
        public final static <T extends Serializable> void addItemsToCache(List<T> pathList, Class<T[]> clz, String serialNum) throws WBEMException {
          try{
            HitachiCache.getHitachiCache(serialNum).addCacheObject(clz, pathList);
          }
          catch(Throwable t) {
                throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception adding elements to cache for : " +
                    serialNum, null, t);
          }
        }

	@SuppressWarnings("unchecked")
	private final static <COMMONTYPE extends Serializable> void addMapToCache(Map<String, List<COMMONTYPE>> map, Class<COMMONTYPE[]> clz, String serialNum) {
		// Each key is handled on its own: a WBEMException for one key is logged, and the loop
		// moves on to the remaining keys.
		Set<String> keys = map.keySet();
		for(String strKey : keys) {
			List<COMMONTYPE> al = map.get(strKey);

			// Null and empty lists are both skipped with a WARNING; reading element 0 in the error
			// message below relies on this size check.
			if(al != null && al.size() > 0)
                        {
				try{
					HitachiCache.getHitachiCache(serialNum).addCacheObject(strKey, al, clz);
				} catch (WBEMException e) {
					Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
					logger.log(Level.SEVERE,"Error adding " + al.get(0).getClass().toString() +
							" to cache for device " + serialNum, e);
				}
			} else {
				Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
				logger.log(Level.WARNING , strKey + " arraylist was NULL.");
			}
		}
	}

	public final static <E extends Serializable> void addToMap(Map<String, List<E>> map,
																														 String key, E obj) {
		// The first lookup takes no lock; only when the key is missing is the map locked and the
		// key checked again. This way, two threads adding the first object for one key end up
		// sharing a single list instead of each storing its own.
		List<E> theList = map.get(key);
		if (theList == null)
		{
			synchronized(map)
			{ // synchronize over the map to protext the add operation
				theList = map.get(key);
				if (theList == null)
				{
					// this object mutates and cannot be thread safe
					theList = new ArrayList<E>();
					map.put(key, theList);
				}
			} // end synchronized(map)
		}
		// Appends lock only this key's list, so adds to different keys do not wait on each other.
		synchronized(theList)
		{ // synchronize over just the list
			theList.add(obj);
		}
	}

        public static String getAuthUserInfoFCSP(int portID) {
            // getAuthUserInfoFCSP(7) gives "AuthUserInfoFCSP:7"; String.valueOf just returns the
            // concatenated string.
            return String.valueOf("AuthUserInfoFCSP:" + portID);
        }

	public static String getCacheInfoDataString(int clprNum){
		return String.format("CacheInfoData:%d",clprNum);
	}

	public final static Long getCacheMemoryUsage() {
		// Both statistics helpers only delegate to HitachiCache's static methods.
		return HitachiCache.getMemoryUsage();
	}

	public final static String getCacheStatistics() {
		return HitachiCache.getCacheStatistics();
	}

	public static String getCAGAllString(final String cagStr, final int fb4, final int pg, final int vdev, final int arrayGroup) {
		// With cagStr "X" and 1, 2, 3, 4 this gives "XFB4:1PG:2VDEV:3AG:4"; cagStr is used as
		// given, with no separator added after it.
		return String.format("%s" + FB4 + PG + VDEV + ARRAYGROUP, cagStr, fb4, pg, vdev, arrayGroup);
	}

	public static String getCAGFB4PgVdevString(final String cagStr, final int fb4, final int pg, final int vdev) {
		return String.format("%s" + FB4 + PG + VDEV, cagStr, fb4, pg, vdev);
	}

	public static String getCAGFB4String(final String cagStr, final int fb4) {
		return String.format("%s" + FB4, cagStr, fb4);
	}

	public static String getCAGString(final String cagStr, final int fb4, final int arrayGroup)
	{
		return String.format("%s" + FB4 + ARRAYGROUP, cagStr, fb4, arrayGroup);
	}

	public static String getCHAInfoChaNumClusterNum(short chaNum, short clusterNum) {
		return String.format(CHAINFO + "chaNum:%d:clusterNum:%d", chaNum, clusterNum);
	}

	public static String getCHAInfoCtrID(int ctrID) {
		return String.format(CHAINFO + "ctrID:%d", ctrID);
	}

	public static String getCHALocationChaNumClusterNum(short chaNum, short clusterNum) {
		return String.format(CHALOCATION + "chaNum:%d:clusterNum:%d", chaNum, clusterNum);
	}

	public static String getCHALocationCtrID(int ctrID) {
		return String.format(CHALOCATION + "ctrID:%d", ctrID);
	}

	public static String getCLPRECCKey(String eccGroup) {
		return String.format(CLPRKEY + CLPR_ECC_KEY, eccGroup);
	}

	public static String getCLPRLDEVKey(String ldev) {
		return String.format(CLPRKEY + CLPR_LDEV_KEY, ldev);
	}

	public static String getCLPRNUMKey(short clpr) {
		return String.format(CLPRKEY + CLPRNUM, clpr);
	}

	public static String getCLPRPgString(final String pgStr, final short clpr)
	{
		// pgStr is followed directly by "CLPR#", so ("PG:2", 1) gives "PG:2CLPR#1".
		return String.format("%sCLPR#%d", pgStr, clpr);
	}

	public static String getCUString(short cu)
	{
		return String.format(LDEVIndexCU, cu);
	}

	public static String getCVAEInfoString(String pID)
	{
		return String.format("CVAEID:%s", pID);
	}

	public static String getDBValidatorString(short dkc, short cu, short ldev){
		return String.format(DBVALIDATOR,dkc, cu, ldev);
	}

	public static String getDCRInfoIndexString(short index) {
		return String.format("DCRIndex:%d", index);
	}

	public static String getDCRInfoString(short cu, short ldev) {
		return String.format("CU:%d:LDEV:%d", cu, ldev);
	}

	public static String getDevNumAOUCLPR(short sclpr){
		return String.format(DevNumCLPR,sclpr);
	}

    public static String getDevNumAOUQSString(){
        // Gives "DN:AOUQS", a key distinct from both getDevNumAOUString results, "DN:AOU" and
        // "DN:QS".
        StringBuilder ret = new StringBuilder("DN:");
        ret.append(AOU);
        ret.append(QS);
        return ret.toString();
    }

    /**
     * Pool 5 gives "DN:AOUQS:PoolID:5".
     */
    public static String getDevNumAOUQSThinPoolIDString(short thinPoolID){
        StringBuilder builder = new StringBuilder(getDevNumAOUQSString());
        builder.append(":PoolID:");
        builder.append(thinPoolID);
        return builder.toString();
    }

    public static String getDevNumAOUString(boolean thinVols){
		// thinVols picks the suffix: true gives "DN:AOU", and false gives "DN:QS", the same string
		// getDevNumQSString returns.
		return DevNum + (thinVols ? AOU : QS);
	}

	public static String getDevNumFB4String(int fb4)
	{
		return String.format(DevNumFB4, fb4);
	}

        /**
	 * @param pg
	 * @return the appropriate key
	 */
	public static String getDevNumPGString(int pg)
	{
		return String.format(DevNumPG, pg);
	}

        public static String getDevNumQSString(){
		return DevNum + QS;
	}

        public static String getDevNumThinPoolIDCompositeString(short thinPoolID, boolean thinVols){
            String ret = getDevNumThinPoolIDString(thinPoolID, thinVols);
    		// The suffix is appended with no separator, so pool 5 with thinVols true gives
    		// "DN:AOU:PoolID:5composite".
    		ret += COMPOSITE;
			return ret;
	}

    public static String getDevNumThinPoolIDString(short thinPoolID, boolean thinVols) {
		 StringBuilder builder = new StringBuilder(getDevNumAOUString(thinVols));
	     builder.append(String.format(":PoolID:%d", thinPoolID));
	     return builder.toString();
    }

    /**
	 * @param vdev
	 * @return the appropriate key
	 */
	public static String getDevNumVDEVString(int vdev){
		return String.format(DevNumVDEV, vdev);
	}

	public static String getDkcCuLdevString(short dkc, short cu, short ldev){
		// DKC 1, CU 2, LDEV 3 gives "DKC:1CU:2LDEV:3".
		StringBuffer ret = new StringBuffer(getDKCString(dkc));
    	ret.append(getCUString(cu));
    	ret.append(getLDEVIndexLDEVString(ldev));
    	return ret.toString();
	}

	public static String getDKCString(short dkc)
	{
		return String.format(LDEVIndexDKC, dkc);
	}

	public static String getEXDStatus(int id) {
		return String.valueOf("EXDStatus:" + id);
	}

	public static String getExternalVolumeInfoPG(int pg) {
		return "ExternalVolumeInfo:" + pg;
	}

	public static String getFB4PgString(final String pgStr, final int fb4, final int pg) {
		return String.format("%s" + FB4 + PG, pgStr, fb4, pg);
	}

	public static String getFb4PgVdevString(final int fb4, final int pg, final int vdev)
	{
		// Gives the same key as getLDEVIndexVDEVString for equal arguments, since both join the
		// FB4, PG and VDEV patterns; fb4 1, pg 2, vdev 3 gives "FB4:1PG:2VDEV:3".
		StringBuffer ret = new StringBuffer(getFB4String(fb4));
		ret.append(getPGString(pg));
		ret.append(getVDEVString(vdev));
		return ret.toString();
	}

	/**
	 * @param fb4
	 * @return the appropriate key
	 */
	static String getFB4String(final int fb4)
	{
		return String.format(FB4, fb4);
	}

	public static String getFCoECtrlIDandPort(short ctrlID, short port) {
		String ret = getFCoECtrlIDString(ctrlID);

		// Control 1 and port 3 give "FCoE:CtrlID:1FCoE:FCPort:Port:3".
		ret = ret.concat(getFCoEPortString(port));
		return ret;
	}

	public static String getFCoECtrlIDString(short ctrlID) {
		String ret = String.format("FCoE:CtrlID:%d", ctrlID);
		return ret;
	}

	public static String getFCoEMACString(String mac) {
		String ret = new String("FCoE:MAC:");
		// Colons are stripped from the address, so "aa:bb:cc" gives "FCoE:MAC:aabbcc"; a null mac
		// throws NullPointerException.
		ret = ret.concat(mac.replaceAll(":", ""));
		return ret;
	}

	public static String getFCoEPortString(short port) {
		String ret = new String("FCoE:");
		// Nests the FC port key, so port 3 gives "FCoE:FCPort:Port:3", which is distinct from the
		// plain FC port key.
		ret = ret.concat(getPortString(port));
		return ret;
	}

	public static String getLDEVIndexFB4String(final int fb4)
	{
		return String.format(LDEVIndexFB4, fb4);
	}

	public static String getLDEVIndexLDEVString(short ldev)
	{
		return String.format(LDEVIndexLDEV, ldev);
	}

	/**
	 * @param pg
	 * @return the appropriate key
	 */
	public static String getLDEVIndexPGString(final int pg)
	{
		return String.format(LDEVIndexPG, pg);
	}

	public static String getLDEVIndexVDEVString(final int fb4, final int pg, final int vdev)
	{
		StringBuffer ret = new StringBuffer(getLDEVIndexFB4String(fb4));
		ret.append(getLDEVIndexPGString(pg));
		ret.append(String.format(LDEVIndexVDEV, vdev));
		return ret.toString();
	}

	public static String getLDEVNicknameByDN(String dnNumber) {
		return String.format("LDevNicknameDNNumber:%s", dnNumber);
	}

	public static String getLUPathDevNum(long devNum) {
		return String.format("LUPath:DN:%d", devNum);
	}

	public static String getLUPathPort(short sPort) {
		return String.format("LUPath:SPort:%d", sPort);
	}

	public static String getLUPathPortHostgroup(short sPort, short sHostgroup) {
		return String.format("LUPath:SPort:%d:SHostGroup:%d", sPort, sHostgroup);
	}

	public static String getLUSEDevNum(long devNum) {
		return String.format("LUSE:DN:%d", devNum);
	}

	public static String getMPBladeLocByBladeID(short bladeID)
	{
		return String.format("MPBladeLocByBladeID:%d", bladeID);
	}

	public static String getPairDataByPoolID(short poolID) {
		return String.format("PairData:%s:%d", BYPOOLID, poolID);
	}

	public static String getPairDataByPVol(String dnAsString) {
		return String.format("PairData:%s:%s", BYPVOL, dnAsString);
	}

	public static String getPairDataBySVol(String dnAsString) {
		return String.format("PairData:%s:%s", BYSVOL, dnAsString);
	}

	public static String getPDEVFB4PG(int fb4, int pg) {
		return String.format(PDEV_FB4_PG, fb4, pg);
	}

	public static String getPDEVLocCdevRdevKey(String loc, int cdev, int rdev) {
		return String.format(PDEV_LOC_CDEV_RDEV, loc, cdev, rdev);
	}

	public static String getPDEVLocKey(int loc) {
		// The int is formatted through %s, so location 7 gives "PDEV:DriveLocation:7", the same
		// key as the String overload given "7".
		return String.format(PDEV_LOC, loc);
	}

	public static String getPDEVLocKey(String loc) {
		return String.format(PDEV_LOC, loc);
	}

	public static String getPGNumberString(int clprNum){
		return String.format("PGNumber:clprNum:%d",clprNum);
	}

	public static String getPGNumberString(int fb4, int pg){
		return String.format("PGNumber:%d:%d",fb4,pg);
	}

	/**
	 * @param pg
	 * @return the appropriate key
	 */
	static String getPGString(final int pg)
	{
		return String.format(PG, pg);
	}

	public static String getPHGIClientType(String clientType) {
		return String.format("PHGI:ClientType:%s", clientType);
	}

	public static String getPHGIControlID(short ctrlID) {
		return String.format("PHGI:ControlID:%d", ctrlID);
	}

	public static String getPHGIControlID(String key, short ctrlID) {
		// key becomes part of the format pattern, so it must not contain a percent sign; ("PHGI",
		// 2) gives "PHGI:ControlID:2", the same as the one-argument overload.
		return String.format(key + ":ControlID:%d", ctrlID);
	}

	public static String getPHGIDomain(String key, short hostgroupID) {
		return String.format(key + ":DomainID:%d", hostgroupID);
	}

	public static String getPHGIHost () {
		return "PHGI:ISHOSTWWN";
	}

	public static String getPHGIHostWWN(String wwn) {
		return String.format("PHGI:HostWWN:%s", wwn);
	}

	public static String getPHGIPortID(short portID) {
		return String.format("PHGI:PortID:%d", portID);
	}

	public static String getPoolNicknameByPoolID(short poolID) {
		return String.format("PoolNicknamePoolID:%d", poolID);
	}

	public static String getPortCtrlIDString(short ctrlID) {
		return String.format("FCPort:CtrlID:%d", ctrlID);
	}

	public static String getPortString(short port) {
		return String.format("FCPort:Port:%d", port);
	}

	public static String getPortWWNString(String portWWN) {
		return String.format("FCPort:WWN:%s", portWWN);
	}

	public static String getProgramProductStatusString(String id) {
		return String.format("ProgramProductID:%s", id);
	}

	public static String getRSGbyDN(String dn)
	{
		// Plain concatenation: "1" gives "RSG:DN:1", and a null argument is embedded as "null"
		// instead of failing.
		return RSG + "DN:" + dn;
	}

	public static String getRSGbyHostGrp(String hostGrp)
	{
		return RSG + "HostGrp:" + hostGrp;
	}

	public static String getRSGbyPort(String port)
	{
		return RSG + "PortID:" + port;
	}

	public static String getRSGbyVDEV(String vdev)
	{
		return RSG + "VDEV:" + vdev;
	}

	public static String getThinPoolByContainedLDEVID(String containedDN) {
		// Unlike the DN-prefixed pool keys, this one starts at "AOU:", as in
		// "AOU:ByContainedLDEV:<dn>".
		return new String(AOU + ":ByContainedLDEV:" + containedDN);
	}

        public static String getThinPoolIDCompositeString(short poolID){
    		// Pool 5 gives "AOU:PoolID:5composite", while getThinPoolIDString(5) gives
    		// "AOU:PoolID:5".
    		return String.format("%s:PoolID:%d%s", AOU, poolID, COMPOSITE);
	}

        public static  String getThinPoolIDString(short poolID){
            return String.format("%s:PoolID:%d", AOU, poolID);
        }

	public static String getThinPoolKind(boolean mAOUPool) {
		// true gives "AOU:Thin:true".
		return String.format("%s:Thin:%s", AOU, String.valueOf(mAOUPool));
	}

	public static String getThinPoolTierAllocationOn()
	{
		return String.format("%s:TierAllocationOn", AOU);
	}

	public static String getThinPoolTierAllocationOn(short poolID)	{
	    // Pool 5 gives "AOU:TierAllocationOn:5"; the no-argument form gives the bare
	    // "AOU:TierAllocationOn" with no pool.
	    return String.format("%s:TierAllocationOn:%s", AOU, String.valueOf(poolID));
	}

	private static String getVDEVString(int vdev)
	{
		return String.format(VDEV, vdev);
	}


	public final static void printCacheData () {
		/**
		 * Print out the cache data without killing the server (using a separate thread)
		 */
		Runnable t = new Runnable()
		{
			@Override
            public void run()
			{
				HitachiCache.dump();
			}
		};
		// The thread is started and not joined, so printCacheData returns before the dump
		// finishes.
		Thread thread = new Thread(t);
		thread.start();
	}

	/**
	 * Keyed lists are removed first, then the flat items; a failure in either step is logged and
	 * swallowed, and a null items array fails only after the keyed removals are done.
	 */
	public static <T extends Serializable> void removeDataFromCache(Map<String, List<T>> map, T[] items, Class<T[]> clz,
			String serialNum)
	{
		try {
			removeMapFromCache(map, clz, serialNum);
			removeItemsFromCache(items, clz, serialNum);
		} catch (Throwable t) {
			Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
			logger.log(Level.SEVERE,"Error removing items from cache for " + serialNum, t);
		}
	}

	private static <T extends Serializable> void removeItemsFromCache(T[] paths, Class<T[]> clz, String serialNum) throws WBEMException{
		List<T> al = Arrays.asList(paths);
		// The flat items are passed with a null key, unlike the keyed lists handled in
		// removeMapFromCache.
		HitachiCache.getHitachiCache(serialNum).removeCacheObject(null, al, clz);
	}

	private static <T extends Serializable> void removeMapFromCache(Map<String, List<T>> map, Class<?> clz, String serialNum) {
		Set<String> keys = map.keySet();
		Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
		for(String strKey : keys) {
			List<?> al = map.get(strKey);

			// Null and empty lists are skipped silently here, unlike in addMapToCache, which logs
			// a warning for them; a WBEMException for one key is logged and the rest still run.
			if(al != null && al.size() > 0) {
				try{
					logger.info("Removing "+al.size()+" elements from " +strKey+" from cache");
					HitachiCache.getHitachiCache(serialNum).removeCacheObject(strKey, al, clz);
				} catch (WBEMException e) {
					logger.log(Level.SEVERE, "Error removing "+al.get(0).toString()+" from cache: "+ e, e);
				}
			}
		}
	}
}
