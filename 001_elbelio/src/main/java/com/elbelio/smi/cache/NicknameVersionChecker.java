/*
 * Watches the nickname part of the configuration version tree for one storage serial number and
 * turns changes into cache callbacks. Constructing an instance registers it with CacheUpdater
 * under the NICKNAME version ID. checkVersionDetails then receives the current and previous child
 * leaves: slot 0 drives the LDEV nickname refresh and slot 1 the pool nickname refresh. Each
 * refresh has the nickname class update its cached entries and fill added, removed and modified
 * lists, which are sent as MODIFY, then DELETE, then ADD callbacks, and failures are only logged.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.LDevNickname;
import com.elbelio.smi.common.PoolNickname;

import java.util.LinkedList;
import java.util.logging.Level;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_VerLeaf;

public class NicknameVersionChecker extends AbstractVersionChecker {

    protected NicknameVersionChecker(String serialNum) {
        super(serialNum);
        CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.NICKNAME, this);
    }

    /**
     * This runs the refresh whenever both leaves are present, without comparing their versions; a
     * missing leaf only produces an info log.
     */
    private void checkLDevVersionDetails(final Robj_interface_VerLeaf currentChildren, final Robj_interface_VerLeaf prevChildren) {
        if (currentChildren != null && prevChildren != null) {
            LinkedList<LDevNickname> added = new LinkedList<>();
            LinkedList<LDevNickname> removed = new LinkedList<>();
            LinkedList<LDevNickname> modified = new LinkedList<>();

            try {
                // The three lists start empty and are filled by this call; a list left empty
                // produces no callback of its kind.
                LDevNickname.modifyCachedNickename(added, removed, modified, this.getSerialNumber());

                if (!modified.isEmpty()) {
                    // Each array is sized to its list, so toArray fills it in place; for example,
                    // three modified nicknames give one callback with a three-element array.
                    CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.MODIFY, CacheUpdater.CallBackType.LDEVNICKNAME, modified.toArray(new LDevNickname[modified.size()]));
                    modified = null;
                }

                if (!removed.isEmpty()) {
                    CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.DELETE, CacheUpdater.CallBackType.LDEVNICKNAME, removed.toArray(new LDevNickname[removed.size()]));
                    removed = null;
                }

                if (!added.isEmpty()) {
                    CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.ADD, CacheUpdater.CallBackType.LDEVNICKNAME, added.toArray(new LDevNickname[added.size()]));
                    added = null;
                }
            } catch (final WBEMException we) {
                // A WBEMException anywhere in the try block skips the callbacks not yet made and
                // is only logged, so the caller carries on.
                this.mLogger.log(Level.SEVERE, "Excpetion occurred trying to update LDEV Nicknames: " + we, we);
            }
        } else {
            this.mLogger.info("VerLeaf can not be null, current: " + currentChildren + ", prior: " + prevChildren);
        }
    }

    private void checkPoolVersionDetails(final Robj_interface_VerLeaf currentChildren, final Robj_interface_VerLeaf prevChildren) {
        if (currentChildren != null && prevChildren != null) {
            // The pool refresh is skipped when the leaf's NVer is unchanged, so equal versions
            // produce no callbacks.
            if (currentChildren.getNVer() != prevChildren.getNVer()) {
                LinkedList<PoolNickname> added = new LinkedList<>();
                LinkedList<PoolNickname> removed = new LinkedList<>();
                LinkedList<PoolNickname> modified = new LinkedList<>();

                try {
                    PoolNickname.modifyCachedNickename(added, removed, modified, this.getSerialNumber());

                    if (!modified.isEmpty()) {
                        CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.MODIFY, CacheUpdater.CallBackType.POOLNICKNAME, modified.toArray(new PoolNickname[modified.size()]));
                        modified = null;
                    }

                    if (!removed.isEmpty()) {
                        CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.DELETE, CacheUpdater.CallBackType.POOLNICKNAME, removed.toArray(new PoolNickname[removed.size()]));
                        removed = null;
                    }

                    if (!added.isEmpty()) {
                        CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.ADD, CacheUpdater.CallBackType.POOLNICKNAME, added.toArray(new PoolNickname[added.size()]));
                        added = null;
                    }
                } catch (final WBEMException we) {
                    this.mLogger.log(Level.SEVERE, "Excpetion occurred trying to update Pool Nicknames: " + we, we);
                }
            }
        } else {
            this.mLogger.info("VerLeaf can not be null, current: " + currentChildren + ", prior: " + prevChildren);
        }
    }

    @Override
    public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren, Robj_interface_VerLeaf[] prevChildren) {
         // Positions are fixed: index 0 must hold the LDEV nickname leaf and index 1 the pool
         // nickname leaf, and an array with fewer than two elements fails here.
         this.checkLDevVersionDetails(currentChildren[0], prevChildren[0]);
        this.checkPoolVersionDetails(currentChildren[1], prevChildren[1]);
    }
}
