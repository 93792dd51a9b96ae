/*
 * Holds one storage tier's figures, read once from an RMI tier object, together with the owning
 * serial number, pool ID, tier order and a sorted list of LDEV numbers. The constructor sorts the
 * LDEV list so that createdFromLDev can find an LDEV by binary search; the String overload parses
 * its argument and hands off to the Long one. getStorageTierInstanceID joins the system name, pool
 * ID and tier order with dots, and the static getStorageTierInstanceIDValues splits such an ID
 * back into two shorts plus the system name. equals and hashCode use the same fields and leave out
 * the two capacity statuses.
 */
package com.elbelio.smi.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_GetTierInfo2;

public class TierInfo implements Serializable {
       
    private static final long serialVersionUID = 1L;
    
    /**
     * Splits an instance ID at its last two dots; the system name may itself contain dots. For
     * example, "SYS.5.2" yields {5, 2} and puts "SYS" into retSystemName[0]. The first value comes
     * from the middle segment and the second from the last. A null ID returns null. An ID with
     * fewer than two dots, or with a segment outside the short range, throws WBEMException.
     */
    public static final short[] getStorageTierInstanceIDValues( String instID, String[] retSystemName)
        throws WBEMException {
        // ret stays null only when instID is null; every other path either returns a two-element
        // array or throws.
        short[] ret = null;

        if (null != instID) {
            try {
                int tierOrderIdx = instID.lastIndexOf(".");
                // The search runs backwards from just before the last dot, so it finds the dot
                // before it: in "SYS.5.2" the last dot is at index 5, the search starts at 4 and
                // finds index 3. If the only dot is at index 0, fromIndex becomes -1 and the
                // result is -1.
                int poolIDIdx = (-1 == tierOrderIdx) ? -1 : instID.lastIndexOf(".", tierOrderIdx-1);
                if ( (tierOrderIdx == -1) || (poolIDIdx == -1) ) {
                    // An ID with a single dot, such as "5.2", is rejected here even though it
                    // holds two numbers.
                    throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Instance ID is not valid: "+instID);
                }
                
                String poolIDStr = instID.substring(tierOrderIdx+1);
                // With dots at 3 and 5, substring(4, 5) gives "5" and substring(6) gives "2"; an
                // ID ending in a dot leaves an empty last segment, which parseShort rejects.
                String tierOrderString = instID.substring(poolIDIdx+1, tierOrderIdx);

                
                // The name output is optional: a null or empty array skips it, and only element 0
                // is ever written.
                if (null != retSystemName && retSystemName.length>0) {
                    retSystemName[0] = instID.substring(0, poolIDIdx);
                }
                
                // The name is stored before any parsing, so retSystemName[0] may already be set
                // when a number fails and the method throws.
                ret = new short[] {-1,-1};
                ret[0] = Short.parseShort(tierOrderString);
                ret[1] = Short.parseShort(poolIDStr);
            } catch (NumberFormatException nfe) {
                throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Failed to convert string (" 
                        + instID + ")to short values",null, nfe);
            }
        }
        return ret;
    }
    
    /**
     *  Serial number 
     */
    private final String mSerialNumber;
    /**
     * Tier allocate capacity status.
     */
    private final short mTierAllocateCapa;
    
    /**
     * Tier relocate capacity status.
     */
    private final short mTierRelocateCapa;
    /**
     * The fields from here to mLdevList are package-visible and not final, unlike the three above,
     * so code in the same package can change them after construction.
     */
    short mDTPoolID;
    int mTierOrder;
    int mDriveAttribute;
    int mRaidLevel;
    long mTierRangeDelta;
    long mTierRangeValue;
    long mTotalTier;
    long mUseTier;
    
    /**
     * Never null after either constructor, and kept in ascending order for the binary search in
     * createdFromLDev.
     */
    ArrayList<Long> mLdevList;

