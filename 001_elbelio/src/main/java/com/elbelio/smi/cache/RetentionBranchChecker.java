package com.elbelio.smi.cache;

import java.util.LinkedList;
import java.util.logging.Level;

import lanvivan.common.Robj_interface_ODGDVerAllLDEV;
import lanvivan.common.Robj_interface_ODGDVerLDEVPerCU;
import lanvivan.common.Robj_interface_VerLeaf;

/**
 * Class to check smi framework version of the Retention branch.
 */
public class RetentionBranchChecker extends AbstractVersionChecker {

    /**
     * @param String Serial Number
     */
    protected RetentionBranchChecker(final String serialNum) {
        super(serialNum);
        // Registering here means each new instance starts receiving RETENTION version checks for
        // this serial number as soon as it is constructed.
        CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.RETENTION, this);
    } // end constructor

    @Override
    public void checkVersionDetails(final Robj_interface_VerLeaf[] currentChildren, final Robj_interface_VerLeaf[] prevChildren) {
        // Only the first element of each array is examined. Both must be the all-LDEV branch type,
        // or the cast throws ClassCastException.
        compareAllRetentionBranch((Robj_interface_ODGDVerAllLDEV) currentChildren[0], (Robj_interface_ODGDVerAllLDEV) prevChildren[0]);
    } // end checkVersionDetails method

    /**
     * Get the interface data associated to the retention branch and compare the version details
     * @param Robj_interface_ODGDVerAllLDEV Current retention branch
     * @param Robj_interface_ODGDVerAllLDEV Prior retention branch
     */
    private void compareAllRetentionBranch(final Robj_interface_ODGDVerAllLDEV currentChildren, final Robj_interface_ODGDVerAllLDEV prevChildren) {
        // If there is a change then go merge
        if (currentChildren.getNSummaryVer() != prevChildren.getNSummaryVer() || currentChildren.getNVer() != prevChildren.getNVer()){
            mLogger.info("Change detected in RETENTION version");
            final Robj_interface_ODGDVerLDEVPerCU[] currentPerCU = (Robj_interface_ODGDVerLDEVPerCU[]) currentChildren.getObjChildren();
            final Robj_interface_ODGDVerLDEVPerCU[] priorPerCU = (Robj_interface_ODGDVerLDEVPerCU[]) prevChildren.getObjChildren();

            // The array position is passed on as the CU number, so both arrays are taken to be
            // ordered by CU with the same positions in each.
            for (short x = 0; x < currentPerCU.length; x++){
                compareLDEVPerCU(x, currentPerCU[x], priorPerCU[x]);
            }
        }
    } // end compareAllRetentionBranch method

    /**
     * With the interface data for LDEVPerCU check for changes
     * @param short CU
     * @param Robj_interface_ODGDVerLDEVPerCU Current LDEVPerCU object
     * @param Robj_interface_ODGDVerLDEVPerCU Prior LDEVPerCU object
     */
    private void compareLDEVPerCU(final short cuIndex, final Robj_interface_ODGDVerLDEVPerCU  currentLDEVPerCU, final Robj_interface_ODGDVerLDEVPerCU  priorLDEVPerCU) {
        try {
            final LinkedList<Short []> modifiedDNs = new LinkedList< >();
            // A missing child on either side is logged and skipped. It is not treated as a change.
            if (null == currentLDEVPerCU || null == priorLDEVPerCU) {
                mLogger.warning("Retention check found null chiled.\nCurrent: " + currentLDEVPerCU + "Prior: " + priorLDEVPerCU);
            } else {
                if (currentLDEVPerCU.getNVer() != priorLDEVPerCU.getNVer()) {
                    mLogger.info("Detected change in CU - " + cuIndex);
                    // A fresh list is built per CU, so each processing call covers only the CU
                    // whose version changed.
                    LDEVBranchChecker.addModifiedDN2List(cuIndex, (short) -1, modifiedDNs);
                    LDEVBranchChecker.processAffectedDNs(null, modifiedDNs, null, getSerialNumber());
                }
            }
        } catch (final Throwable t) {
            // Every Throwable is caught here so that a failure on one CU does not stop the loop
            // over the remaining CUs.
            mLogger.log(Level.SEVERE, "Error getting modified LDEVs from device: " + t.toString(), t);
        }
    }  // end compareLDEVPerCU
}
