package com.elbelio.smi.cache.comparator;

import com.elbelio.smi.common.ISCSIreadPortNetworkConditions;

import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Comparator to compare {@link ISCSIreadPortNetworkConditions} 
 */
public class ISCSIPortConditionsComparator<E extends ISCSIreadPortNetworkConditions> implements HitachiCacheComparator<E>{
   
    /**
     * True only from the no-argument constructor, in which case ids stays null and is never read.
     */
    private boolean matchAny;
    final private List<Short> ids;
    
    /** Create an iSCSIreadPortConditions comparator which matches all objects */
    public ISCSIPortConditionsComparator() {
        this.matchAny = true;
        this.ids = null;
    } // end constructor

    
    /**
     * @param id The value to match the object to, if the id value of the object matches this id, true is returned.
     */ 
    public ISCSIPortConditionsComparator(final int id) {
        // The id is narrowed to short, so values outside the short range wrap. For example, 70000
        // becomes 4464.
        this(Arrays.asList(Short.valueOf((short) id)));
    } // end constructor
    

    /**
     * @param ids The values to match the object to, if the id value of the object matches any id in this list, true is returned.
     */ 
    public ISCSIPortConditionsComparator(final List<Short> ids) {
        // The caller's list is kept and sorted in place. It must therefore support sorting, and
        // the caller sees its order change.
        this.ids = ids;
        
        if (null == ids || ids.isEmpty()) {
            throw new InvalidParameterException("ids parameter must contain at least 1 value");
        }
        
        // Sorting is required because isMatch looks ids up with binarySearch, which needs
        // ascending order.
        Collections.sort(this.ids);
        this.matchAny = false;
    } // end constructor

    /* (non-Javadoc)
     * @see com.elbelio.smi.cache.comparator.HitachiCacheComparator#isMatch(com.elbelio.smi.common.AbstractBaseCommonObject)
     */
    @Override
    public boolean isMatch(final E compared) {
        boolean ret;
        
        // The object's id is narrowed to short before lookup, matching how the stored ids were
        // built.
        if (!matchAny && (Collections.binarySearch(ids, Short.valueOf((short) compared.getId())) < 0)) {
            ret = false;
        } else {
            ret = true;
        }
        
        return ret;
    } // end isMatch
   
}
