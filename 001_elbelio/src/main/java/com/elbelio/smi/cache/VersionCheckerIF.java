package com.elbelio.smi.cache;

import lanvivan.common.Robj_interface_VerLeaf;

/**
 * Interface to check the Hitachi version info
 */
public interface VersionCheckerIF {

    /**
     * Method to check the different version details
     * @param Robj_interface_VerLeaf array from the current topology
     * @param Robj_interface_VerLeaf array from the prior topology
     */
    void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren, Robj_interface_VerLeaf[] prevChildren);

    /**
     * Method to get the associated serial number
     * @return String serial number
     */
    String getSerialNumber();

} // end VersionCheckerIF interface
