/*
 * Watches the license branch of the BASIC version tree at child index 6. When the version differs
 * it only logs the change; it updates no cache and fires no callbacks.
 */
package com.elbelio.smi.cache;

import lanvivan.common.Robj_interface_BASICVerAllLicense;
import lanvivan.common.Robj_interface_VerLeaf;

public class LicenseBranchChecker extends AbstractVersionChecker {


//
//  Protected Constructor
//    
    
    /**
     * Accessors shouldn't be using this.  Access through CacheUpdater.
     */
    protected LicenseBranchChecker(String serialNum) {
        super(serialNum);
        CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.BASIC, this);
    }
    
    
//
//  Version change handlers
//
    
    @Override
    public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren,
                                             Robj_interface_VerLeaf[] prevChildren) {
        
        // Element 6 of both child arrays must be an all-License node for these casts to succeed.
        CompareAllLicenseBranch((Robj_interface_BASICVerAllLicense) currentChildren[6], 
                                (Robj_interface_BASICVerAllLicense) prevChildren[6]);
    }
        
    /////////////////////////////////////////////////////////////
    // Compare current License and previous License
    /////////////////////////////////////////////////////////////
    private void CompareAllLicenseBranch(Robj_interface_BASICVerAllLicense current, Robj_interface_BASICVerAllLicense prior){
        // Only getNVer is compared. There is no null check, so a missing node on either side
        // throws.
        if (current.getNVer() != prior.getNVer())
        { 
            mLogger.info("Change detected in ALL License version");
        }
    }
}