    /**
     * Builds the tier information from the RMI tier object; the LDEV list is sorted.
     */
    public TierInfo(
            String serialNum,
            short dtPoolID,
            short tierOrder,
            Robj_interface_GetTierInfo2 getTierInfo,
            ArrayList<Long> ldevList) {
        mSerialNumber = serialNum;
        mDTPoolID = dtPoolID;
        // Widened from short to int.
        mTierOrder = tierOrder;
        mDriveAttribute = getTierInfo.getIDriveAttribute();
        mRaidLevel = getTierInfo.getIRAIDLevel();
        mTierRangeDelta = getTierInfo.getLTierRangeDelta();
        mTierRangeValue = getTierInfo.getLTierRangeValue();
        mTotalTier = getTierInfo.getLTotalTier();
        mUseTier = getTierInfo.getLUseTier();
        
        mTierAllocateCapa = getTierInfo.getSTierAlocateCapa();
        mTierRelocateCapa = getTierInfo.getSTierRelocateCapa();
        
        // The caller's list is stored and sorted in place rather than copied, so the caller sees
        // its order change and shares any later change; a null argument becomes a new empty list.
        mLdevList = (null!= ldevList)?ldevList: new ArrayList<>();
        Collections.sort(mLdevList);
    }

    /**
     * Copy constructor. The LDEV list is copied.
     */
    public TierInfo (TierInfo orig) {
        mSerialNumber = orig.mSerialNumber;
        mTierAllocateCapa = orig.mTierAllocateCapa;
        mTierRelocateCapa = orig.mTierRelocateCapa;
        mDTPoolID = orig.mDTPoolID;
        mTierOrder = orig.mTierOrder;
        mDriveAttribute = orig.mDriveAttribute;
        mRaidLevel = orig.mRaidLevel;
        mTierRangeDelta = orig.mTierRangeDelta;
        mTierRangeValue = orig.mTierRangeValue;
        mTotalTier = orig.mTotalTier;
        mUseTier = orig.mUseTier;
        
        // The clone is shallow: the new list is separate but holds the same Long objects.
        mLdevList = (ArrayList<Long>)orig.mLdevList.clone();
    }
    
    /**
     * Gives a correct answer only while mLdevList is sorted ascending; binarySearch returns a
     * non-negative index only when ldev is present, and a null ldev yields false.
     */
    public boolean createdFromLDev(Long ldev) {
        boolean ret = false;
        
        if ( (null != ldev) && (null != mLdevList) && (0 <=Collections.binarySearch(mLdevList, ldev))) {
            ret = true;
        }
        
        return ret;
    }
    
