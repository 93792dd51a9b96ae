package com.elbelio.smi.cache.comparator;

import com.elbelio.smi.common.ISCSIreadAllPortInfo;

/**
 * Comparator to compare {@link ISCSIreadAllPortInfo} objects
 * if the component field is '-1' then it matches anything
 * conversely, all the fields in the object must match, or this returns false
 */
public class ISCSIreadAllPortInfoComparator<E extends ISCSIreadAllPortInfo> implements HitachiCacheComparator<E>{
    
    /** value to be compared for id, a value of -1 leaves the value as any */
    final private int id;
    

    /**
     * @param id value to be compared for id, a value of -1 leaves the value as any
     */    
    public ISCSIreadAllPortInfoComparator(final int id) {
        this.id = id;
    } // end constructor
    
    /* (non-Javadoc)
     * @see com.elbelio.smi.cache.comparator.HitachiCacheComparator#isMatch(com.elbelio.smi.common.AbstractBaseCommonObject)
     */
    @Override
    public boolean isMatch(final E compared){
        boolean ret;
        
        // -1 matches any object. Any other value must equal getId exactly, so -1 cannot be used to
        // pick out an object whose id is -1.
        if (-1 != id && id != compared.getId()) {
            ret = false;
        } else {
            ret = true;
        }
        
        return ret;
    } // end isMatch
}
