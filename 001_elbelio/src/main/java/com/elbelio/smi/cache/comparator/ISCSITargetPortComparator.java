package com.elbelio.smi.cache.comparator;

import com.elbelio.smi.common.ISCSITargetPort;

/**
 * Comparator to compare {@link ISCSITargetPort} objects
 * if the component field is '-1' then it matches anything
 * conversely, all the fields in the object must match, or this returns false
 */
public class ISCSITargetPortComparator<E extends ISCSITargetPort> implements HitachiCacheComparator<E>{
    
    /** value to be compared for port id, a value of -1 leaves the value as any */
    final private int id;
    

    /**
     * @param id value to be compared for id, a value of -1 leaves the value as any
     */    
    public ISCSITargetPortComparator(final int id) {
        this.id = id;
    } // end constructor
    

    /* (non-Javadoc)
     * @see com.elbelio.smi.cache.comparator.HitachiCacheComparator#isMatch(com.elbelio.smi.common.AbstractBaseCommonObject)
     */
    @Override
    public boolean isMatch(final E compared) {
        boolean ret;

        // -1 matches any port. Any other value must equal the object's port id, so -1 cannot
        // select a port whose id is itself -1.
        if (-1 != id && id != compared.getPortId()) {
            ret = false;
        } else {
            ret = true;
        }

        return ret;
    } // end isMatch
}
