package com.elbelio.smi.cache.comparator;

import com.elbelio.smi.common.AbstractBaseCommonObject;

import java.util.logging.Logger;

/**
 * Similar to the java Comparator, but this interface is used for instances of {@link AbstractBaseCommonObject}
 * and does not imply a comparison of 'equal, less than or greater than', but instead, if a 
 * common object meets a criteria.
 */
public interface HitachiCacheComparator<E extends AbstractBaseCommonObject>{
    
    /** Common logger for all {@link HitachiCacheComparator} objects */
    static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.cache");

    /** match any value for parts like FB4, PG, etc. */
    static final short MATCHANY = -1;
    

    /**
     * @param compared The object to check the comparator agaist
     * @return True if the object matches the rule specified by the Comparator, otherwise false
     */
    public boolean isMatch(E compared);

}
