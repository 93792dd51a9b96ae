package com.elbelio.smi.cache.comparator;

import com.elbelio.smi.common.ISCSIreadAlliScsiInitiator;

/**
 * Comparator to compare {@link ISCSIreadAlliScsiInitiator} objects
 * if the component field is '-1' then it matches anything
 * conversely, all the fields in the object must match, or this returns false
 */
public class ISCSIreadAlliSCSIInitiatorsComparator<E extends ISCSIreadAlliScsiInitiator> implements HitachiCacheComparator<E>{
    
    /** value to be compared for port id, a value of -1 leaves the value as any */
    final private int id;


    /**
     * @param id value to be compared for id, a value of -1 leaves the value as any
     */    
    public ISCSIreadAlliSCSIInitiatorsComparator(final int id) {
        this.id = id;
    } // end constructor


    /* (non-Javadoc)
     * @see com.elbelio.smi.cache.comparator.HitachiCacheComparator#isMatch(com.elbelio.smi.common.AbstractBaseCommonObject)
     */
    @Override
    public boolean isMatch(final E compared) {
        boolean ret;

        // The id given to the constructor is compared against the object's port ID. -1 matches any
        // object, so it cannot pick out a port ID of -1.
        if (-1 != id && id != compared.getPortID()) {
            ret = false;
        } else {
            ret = true;
        }

        return ret;
    } // end isMatch
}
