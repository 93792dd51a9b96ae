package com.elbelio.smi.cache.comparator;

import com.elbelio.smi.common.ChassisArrayGroup;

import java.util.logging.Level;

/**
 * Comparator to compare {@link ChassisArrayGroup} objects.
 * This object can be used to match against all values, or
 * be configured to only match a subset
 * of values. The following matching rules are followed
 * (in order)
 * <ul><li>Comparisons are applied in order FB4, Array Group, PG, VDEV</li>
 * <li>If a value for an element ({@link ChassisArrayGroup}) of the comparison
 * is '-1', then any value matches. Otherwise, equality of the values must be
 * true</li>
 * <li>If '&&' results in false, further comparison is not performed and false
 * is returned</li>
 * </ul>
 */
public class CAGComparator<E extends ChassisArrayGroup> implements HitachiCacheComparator<E> {

    /** value to be compared for FB4 */
    final private int fb4;
    /** value to be compared for PG, a value of -1 leaves the value as any */
    final private int pg;
    /** value to be compared for VDEV, a value of -1 leaves the value as any */
    final private int vdev;
    /** value to be compared for Array Group, a value of -1 leaves the value as any */
    final private int arrayGroup;
    
    
    /** @param fb4 value to be compared for FB4 */
    public CAGComparator(final int fb4) {
        // Matches on FB4 alone; array group, PG and VDEV are all wildcards.
        this(fb4, -1, -1, -1);
    } // end constructor
    
    /**
     * @param fb4 value to be compared for FB4
     * @param pg value to be compared for PG, a value of -1 leaves the value as any
     */
    public CAGComparator(final int fb4, final int pg) {
        // The four-argument order is (fb4, pg, vdev, arrayGroup), which differs from the order the
        // checks run in isMatch.
        this(fb4, pg, -1, -1);
    } // end constructor
    
    /**
     * @param fb4 value to be compared for FB4
     * @param pg value to be compared for PG, a value of -1 leaves the value as any
     * @param vdev value to be compared for VDEV, a value of -1 leaves the value as any
     * @param arrayGroup value to be compared for Array Group, a value of -1 leaves the value as any
     */
    public CAGComparator(final int fb4, final int pg, final int vdev, final int arrayGroup) {
        this.fb4 = fb4;
        this.pg = pg;
        this.vdev = vdev;
        this.arrayGroup = arrayGroup;
    } // end constructor

    
    /* (non-Javadoc)
     * @see com.elbelio.smi.cache.comparator.HitachiCacheComparator#isMatch(com.elbelio.smi.common.AbstractBaseCommonObject)
     */
    @Override
    public boolean isMatch(final E compared){
        mLogger.log(Level.FINER, "Match {0} to values {1}", new Object[]{compared, this});
        // FB4 is always compared. Unlike the other fields, -1 is not a wildcard here, so -1 only
        // matches an object whose FB4 is -1.
        boolean  ret = fb4 == compared.getFb4();
        mLogger.log(Level.FINE, "Does FB4 value ({0}) match CAG {1}: {2}", new Object[]{fb4, compared.getFb4(), ret});
        
        if (ret){
            // Checks run as array group, then PG, then VDEV, each only while everything before it
            // matched. For example, new CAGComparator(3, 5) matches FB4 3 and PG 5 with any VDEV
            // and array group.
            if ( -1 != arrayGroup) {
                ret = arrayGroup == compared.getArrayGroup();
                mLogger.log(Level.FINE, "Does ArrayGroup value ({0}) match CAG {1}: {2}", new Object[]{arrayGroup, compared.getArrayGroup(), ret});
            }
            
            if (ret && -1 !=  pg) {
                ret = pg == compared.getPg();
                mLogger.log(Level.FINE, "Does PG value ({0}) match CAG {1}: {2}", new Object[]{pg, compared.getPg(), ret});
            }
            
            if (ret && -1 != vdev) {
                ret = vdev == compared.getVdev();
                mLogger.log(Level.FINE, "Does VDEV value ({0}) match CAG {1}: {2}", new Object[]{vdev, compared.getVdev(), ret});
            }
        }

        // Only the compared object's array group is reported here, not its full key.
        mLogger.log(Level.FINE, "CAGComparator returning {0} for CAG {1}", new Object[]{ret, compared.getArrayGroup()});
        return ret;
    } // end isMatch

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("CAGComparator [fb4=");
        builder.append(fb4);
        // Wildcard fields are left out so the log shows only the values actually constrained.
        if ( -1 !=  pg) {
            builder.append(", pg=");
            builder.append(pg);
        }
        if ( -1 !=  vdev) {
            builder.append(", vdev=");
            builder.append(vdev);
        }
        if ( -1 !=  arrayGroup) {
            builder.append(", arrayGroup=");
            builder.append(arrayGroup);
        }
        builder.append("]");
        return builder.toString();
    } //end toString
   
}