    /**
     * A string such as "0042" parses to 42 and is looked up; an unparsable string is logged at
     * SEVERE and yields false instead of throwing.
     */
    public boolean createdFromLDev(String ldev) {
        boolean ret = false;
        
        if ( (null != ldev) && (null != mLdevList)) {
            try {
                ret = createdFromLDev(Long.valueOf(Long.parseLong(ldev)));
            } catch (NumberFormatException nfe) {
                Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
                logger.log(Level.SEVERE, "Unable to convert " + ldev + " to a long!", nfe);
            }
        }
        
        return ret;
    }


    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // The allocate and relocate capacity statuses are not compared, so two tiers that differ
        // only there are equal. The lists compare element by element in order, which matches
        // whenever both were sorted.
        TierInfo other = (TierInfo) obj;
        if (mSerialNumber == null) {
            if (other.mSerialNumber != null)
                return false;
        } else if (!mSerialNumber.equals(other.mSerialNumber))
            return false;
        if (mDTPoolID != other.mDTPoolID)
            return false;
        if (mDriveAttribute != other.mDriveAttribute)
            return false;
        if (mLdevList == null) {
            if (other.mLdevList != null)
                return false;
        } else if (!mLdevList.equals(other.mLdevList))
            return false;
        if (mRaidLevel != other.mRaidLevel)
            return false;
        if (mTierOrder != other.mTierOrder)
            return false;
        if (mTierRangeDelta != other.mTierRangeDelta)
            return false;
        if (mTierRangeValue != other.mTierRangeValue)
            return false;
        if (mTotalTier != other.mTotalTier)
            return false;
        if (mUseTier != other.mUseTier)
            return false;
        return true;
    }

    /**
     * @return the mDriveAttribute
     */
    public int getDriveAttribute() {
        return mDriveAttribute;
    }

    /**
     * @return the mLdevList
     */
    public Long[] getLDevs() {
        // The array is new and filled from the list, so changing it does not touch mLdevList.
        return mLdevList.toArray(new Long[mLdevList.size()]);
    }

    /**
     * @return the mDTPoolID
     */
    public short getPoolID() {
        return mDTPoolID;
    }

    /**
     * @return the mRaidLevel
     */
    public int getRaidLevel() {
        return mRaidLevel;
    }
    
    /**
     * @return the mSerialNumber
     */
    public String getSerialNumber() {
        return mSerialNumber;
    }

    /**
     * Builds the instance ID of the storage tier: storage system name "." poolID "." TierOrder
     * @return the unique name for this CIM object
     * @throws Exception
     */
    public String getStorageTierInstanceID() throws Exception {
        // The system name comes from the mapping for this serial number, and any failure there
        // propagates. For pool 5 and tier order 2 the result is "<name>.5.2", which
        // getStorageTierInstanceIDValues splits back with 5 in element 0 and 2 in element 1.
        return RMIObjectMapping.getRMIObjectMapping(getSerialNumber()).getStorageSystemName() + "." +
                String.valueOf(mDTPoolID) + "." + String.valueOf(mTierOrder);
    }
    
    /**
     * @return the mTierAllocateCapa
     */
    public short getTierAllocateCapa() {
        return mTierAllocateCapa;
    }

    /**
     * @return the mTierOrder
     */
    public int getTierOrder() {
        return mTierOrder;
    }

    /**
     * @return the mTierRangeDelta
     */
    public long getTierRangeDelta() {
        return mTierRangeDelta;
    }

    /**
     * @return the mTierRangeValue
     */
    public long getTierRangeValue() {
        return mTierRangeValue;
    }
    
    /**
     * @return the mTierRelocateCapa
     */
    public short getTierRelocateCapa() {
        return mTierRelocateCapa;
    }

    /**
     * @return the mTotalTier
     */
    public long getTotalTier() {
        return mTotalTier;
    }

    /**
     * @return the mUseTier
     */
    public long getUseTier() {
        return mUseTier;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The null checks below mirror those in equals, and the same fields are used, so equal
        // objects hash alike.
        result = prime * result + mDTPoolID;
        result = prime * result + mDriveAttribute;
        result = prime * result + ((mLdevList == null) ? 0 : mLdevList.hashCode());
        result = prime * result + mRaidLevel;
        result = prime * result + mTierOrder;
        result = prime * result + ((mSerialNumber == null) ? 0 : mSerialNumber.hashCode());
        // Each long is folded into an int by XOR of its upper and lower 32 bits, the same mix as
        // Long.hashCode.
        result = prime * result + (int) (mTierRangeDelta ^ (mTierRangeDelta >>> 32));
        result = prime * result + (int) (mTierRangeValue ^ (mTierRangeValue >>> 32));
        result = prime * result + (int) (mTotalTier ^ (mTotalTier >>> 32));
        result = prime * result + (int) (mUseTier ^ (mUseTier >>> 32));
        return result;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TierInfo [mSerialNumber=");
        builder.append(mSerialNumber);
        builder.append(", mDTPoolID=");
        builder.append(mDTPoolID);
        builder.append(", mTierOrder=");
        builder.append(mTierOrder);
        builder.append(", mDriveAttribute=");
        builder.append(mDriveAttribute);
        builder.append(", mRaidLevel=");
        builder.append(mRaidLevel);
        builder.append(", mTierRangeDelta=");
        builder.append(mTierRangeDelta);
        builder.append(", mTierRangeValue=");
        builder.append(mTierRangeValue);
        builder.append(", mTotalTier=");
        builder.append(mTotalTier);
        builder.append(", mUseTier=");
        builder.append(mUseTier);
        builder.append(", mTierAllocateCapa=");
        builder.append(mTierAllocateCapa);
        builder.append(", mTierRelocateCapa=");
        builder.append(mTierRelocateCapa);
        builder.append(", mLdevList=");
        // The list prints through ArrayList.toString, for example "[1, 2, 3]".
        builder.append(mLdevList);
        builder.append("]");
        return builder.toString();
    }

}
