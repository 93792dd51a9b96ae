package com.elbelio.smi.cache.comparator;

import com.elbelio.smi.common.DeviceNumber;

import java.util.logging.Level;

/**
 * This class takes multiple values as input to allow for
 * flexible matching.  If multiple values are specified, all of them must
 * match; a value of {@code -1}, or false for 'aou' and 'qs', matches any
 * value for that item
 * <ul> <li>
 * If multiple values are specified, the comparisons are made in this
 * order of precedence:
 *<ol><li>'aou', 'qs', 'clpr'</li>
 *<li>poolID</li>
 *<li>fb4</li>
 *<li>pg</li>
 *<li>vdev</li>
 *<li>dkc, cu, ldev</li>
 * </ol>
 *</li>
 *<li>if any of the above values are not -1, then they
 *must all match or false is returned</li>
 *</ul>
 */
 public class DNComparator<E extends DeviceNumber> implements HitachiCacheComparator<E> {
    
    /** If true, the ldev value must be an AOU vol, false is match any */
    final boolean  aou; 
    /** If true, the ldev value must be an QS vol, false is match any */
    final boolean  qs;
    /** Composite flag, not used in matching */
    final boolean  composite;

    /** FB4 value. A value of -1 is match any */
    final int fb4;
    /** PG id. A value of -1 is match any */
    final int pg;
    /** VDEV id. A value of -1 is match any */
    final int vdev;
    /** DKC. A value of -1 is match any */
    final short dkc;
    /** CU. A value of -1 is match any */
    final short cu;
    /** LDEV. A value of -1 is match any */
    final short ldev;
    /** Thin Pool id. A value of -1 is match any */
    final short poolID;
    /** If true, result will always be 'true' */
    private boolean  returnAll;
    /** CLPR id. A value of -1 indicates match any */
    private short clpr;
    
    /** Create a DNComparator that is always true */
    public DNComparator() {
        // Every value is a wildcard, so returnAll becomes true and isMatch accepts any object.
        this(false);
    } ///end constructor
    
   
    /**
     * This method allows the creation of a DNComparator that matches on all devices with the composite flag set.
     * @param compositeOnly value of the composite flag
     */
    public DNComparator(final boolean compositeOnly) {
        this(false, false, (short) -1, -1, -1, -1, (short) -1, (short) -1, (short) -1, (short) -1, compositeOnly);
    } ///end constructor


    /**
     * This constructor must be used to indicate that all AOU or all QS volumes
     * are to be compared.
     * Must be true if create aouVol Set or qsVol Set.
     * @param aouOnly If true, this comparator returns all ldevs that are aou vols
     * @param qsOnly If true, this comparator returns all ldevs that are qs vols
    */
    public DNComparator(final boolean aouOnly, final boolean qsOnly) {
        // With both flags false this yields the same match-all comparator as the no-argument
        // constructor.
        this(aouOnly, qsOnly, (short) -1, -1, -1, -1, (short) -1, (short) -1, (short) -1, (short) -1, false);
    } ///end constructor
    

    /**
     * @param aouOnly If true, this comparator returns all ldevs that are aou vols
     * @param qsOnly If true, this comparator returns all ldevs that are qs vols
     * @param poolID value to be compared for thin pool id, a value of -1 leaves the value as any
    */
    public DNComparator(final boolean aouOnly, final boolean qsOnly, final short poolID) {
        this(aouOnly, qsOnly, poolID, -1, -1, -1, (short) -1, (short) -1, (short) -1, (short) -1, false);
    } ///end constructor

    /**
     * <p>This is the constructor to compare all values of a device number.
     * See constructors with less arguments than this for easier to use versions for comparing <code>DeviceNumber</code> objects without specifying all possible params </p>
     * @param aouOnly If true, this comparator returns all ldevs that are aou vols
     * @param qsOnly If true, this comparator returns all ldevs that are qs vols
     * @param poolID value to be compared for thin pool id, a value of -1 leaves the value as any
     * @param fb4 value to be compared for FB4 pg, a value of -1 leaves the value as any
     * @param pg value to be compared for pg id, a value of -1 leaves the value as any
     * @param vdev value to be compared for vdev id, a value of -1 leaves the value as any
     * @param dkc value to be compared for dkc, a value of -1 leaves the value as any
     * @param cu value to be compared for cu, a value of -1 leaves the value as any
     * @param ldev value to be compared for ldev, a value of -1 leaves the value as any
     * @param clpr value to be compared for clpr, a value of -1 leaves the value as any
     * @param compositeOnly value of the composite flag
     */
    public DNComparator(final boolean aouOnly, final boolean qsOnly, final short poolID, final int fb4, final int pg, final int vdev,
                        final short dkc, final short cu, final short ldev, final short clpr, final boolean compositeOnly) {
        this.composite = compositeOnly;
        this.poolID = poolID;
        this.fb4 = fb4;
        this.pg = pg;
        this.vdev = vdev;
        this.dkc = dkc;
        this.cu = cu;
        this.ldev = ldev;
        this.clpr = clpr;
        
        // A CLPR filter with neither flag set is logged at SEVERE with a stack trace. Both flags
        // are then forced true, so the comparator only matches devices that are both AOU and QS
        // volumes.
        if(-1 != clpr && !aouOnly && !qsOnly){
            mLogger.log(Level.SEVERE, "DNComparator looking for CLPR but aou or qs was false", new Exception());
            this.aou = true;
            this.qs = true;
        }else{
            this.aou = aouOnly;
            this.qs = qsOnly;
        }
        // Must run last, because shouldReturnAll reads the fields assigned above, including the
        // possibly forced aou and qs.
        this.returnAll = shouldReturnAll();
    } // end constructor


    /**
     * @param fb4 value to be compared for fb4 pg, a value of -1 leaves the value as any
     */
    public DNComparator(final int fb4) {
        this(false, false, (short) -1, fb4, -1, -1, (short) -1, (short) -1, (short) -1, (short) -1, false);
    } // end constructor


    /**
     * @param fb4 value to be compared for fb4 pg, a value of -1 leaves the value as any
     * @param pg value to be compared for pg id, a value of -1 leaves the value as any
     */
    public DNComparator(final int fb4, final int pg) {
        this(false, false, (short) -1, fb4, pg, -1, (short) -1, (short) -1, (short) -1, (short) -1, false);
    } // end constructor


    /**
     * @param fb4 value to be compared for fb4 pg, a value of -1 leaves the value as any
     * @param pg value to be compared for pg id, a value of -1 leaves the value as any
     * @param vdev value to be compared for vdev id, a value of -1 leaves the value as any
     */
    public DNComparator(final int fb4, final int pg,final int vdev) {
        this(false, false, (short) -1, fb4, pg, vdev, (short) -1, (short) -1, (short) -1, (short) -1, false);
    } // end constructor


    /**
     * @param cu value to be compared for cu, a value of -1 leaves the value as any
     */
    public DNComparator(final short cu) {
        // Overload choice depends on the argument type. new DNComparator(5) picks the int
        // constructor and filters on FB4, while new DNComparator((short) 5) filters on CU.
        this(false, false, (short) -1, -1, -1, -1, (short) -1, cu, (short) -1, (short) -1, false);
    } // end constructor


    /**
     * @param dkc value to be compared for dkc, a value of -1 leaves the value as any
     * @param cu value to be compared for cu, a value of -1 leaves the value as any
     * @param ldev value to be compared for ldev, a value of -1 leaves the value as any
     */
    public DNComparator(final short dkc, final short cu, final short ldev) {
        // Three shorts select dkc, cu and ldev. Three ints select fb4, pg and vdev instead.
        this(false, false, (short) -1, -1, -1, -1, dkc, cu, ldev, (short) -1, false);
    } // end constructor


    /* (non-Javadoc)
     * @see com.elbelio.smi.cache.comparator.HitachiCacheComparator#isMatch(com.elbelio.smi.common.DeviceNumber)
     */
    @Override
    public boolean isMatch(final E compared) {
        boolean ret = true;
        
        // When returnAll is set, every check is skipped and true is returned.
        if(!returnAll){
            // A false aou or qs flag means "any", not "must not be an AOU or QS volume".
            if(aou) {
                ret = compared.isAOUVol();
            }
            
            if (ret && qs) {
                ret = compared.isQSVvol();
            } 
            // TODO need to add composite check
            
            if (ret && -1 != clpr) {
                ret =  compared.getSCLPR() == clpr;
            }
            
            // Each remaining check runs only while all earlier ones matched, so the first mismatch
            // settles the result.
            if (ret && -1 != poolID) {
                ret =  compared.getThinPoolID() == poolID;
            }
            
            if (ret && -1 !=  fb4  ) {
                ret =  compared.getFb4() == fb4;
            }
            
            if (ret && -1 !=  pg  ) {
                ret =  compared.getPg() == pg;
            }
            
            if (ret && -1 !=  vdev  ) {
                ret =  compared.getVdev() == vdev;
            }
            
            // The dkc value is compared against the device's LDKC.
            if (ret && -1 !=  dkc  ) {
                ret =  compared.getLdkc() == dkc;
            }

            if (ret && -1 !=  cu  ) {
                ret =  compared.getCu() == cu;
            }

            if (ret && -1 !=  ldev  ) {
                ret =  compared.getLdev() == ldev;
            }
        }

        // Matches are logged at FINEST with just the DN; misses are logged at FINE with the whole
        // object.
        mLogger.log(ret? Level.FINEST : Level.FINE, "DNComparator returning {0} for DN {1}", new Object[]{ret, ret ? compared.getDn() : compared});
        return ret;
    } // end isMatch


    /**
     * @return true if aou and qs are false and every other value is set to ANY (-1)
     */
    private boolean shouldReturnAll() {
        boolean ret = false;
        
        // The composite flag plays no part here, while a set CLPR does prevent returnAll.
        if (false == aou
            && false == qs
            && -1 ==  dkc
            && -1 ==  cu
            && -1 ==  ldev
            && -1 ==  fb4
            && -1 ==  pg
            && -1 ==  poolID
            && -1 ==  vdev
            && -1 ==  clpr) {
            ret = true;
        }
        
        return ret;
    } // end shouldReturnAll method

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("DNComparator [returnAll=");
        builder.append(returnAll);
        
        // Only non-wildcard values and set flags are printed, next to returnAll.
        if (-1 !=  dkc) {
            builder.append(", dkc=");
            builder.append(dkc);
        }
        
        if (-1 !=  cu) {
            builder.append(", cu=");
            builder.append(cu);
        }
        
        if (-1 !=  ldev) {
            builder.append(", ldev=");
            builder.append(ldev);
        }
        
        if (-1 !=  fb4) {
            builder.append(", fb4=");
            builder.append(fb4);
        }
        
        if (-1 !=  pg) {
            builder.append(", pg=");
            builder.append(pg);
        }
        
        if (-1 !=  vdev) {
            builder.append(", vdev=");
            builder.append(vdev);
        }
        
        if (-1 !=  poolID) {
            builder.append(", poolID=");
            builder.append(poolID);
        }
        
        if(aou) {
            builder.append(", aou=");
            builder.append(aou);
        }
        
        if (qs) {
            builder.append(", qs=");
            builder.append(qs);
        }
        
        if (-1 !=  clpr) {
            builder.append(", clpr=");
            builder.append(clpr);
        }
        
        builder.append("]");
        return builder.toString();
    } // end toString method

 }
