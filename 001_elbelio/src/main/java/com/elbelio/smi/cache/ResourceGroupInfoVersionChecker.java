/*
 * Tells listeners which resource-group memberships changed on one device. The constructor records
 * a baseline of every member per kind and registers for BASIC changes. Each checkVersionDetails
 * call reads the memberships again, diffs them with that baseline per kind, and passes the
 * additions and removals to the callbacks registered for that kind. After that it makes the new
 * read the baseline. Callbacks live in one static list shared by all instances, while each
 * instance keeps its own baseline.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.ResourceGroupInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import lanvivan.common.Robj_interface_VerLeaf;

/**
 * On a change of the BASIC branch, compares the members of the device's resource groups with those
 * of the previous check and tells the callbacks registered for a kind of member which members came
 * into or left a resource group.
 */
public class ResourceGroupInfoVersionChecker extends AbstractVersionChecker {

    /**
     * Receives, for one kind of member, the "member/rsgId" entries that appeared and disappeared
     * since the previous check; both sets are built afresh for each check.
     */
    public interface RSGUpdateCallback {
        void RSGUpdated(ResourceGroupInfo.SearchType type, TreeSet<String> addedElements, TreeSet<String> removedElements);
    }

    private static final class Registration {
        final ResourceGroupInfo.SearchType type;
        final RSGUpdateCallback callback;

        Registration(ResourceGroupInfo.SearchType type, RSGUpdateCallback callback) {
            this.type = type;
            this.callback = callback;
        }
    }

    /**
     * Static, so a callback registered for a kind is called by the checker of every device; the
     * copy-on-write list lets registration run while a check iterates it.
     */
    private static final List<Registration> callbacks = new CopyOnWriteArrayList<Registration>();

    /** Members ("member/rsgId") per kind, as of the previous check. */
    private final List<TreeSet<String>> prior = new ArrayList<TreeSet<String>>();

    public static void registerForRSGUpdates(ResourceGroupInfo.SearchType type, RSGUpdateCallback callback) {
        callbacks.add(new Registration(type, callback));
    }

    protected ResourceGroupInfoVersionChecker(String serialNum) {
        super(serialNum);
        try {
            // If this read fails, prior stays empty and the first check reports every current
            // member as added.
            prior.addAll(members());
        } catch (Throwable t) {
            mLogger.log(Level.SEVERE, "Unable to read resource groups of " + serialNum, t);
        }
        CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.BASIC, this);
    }

    private List<TreeSet<String>> members() throws Exception {
        List<TreeSet<String>> ret = new ArrayList<TreeSet<String>>();
        // One set per kind, appended in values() order, so index ordinal() in the result and in
        // prior is that kind's set.
        for (ResourceGroupInfo.SearchType type : ResourceGroupInfo.SearchType.values()) {
            TreeSet<String> set = new TreeSet<String>();
            for (ResourceGroupInfo rsg : ResourceGroupInfo.read(getSerialNumber())) {
                for (String member : rsg.getMembers(type)) {
                    // A member of groups 1 and 2 yields "m/1" and "m/2", so moving a member
                    // between groups shows as one removal plus one addition.
                    set.add(member + "/" + rsg.getId());
                }
            }
            ret.add(set);
        }
        return ret;
    }

    @Override
    public synchronized void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren, Robj_interface_VerLeaf[] prevChildren) {
        try {
            List<TreeSet<String>> current = members();
            for (ResourceGroupInfo.SearchType type : ResourceGroupInfo.SearchType.values()) {
                TreeSet<String> now = current.get(type.ordinal());
                TreeSet<String> before = prior.isEmpty() ? new TreeSet<String>() : prior.get(type.ordinal());
                // Example: before {a/1, b/1} and now {a/1, c/2} give added {c/2} and removed
                // {b/1}; equal sets skip both the log and the callbacks.
                TreeSet<String> added = new TreeSet<String>(now);
                added.removeAll(before);
                TreeSet<String> removed = new TreeSet<String>(before);
                removed.removeAll(now);
                if (added.isEmpty() && removed.isEmpty()) {
                    continue;
                }
                mLogger.log(Level.INFO, "Resource group {0} members added: {1}, removed: {2}", new Object[] {type, added, removed});
                for (Registration r : callbacks) {
                    if (r.type == type) {
                        r.callback.RSGUpdated(type, added, removed);
                    }
                }
            }
            // The baseline is replaced only after every kind is compared and notified; if the read
            // or a callback throws, prior keeps the old baseline and the next check diffs against
            // it again.
            prior.clear();
            prior.addAll(current);
        } catch (Throwable t) {
            mLogger.log(Level.SEVERE, "Unable to check resource groups of " + getSerialNumber(), t);
        }
    }
}
