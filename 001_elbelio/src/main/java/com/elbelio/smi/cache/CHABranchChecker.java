/*
 * Watches the all-CHA version leaf of one device and is registered with CacheUpdater under BASIC
 * from the constructor. When that version differs between the current and previous snapshots,
 * cached CHA information is reconciled through CHAInfo.modifyCachedCHAInfo, and the resulting
 * additions and deletions are reported through CacheUpdater callbacks.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.CHAInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_BASICVerAllCHA;
import lanvivan.common.Robj_interface_VerLeaf;

public class CHABranchChecker extends AbstractVersionChecker
{
    protected CHABranchChecker(String serialNum)
    {
        super(serialNum);
        CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.BASIC, this);
    }

    @Override
    public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren, Robj_interface_VerLeaf[] prevChildren)
    {
        // Index 5 of both arrays must hold the all-CHA leaf; otherwise the index access or the
        // cast throws.
        CompareAllCHABranch((Robj_interface_BASICVerAllCHA)currentChildren[5],
                (Robj_interface_BASICVerAllCHA)prevChildren[5]);
    }

    private void CompareAllCHABranch(Robj_interface_BASICVerAllCHA current, Robj_interface_BASICVerAllCHA prior)
    {
        if(current.getNVer() != prior.getNVer())
        {
            //CHA Version changed, so handle it
            try
            {
                mLogger.info("Change detected in ALL CHA version");
                ArrayList<CHAInfo> added = new ArrayList<CHAInfo>();
                ArrayList<CHAInfo> removed = new ArrayList<CHAInfo>();
                // Both lists start empty and are passed to modifyCachedCHAInfo to fill; the ADD
                // and DELETE callbacks below fire even if a list stays empty, sending a
                // zero-length array.
                CHAInfo.modifyCachedCHAInfo(added, removed, getSerialNumber());
                CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.ADD, CacheUpdater.CallBackType.CHA, (Serializable[])added.toArray(new CHAInfo[added.size()]));
                CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.DELETE, CacheUpdater.CallBackType.CHA, (Serializable[])removed.toArray(new CHAInfo[removed.size()]));
            }
            catch (WBEMException e)
            {
                // If the reconcile throws, neither callback runs.
                mLogger.log(Level.SEVERE,"Exception occurred trying update CHAInfo from cache.", e);
            }
        }
    }
};
