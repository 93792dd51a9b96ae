/*
 * Exposes a replication-capabilities CIM class for a WBEM provider: one instance per managed
 * storage system, plus extrinsic methods that answer capability queries. enumerate and getInstance
 * build instances through generateInstance, which takes its key path from generateObjectPath,
 * whose InstanceID is the storage system name from createInstanceID. invokeMethod routes each
 * method name to an extrinsic_ handler that reads named input arguments, writes output arguments
 * in place and returns an UnsignedInteger32 status. GetSynchronizationSupported resolves the
 * LocalElement and OtherElement paths to DeviceNumber objects and passes them to
 * handleSnapOnSnapOrFastClone or handleNormalPair, which collect outputs in a list that is copied
 * out only on success.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.SnapshotInfo2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;

/**
 * Holds no per-request state; every method works from its arguments, the static action array and
 * the inherited mLogger.
 */
public class ReplicationServiceCapabilitiesInstrumentation extends BaseInstrumentation {

    /**
     * Published as SupportedAsynchronousActions in generateInstance, while
     * SupportedSynchronousActions gets an empty array. The same array object is passed to every
     * generated instance.
     */
    private static final UnsignedInteger16[] SYNC_ASYNC_ACTIONS = {
        ProviderConstants.UINT16_TWO,
        ProviderConstants.UINT16_FIVE};

    /**
     * Returns the storage system name from the cache's mapping container unchanged. It becomes the
     * only key, so two systems reporting the same name would produce the same InstanceID.
     */
    private String createInstanceID(final RMIObjectCache rmiObj) throws Exception {
        StringBuilder ret = new StringBuilder(rmiObj.getSMISMappingContainer().getStorageSystemName());
        return ret.toString();
    }

    /**
     * Walks every device returned for the InstanceID key and emits one item per device into iter.
     * The form depends on the flags: a reference through ri when ri is set, otherwise an object
     * path when deep is true, otherwise a full instance filtered by pls. ri is tested first, so a
     * reference request never produces instances.
     */
    @Override
    public void enumerate(final CustomCloseableIterator<?> iter,
            final CIMObjectPath op,
            final String[] pls,
            final String fql,
            final String fq,
            final boolean lazy,
            final boolean deep,
            final Hashtable<String, Object> kb,
            final ReferenceInfo ri) throws WBEMException {

        try {

            final List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", kb);

            for (final RMIObjectMapping device : devices) {

                if (null != ri) {

                    ri.addReference(iter, generateObjectPath(op, device.getRMIObject()));
                } else if (deep) {

                    iter.add(generateObjectPath(op, device.getRMIObject()));
                } else {

                    iter.add(generateInstance(op, pls, device.getRMIObject()));
                }
            }

        } catch (WBEMException we) {

            // The iterator is given the exception and closed before rethrowing, so its consumer
            // sees the failure rather than a normal end.
            if (null != iter) {

                iter.setException(we);
                iter.close();
            }

            throw we;
        } catch (Throwable th) {

            // Any non-WBEM error, including runtime errors from generateInstance, is wrapped as
            // CIM_ERR_FAILED with the original as cause, so callers only receive WBEMException.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);

            if (null != iter) {

                iter.setException(we);
                iter.close();
            }

            throw we;
        }

        // Reached only when the loop finished without throwing; both failure paths leave through
        // throw, so done() and close() are never both called here.
        if (null != iter) {

            iter.done();
        }
    }

    /**
     * Accepts only LocalOrRemote 2, Mode 2 and SyncType 7. For that combination it returns ZED and
     * writes SupportedReplicationTypes = SIX into outArgs[0]. Any other combination returns FIVE
     * and leaves outArgs untouched. Example: LocalOrRemote 2 and Mode 3 fail at the Mode check,
     * which logs that Mode must be 2.
     */
    private Object extrinsic_convertSyncTypeToReplicationType(
            CIMObjectPath op,
            CIMArgument<?>[] inArgs,
            CIMArgument<?>[] outArgs
    ) throws WBEMException {
        UnsignedInteger32 ret = null;
        UnsignedInteger16 localOrRemote = null;
        UnsignedInteger16 mode = null;
        UnsignedInteger16 syncType = null;

        // ret is never assigned inside the loop, so every argument is scanned and a repeated name
        // keeps its last value. Names match case-sensitively, unlike the equalsIgnoreCase matching
        // in getSynchronizationSupported. A value that is not an UnsignedInteger16 throws
        // ClassCastException, which invokeMethod does not catch.
        for (int x = 0; x < inArgs.length && ret == null; x++) {
            CIMArgument<?> arg = inArgs[x];
            String argName = arg.getName();
            if (argName.equals("LocalOrRemote")) {
                localOrRemote = (UnsignedInteger16) arg.getValue();
            } else if (argName.equals("Mode")) {
                mode = (UnsignedInteger16) arg.getValue();
            }

            if (argName.equals("SyncType")) {
                syncType = (UnsignedInteger16) arg.getValue();
            }

        }

        // The checks run in the order LocalOrRemote, Mode, SyncType, so only the first wrong value
        // is logged. A missing argument stays null and is logged as "null".
        if (localOrRemote != null && localOrRemote.intValue() == 2) {
            if (mode != null && mode.intValue() == 2) {
                // The empty branch is the success case: ret stays null, so the output step below
                // runs.
                if (syncType != null && syncType.intValue() == 7) {
                } else {
                    ret = ProviderConstants.UINT32_FIVE;
                    mLogger.severe("SyncType has value "
                            + syncType
                            + " but this method requires a value of 7");
                }
            } else {
                ret = ProviderConstants.UINT32_FIVE;
                mLogger.severe("Mode has value "
                        + mode
                        + " but this method requires a value of 2");
            }
        } else {
            ret = ProviderConstants.UINT32_FIVE;
            mLogger.severe("LocalOrRemote has value "
                    + localOrRemote
                    + " but this method requires a value of 2");
        }

        // ret is still null only when all three inputs matched.
        if (ret == null) {
            //pass the type to convert the out arguments
            CIMArgument<UnsignedInteger16> outVal = new CIMArgument<UnsignedInteger16>(
                    "SupportedReplicationTypes",
                    CIMDataType.UINT16_T,
                    ProviderConstants.UINT16_SIX
            );

            // outArgs needs at least one slot. A null or empty array turns an otherwise valid
            // request into status FIVE.
            if (outArgs != null && outArgs.length > 0) {
                //we only need the first one, all other should be null
                outArgs[0] = outVal;
                ret = ProviderConstants.UINT32_ZED;
            } else {
                ret = ProviderConstants.UINT32_FIVE;
                mLogger.severe("invalid out arguments in ConvertSyncTypeToReplicationType, outArgs:\n"
                        + Arrays.toString(outArgs));
            }
        }

        return ret;
    }

    /**
     * Reverses the conversion above. Only ReplicationType 6 is accepted, and it yields SyncType 7,
     * Mode 2 and LocalOrRemote 2 in outArgs[0..2], which is exactly the triple the other
     * conversion accepts.
     */
    private Object extrinsic_convetReplicationTypeToSyncType(
            CIMObjectPath op,
            CIMArgument<?>[] inArgs,
            CIMArgument<?>[] outArgs
    ) {
        UnsignedInteger32 ret = null;
        UnsignedInteger16 replicationType = null;

        for (int x = 0; x < inArgs.length && ret == null; x++) {
            CIMArgument<?> arg = inArgs[x];
            // we only check this version
            if (arg.getName().equals("ReplicationType")) {
                replicationType = (UnsignedInteger16) arg.getValue();
            }
        }

        // A missing ReplicationType is null and fails here, so the output arguments are touched
        // only for the single accepted value.
        if (replicationType == null || replicationType.intValue() != 6) {
            ret = ProviderConstants.UINT32_FIVE;
            mLogger.severe("ReplicationType has value "
                    + replicationType
                    + " but this method requires a value of 6");
        }

        if (ret == null) {
            //pass the type to convert the out arguments
            if (outArgs != null && outArgs.length >= 3) {
                // Needs at least three slots in outArgs. With fewer slots nothing is written and
                // FIVE is returned.
                outArgs[0] = new CIMArgument<UnsignedInteger16>(
                        "SyncType",
                        CIMDataType.UINT16_T,
                        ProviderConstants.UINT16_SEVEN
                );
                outArgs[1] = new CIMArgument<UnsignedInteger16>(
                        "Mode",
                        CIMDataType.UINT16_T,
                        ProviderConstants.UINT16_TWO
                );
                outArgs[2] = new CIMArgument<UnsignedInteger16>(
                        "LocalOrRemote",
                        CIMDataType.UINT16_T,
                        ProviderConstants.UINT16_TWO
                );
                ret = ProviderConstants.UINT32_ZED;
            } else {
                ret = ProviderConstants.UINT32_FIVE;
                mLogger.severe("invalid out arguments in ConvertReplicationTypeToSyncType, outArgs:\n"
                        + Arrays.toString(outArgs));
            }
        }

        return ret;
    }

    /**
     * Ignores op and inArgs and always reports the single feature ONE with status ZED. It writes
     * outArgs[0] without checking, so outArgs must be non-null with at least one slot.
     */
    private Object extrinsic_getSupportedCompressionFeatures(
            CIMObjectPath op,
            CIMArgument<?>[] inArgs,
            CIMArgument<?>[] outArgs
    ) {

        outArgs[0] = new CIMArgument<UnsignedInteger16[]>(
                "SupportedStorageCompressionFeatures",
                CIMDataType.UINT16_ARRAY_T,
                new UnsignedInteger16[]{ProviderConstants.UINT16_ONE}
        );

        return ProviderConstants.UINT32_ZED;

    }

    /**
     * Answers only for ReplicationType 6. outArgs[0] lists copy states TWO to FIVE, and outArgs[1]
     * is a parallel Boolean array in which HostAccessible[i] belongs to SupportedCopyStates[i];
     * here only FOUR is host-accessible. Both arrays must keep the same length when states are
     * added.
     */
    private Object extrinsic_getSupportedCopyStates(
            CIMObjectPath op,
            CIMArgument<?>[] inArgs,
            CIMArgument<?>[] outArgs
    ) {

        UnsignedInteger32 ret = null;
        UnsignedInteger16 replicationType = null;

        for (int x = 0; x < inArgs.length && ret == null; x++) {
            CIMArgument<?> arg = inArgs[x];
            // we only check this version
            if (arg.getName().equals("ReplicationType")) {
                replicationType = (UnsignedInteger16) arg.getValue();
            }
        }

        if (replicationType == null || replicationType.intValue() != 6) {
            ret = ProviderConstants.UINT32_FIVE;
            mLogger.severe("ReplicationType has value "
                    + replicationType
                    + " but this method requires a value of 6");
        }

        if (ret == null) {
            //pass the type to convert the out arguments
            if (outArgs != null && outArgs.length >= 2) {
                // Requires two slots in outArgs. With one or none the request fails with FIVE even
                // though the ReplicationType was valid.
                outArgs[0] = new CIMArgument<UnsignedInteger16[]>(
                        "SupportedCopyStates",
                        CIMDataType.UINT16_ARRAY_T,
                        new UnsignedInteger16[]{
                    ProviderConstants.UINT16_TWO,
                    ProviderConstants.UINT16_THREE,
                    ProviderConstants.UINT16_FOUR,
                    ProviderConstants.UINT16_FIVE
                }
                );

                outArgs[1] = new CIMArgument<Boolean[]>(
                        "HostAccessible",
                        CIMDataType.BOOLEAN_ARRAY_T,
                        new Boolean[]{false, false, true, false}
                );
                ret = ProviderConstants.UINT32_ZED;
            } else {
                ret = ProviderConstants.UINT32_FIVE;
                mLogger.severe("invalid out arguments in GetSupportedCopyStates, outArgs:\n"
                        + Arrays.toString(outArgs));
            }

        }

        return ret;
    }

    /**
     * Same shape as the copy-state handler, but it accepts ReplicationType 7 and returns the
     * feature list NINE and TWELVE in outArgs[0].
     */
    private Object extrinsic_getSupportedFeatures(
            CIMObjectPath op,
            CIMArgument<?>[] inArgs,
            CIMArgument<?>[] outArgs
    ) {

        UnsignedInteger32 ret = null;
        UnsignedInteger16 replicationType = null;

        for (int x = 0; x < inArgs.length && ret == null; x++) {
            CIMArgument<?> arg = inArgs[x];
            // we only check this version
            if (arg.getName().equals("ReplicationType")) {
                replicationType = (UnsignedInteger16) arg.getValue();
            }
        }

        if (replicationType == null || replicationType.intValue() != 7) {
            ret = ProviderConstants.UINT32_FIVE;
            mLogger.severe("ReplicationType has value "
                    + replicationType
                    + " but this method requires a value of 7");
        }

        if (ret == null) {
            //pass the type to convert the out arguments
            if (outArgs != null && outArgs.length >= 1) {
                outArgs[0] = new CIMArgument<UnsignedInteger16[]>(
                        "Features",
                        CIMDataType.UINT16_ARRAY_T,
                        new UnsignedInteger16[]{
                    ProviderConstants.UINT16_NINE,
                    ProviderConstants.UINT16_TWELVE}
                );
                ret = ProviderConstants.UINT32_ZED;
            } else {
                ret = ProviderConstants.UINT32_FIVE;
                mLogger.severe("invalid out arguments in GetSupportedFeatures, outArgs:\n"
                        + Arrays.toString(outArgs));
            }

        }

        return ret;
    }

    /**
     * Accepts only ReplicationType 7 and returns a one-element SupportedOperations array holding
     * 19.
     */
    private Object extrinsic_getSupportedOperations(
            CIMObjectPath op,
            CIMArgument<?>[] inArgs,
            CIMArgument<?>[] outArgs
    ) {

        UnsignedInteger32 ret = null;
        UnsignedInteger16 replicationtype = null;

        for (int x = 0; x < inArgs.length && ret == null; x++) {
            CIMArgument<?> arg = inArgs[x];
            // we only check this version
            if (arg.getName().equals("ReplicationType")) {
                replicationtype = (UnsignedInteger16) arg.getValue();
            }
        }

        // Any other or missing ReplicationType returns FIVE before outArgs is inspected.
        if (replicationtype == null || replicationtype.intValue() != 7) {
            ret = ProviderConstants.UINT32_FIVE;
            mLogger.severe("ReplicationType has value "
                    + replicationtype
                    + " but this method requires a value of 7");
        }

        if (ret == null) {

            if (outArgs != null && outArgs.length >= 1) {
                outArgs[0] = new CIMArgument<UnsignedInteger16[]>(
                        "SupportedOperations",
                        CIMDataType.UINT16_ARRAY_T,
                        new UnsignedInteger16[]{
                    new UnsignedInteger16(19)} //0x0013
                );
                ret = ProviderConstants.UINT32_ZED;
            } else {
                ret = ProviderConstants.UINT32_FIVE;
                mLogger.severe("invalid out arguments in GetSupportedOperations, outArgs:\n"
                        + Arrays.toString(outArgs));
            }

        }

        return ret;
    }

    /**
     * Decides whether LocalElement, optionally paired with OtherElement, can be synchronized. It
     * resolves both paths to DeviceNumber objects, validates MethodName, then routes the pair.
     * When OtherElement is present and neither volume answers isQSVvol(), the pair goes to the
     * snap-on-snap check; otherwise it goes to handleNormalPair. Lookup exceptions return FOUR,
     * unresolvable elements and bad parameters return FIVE, and success returns ZED with the
     * collected outputs copied into outArgs.
     */
    private Object extrinsic_getSynchronizationSupported(
            final CIMObjectPath op,
            final CIMArgument<?>[] inArgs,
            final CIMArgument<?>[] outArgs
    ) throws WBEMException {

        // Starts as ZED, but every path below either reassigns it or returns early.
        UnsignedInteger32 ret = ProviderConstants.UINT32_ZED;

        DeviceNumber localDN = null;
        DeviceNumber otherDN = null;
        // -1 marks MethodName as absent. A present MethodName can only be 2 past the loop, because
        // any other value returns FIVE as soon as it is read.
        int methodName = -1;

        // Arguments are matched case-insensitively and processed in order. Any failure returns at
        // once, so later arguments are not examined. A repeated LocalElement or OtherElement
        // overwrites the earlier device.
        for (final CIMArgument<?> arg : inArgs) {

            if (arg.getName().equalsIgnoreCase("LocalElement")) {

                final CIMObjectPath obj = (CIMObjectPath) arg.getValue();

                try {

                    localDN = ProviderLibs.getDeviceNumberFromOP(obj);

                    if (null == localDN) {

                        mLogger.log(Level.SEVERE, "Could not find Volume for LocalElement: {0}", obj);
                        return ProviderConstants.UINT32_FIVE;
                    }
                } catch (final WBEMException we) {

                    mLogger.log(Level.SEVERE, "Error getting Volume for LocalElement: " + obj, we);
                    return ProviderConstants.UINT32_FOUR;
                } catch (final Throwable e) {

                    // Follows getCause() to the end, so the log shows the innermost error rather
                    // than a wrapper.
                    Throwable t = e;
                    
                    while (null != t.getCause()) {
                        
                        t = t.getCause();
                    }

                    mLogger.log(Level.SEVERE, "Unexpected error getting Volume for LocalElement: " + obj, t);
                    return ProviderConstants.UINT32_FOUR;
                }

            } else if (arg.getName().equalsIgnoreCase("OtherElement")) {

                final CIMObjectPath obj = (CIMObjectPath) arg.getValue();

                try {

                    otherDN = ProviderLibs.getDeviceNumberFromOP(obj);

                    if (null == otherDN) {

                        mLogger.log(Level.SEVERE, "Could not find Volume for OtherElement: {0}", obj);
                        return ProviderConstants.UINT32_FIVE;
                    }

                } catch (final WBEMException we) {

                    mLogger.log(Level.SEVERE, "Error getting Volume for OtherElement: " + obj, we);
                    return ProviderConstants.UINT32_FOUR;
                } catch (final Throwable e) {

                    // Same root-cause unwrapping as for LocalElement.
                    Throwable t = e;

                    while (null != t.getCause()) {

                        t = t.getCause();
                    }

                    mLogger.log(Level.SEVERE, "Unexpected error getting Volume for OtherElement: " + obj, t);
                    return ProviderConstants.UINT32_FOUR;
                }
            }

            if (arg.getName().equalsIgnoreCase("MethodName")) {

                // "5  ;/*If "MethodName" is set to "Replicate", the "Mode" or "Policy" parameters for the ReplicateCopy method are provided. These, along with the
                // requested "WaitTime", are used to determine synchronization support.*/
                // "0  ;/*If "MethodName" is not set to "Replicate", the answer is defined by the criteria in the requested "Localelement" and "OtherElement".*/
                // "2  ;/*If "MethodName" is set to "RepicateElement", the "Mode" or "Policy" parameters for the ReplicateElement method are provided. These, along with the
                //requested "WaitTime", are used to determine synchronization support.*/
                final UnsignedInteger16 meth = (UnsignedInteger16) arg.getValue();

                // MethodName is optional; when it is given as 2, OtherElement may be omitted.
                methodName = meth.intValue();

                if (2 != methodName) {

                    mLogger.log(Level.SEVERE, "'MethodName' must be 2 but was {0}", methodName);
                    return ProviderConstants.UINT32_FIVE;
                }
            }
        }

        // LocalElement is required in every case, and without MethodName an OtherElement is also
        // required. The valid inputs are therefore LocalElement with OtherElement, or LocalElement
        // with MethodName 2 and an optional OtherElement.
        if (null == localDN) {

            mLogger.log(Level.SEVERE, "'LocalElement' can not be null");
            return ProviderConstants.UINT32_FIVE;
        } else if ((- 1 == methodName)
                && (null == otherDN)) {

            mLogger.log(Level.SEVERE, "Must specify 'OtherElement' if 'MethodName' is not specified");
            return ProviderConstants.UINT32_FIVE;
        }

        // Outputs are collected here and copied only on ZED, so a failing handler leaves outArgs
        // untouched. Modes, holding the single value TWO, is always the first entry.
        final List<CIMArgument<?>> out = new ArrayList<CIMArgument<?>>();

        out.add(new CIMArgument<UnsignedInteger16[]>(
                "Modes",
                CIMDataType.UINT16_ARRAY_T,
                new UnsignedInteger16[]{
                    ProviderConstants.UINT16_TWO
                }));

        // The inner condition repeats the outer QSV tests, so within this branch only the AOU test
        // decides. Example: OtherElement is given, neither volume is QSV, and LocalElement
        // isAOUVol(), so the pair goes to the snap-on-snap or fast-clone check. If neither volume
        // is AOU, the result is FIVE.
        if ((null != otherDN)
                && (! otherDN.isQSVvol())
                && (! localDN.isQSVvol())) {

            if ((! localDN.isQSVvol())
                    && (! otherDN.isQSVvol())
                    && ((localDN.isAOUVol())
                    || (otherDN.isAOUVol()))) {

                ret = handleSnapOnSnapOrFastClone(localDN, otherDN, out);
            } else {

                mLogger.log(Level.SEVERE, "'LocalElement' or 'OtherElement' must be a Snapshot or DP V-Vol{0}Local:{1}{0}Other:", new Object[]{System.lineSeparator(), localDN, otherDN});
                ret = ProviderConstants.UINT32_FIVE;
            }
        } else {

            // otherDN can be null here only when MethodName was 2.
            ret = handleNormalPair(localDN, otherDN, out);
        }

        if (ProviderConstants.UINT32_ZED.equals(ret)) {

            // outArgs must have room for every collected entry, which is at most three (Modes,
            // LocalElementRole, SyncTypes). Slots beyond out.size() keep whatever the caller
            // passed.
            System.arraycopy(out.toArray(new CIMArgument<?>[out.size()]), 0, outArgs, 0, out.size());
        }

        return ret;
    }

    /**
     * Builds the full instance on the key path from generateObjectPath, so extraData must hold one
     * RMIObjectCache. Every instance carries the same fixed capability values, and only InstanceID
     * varies by storage system. pls then narrows the returned properties.
     */
    @Override
    public CIMInstance generateInstance(final CIMObjectPath CIMOP,
            final String[] pls,
            final Object... extraData) throws Exception {

        final CIMObjectPath ret = generateObjectPath(CIMOP, extraData);

        // keys[0] is the InstanceID property, the only key generateObjectPath creates.
        final CIMProperty<?>[] keys = ret.getKeys();

        // class name without the "HITACHI_" prefix
        final String RepSrvcStr = "HITACHI_ReplicationServiceCapabilities".substring("HITACHI_".length());

        // ElementName, Caption and Description all share the shortened class name. Synchronous
        // actions are published empty, while asynchronous actions use the shared static array.
        final CIMProperty<?>[] props = new CIMProperty<?>[]{

            keys[0],
            new CIMProperty("SupportedSynchronousActions",
            CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[0], false),
            new CIMProperty("SupportedAsynchronousActions",
            CIMDataType.UINT16_ARRAY_T, SYNC_ASYNC_ACTIONS, false),
            new CIMProperty("SupportedReplicationTypes",
            CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]{ProviderConstants.UINT16_SIX, ProviderConstants.UINT16_TEN}, false),
            new CIMProperty("SupportedStorageObjects",
            CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]{ProviderConstants.UINT16_TWO}, false),
            new CIMProperty("ElementName",
            CIMDataType.STRING_T, RepSrvcStr, false),
            new CIMProperty("Caption",
            CIMDataType.STRING_T, RepSrvcStr, false),
            new CIMProperty("Description",
            CIMDataType.STRING_T, RepSrvcStr, false)
        };

        return new CIMInstance(ret, (CIMProperty[]) props).filterProperties(pls);
    }

    /**
     * @param CIMOP object path
     * @param extraData VARARGS parameters: (1) RMIObjectCache of the storage system
     *
     * @return A CIMObjectPath for the HITACHI_ReplicationServiceCapabilities instance.
     *
     * @throws Exception
     */
    @Override
    public CIMObjectPath generateObjectPath(final CIMObjectPath CIMOP,
            final Object... extraData) throws Exception {

        // extraData is checked against the expected single RMIObjectCache type before the cast
        // below.
        ProviderLibs.validateVARArgs(new Class<?>[]{RMIObjectCache.class},
                extraData,
                "HITACHI_ReplicationServiceCapabilities");

        final RMIObjectCache rmiObj = (RMIObjectCache) extraData[0];

        final String instID = createInstanceID(rmiObj);

        // InstanceID is the only property and is flagged as a key. Scheme, host, port, namespace
        // and schema name are copied from the request path, so the result addresses the same
        // server.
        final CIMProperty<?>[] keys = {
            new CIMProperty("InstanceID",
            CIMDataType.STRING_T, instID, true)};

        return new CIMObjectPath(CIMOP.getScheme(),
                CIMOP.getHost(),
                CIMOP.getPort(),
                CIMOP.getNamespace(),
                "HITACHI_ReplicationServiceCapabilities",
                (CIMProperty[]) keys,
                CIMOP.getXmlSchemaName());

    }

    /**
     * Resolves the device from the InstanceID in the request path and rebuilds its instance,
     * passing null rather than pls as the property list. The instance is returned only when the
     * rebuilt InstanceID equals the requested one, ignoring case; otherwise the method throws
     * CIM_ERR_NOT_FOUND.
     */
    @Override
    public CIMInstance getInstance(final CIMObjectPath CIMOP,
            final String[] pls) throws WBEMException {

        // Called outside the try, so its exceptions pass through without being wrapped in
        // CIM_ERR_FAILED.
        final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(CIMOP, "InstanceID");

        try {

            final CIMInstance ret = generateInstance(CIMOP, null, device.getRMIObject());

            if (((String) ret.getPropertyValue("InstanceID")).equalsIgnoreCase((String) CIMOP.getKey("InstanceID").getValue())) {

                return ret;
            }

        } catch (final WBEMException we) {

            throw we;
        } catch (final Throwable th) {

            // Non-WBEM errors, such as a request path without an InstanceID key, whose null key
            // fails on getValue(), become CIM_ERR_FAILED.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }

        // Reached only when the rebuilt InstanceID differs from the requested one.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, CIMOP.toString());
    }

    /**
     * Handles every case not routed to the snap-on-snap check. LocalElement is first tested as a
     * source (isValid 0), then as a target through isNormalTargetCandidate, and otherwise the
     * result is FIVE. The source path appends LocalElementRole and SyncTypes; the target path
     * appends only LocalElementRole THREE.
     */
    private UnsignedInteger32 handleNormalPair(
            final DeviceNumber localDN,
            final DeviceNumber otherDN,
            final List<CIMArgument<?>> out
    ) throws WBEMException {

        UnsignedInteger32 ret = ProviderConstants.UINT32_ZED;

        // 0 means LocalElement can act as a source. Any non-zero value sends control to the target
        // test.
        int isValid;

        try {

            // A QSV LocalElement with no OtherElement, or with a non-QSV one, counts as a valid
            // source only if it has paths and any given OtherElement also has paths.
            if (localDN.isQSVvol()
                    && ((null == otherDN)
                    || (! otherDN.isQSVvol()))) {

                if (localDN.hasPaths()
                        && ((null == otherDN)
                        || ((otherDN.hasPaths())))) {

                    isValid = 0; // no error
                } else {

                    // Names OtherElement when LocalElement has paths, since then only OtherElement
                    // can have failed the test.
                    mLogger.log(Level.SEVERE, "{0} returned error {1} (\"Invalid_Parameter\") because the {2} does not have any paths", new Object[]{"GetSynchronizationSupported",
                        5,
                        (localDN.hasPaths()
                        ? "OtherElement"
                        : "LocalElement")});

                    isValid = 5;
                }

            } else {

                // The flag is true when LocalElement's volume type is 0, false when there is no
                // OtherElement, and otherwise whether OtherElement isQSVvol(). Example: volType 3
                // with a QSV OtherElement passes true.
                isValid = ReplicationServiceInstrumentation.validateSourceElement(localDN, (0 == localDN.getVolType())
                        ? true
                        : (null == otherDN)
                        ? false
                        : otherDN.isQSVvol(), "GetSynchronizationSupported");
            }

        } catch (final Exception e) {

            // Any exception in the checks is treated as an invalid source and falls through to the
            // target test rather than failing outright.
            isValid = 5;
            mLogger.log(Level.SEVERE, "Exception determining if DN (" + localDN.getDn() + ") is a valid source volume", e);
        }

        // For a valid source with an OtherElement, isNormalTargetCandidate gets the QSV volume of
        // the pair as target and the other as source, so the check works whichever element is
        // local. Example: a non-QSV LocalElement with a QSV OtherElement makes OtherElement the
        // target and LocalElement the source.
        if (0 == isValid) {
            // valid source

            if ((null != otherDN)
                    && (! isNormalTargetCandidate(localDN.isQSVvol()
                    ? localDN
                    : otherDN, localDN.isQSVvol()
                    ? otherDN
                    : localDN))) {

                mLogger.log(Level.SEVERE, "LocalElment, \"{0}\", is a {1} but OtherElement, \"{2}\", is not a {3}", new Object[]{
                    localDN.getDn(), (localDN.isQSVvol())
                    ? "target"
                    : "source",
                    otherDN.getDn(), (! otherDN.isQSVvol())
                    ? "source"
                    : "target",});

                ret = ProviderConstants.UINT32_FIVE;
            } else {

                // The role is TWO for a non-QSV LocalElement and THREE for a QSV one.
                out.add(new CIMArgument<UnsignedInteger16[]>(
                        "LocalElementRole",
                        CIMDataType.UINT16_ARRAY_T,
                        new UnsignedInteger16[]{(! localDN.isQSVvol())
                            ? ProviderConstants.UINT16_TWO
                            : ProviderConstants.UINT16_THREE}));

                final UnsignedInteger16[] syncTypes;

                // A non-AOU LocalElement gets SEVEN only. An AOU LocalElement with paths gets
                // SEVEN and EIGHT without an OtherElement, SEVEN with a QSV OtherElement, and
                // EIGHT otherwise. An AOU LocalElement without paths gets EIGHT.
                if (! localDN.isAOUVol()) {

                    syncTypes = new UnsignedInteger16[]{ProviderConstants.UINT16_SEVEN};
                } else if (localDN.hasPaths()) {

                    if (null == otherDN) {

                        syncTypes = new UnsignedInteger16[]{ProviderConstants.UINT16_SEVEN, ProviderConstants.UINT16_EIGHT};
                    } else if (otherDN.isQSVvol()) {

                        syncTypes = new UnsignedInteger16[]{ProviderConstants.UINT16_SEVEN};
                    } else {

                        syncTypes = new UnsignedInteger16[]{ProviderConstants.UINT16_EIGHT};
                    }
                } else {

                    syncTypes = new UnsignedInteger16[]{ProviderConstants.UINT16_EIGHT};
                }

                out.add(new CIMArgument<UnsignedInteger16[]>(
                        "SyncTypes",
                        CIMDataType.UINT16_ARRAY_T,
                        syncTypes));
            }
        } else if (isNormalTargetCandidate(localDN, null)) {
            // valid target

            if ((null != otherDN)
                    && (! otherDN.isTargetCandidate())) {

                // A given OtherElement must satisfy its own isTargetCandidate() here.
                mLogger.log(Level.SEVERE, "LocalElment, {0}, is a target but OtherElement, {1}, is not a source", new Object[]{localDN.getDn(), otherDN.getDn()});
                ret = ProviderConstants.UINT32_FIVE;
            } else {

                // LocalElement failed as a source but passed as a target. That check ran without a
                // source, so no size comparison was made, and no SyncTypes entry is added.
                out.add(new CIMArgument<UnsignedInteger16[]>(
                        "LocalElementRole",
                        CIMDataType.UINT16_ARRAY_T,
                        new UnsignedInteger16[]{ProviderConstants.UINT16_THREE}));
            }
        } else {

            // Neither source nor target: FIVE, with only Modes collected, which the caller
            // discards.
            mLogger.log(Level.SEVERE, "'LocalElement', {0}, is niether a source or target", localDN.getDn());
            ret = ProviderConstants.UINT32_FIVE;
        }

        return ret;
    }

    /**
     * Checks that OtherElement can become a snapshot-on-snapshot or fast-clone partner of
     * LocalElement: a different device, identical size in KB, and OtherElement unpaired. On
     * success it appends LocalElementRole and SyncTypes SEVEN and EIGHT and returns ZED.
     */
    private UnsignedInteger32 handleSnapOnSnapOrFastClone(
            final DeviceNumber localDN,
            final DeviceNumber otherDN,
            final List<CIMArgument<?>> out) {

        // FOUR is only a default; every branch below assigns its own status.
        UnsignedInteger32 ret = ProviderConstants.UINT32_FOUR;

        // Identical devices are rejected first, before any size or pairing lookup.
        if (otherDN.getDn() != localDN.getDn()) {

            if (otherDN.getNumOfKBytes() == localDN.getNumOfKBytes()) {

                boolean isUnPaired = true;

                try {

                    // The second argument is FALSE here but TRUE in isNormalTargetCandidate. The
                    // initial true of isUnPaired never decides anything, because an exception
                    // skips the branch entirely.
                    isUnPaired = SnapshotInfo2.isVolumeUnpaired(otherDN, Boolean.FALSE);

                    if (isUnPaired) {

                        mLogger.log(Level.FINE, "'OtherElement' can be Snap On Snap or FastClone of 'LocalElement' {0}{1}{0}{2}", new Object[]{System.lineSeparator(), otherDN, localDN});

                        // The role is TWO and THREE when both volumes are AOU, THREE when only
                        // LocalElement is AOU, and TWO otherwise. In the last case only
                        // OtherElement is AOU, since the caller requires at least one AOU volume.
                        out.add(new CIMArgument<UnsignedInteger16[]>(
                                "LocalElementRole",
                                CIMDataType.UINT16_ARRAY_T,
                                ((localDN.isAOUVol())
                                && (otherDN.isAOUVol())
                                ? new UnsignedInteger16[]{ProviderConstants.UINT16_TWO, ProviderConstants.UINT16_THREE}
                                : ((localDN.isAOUVol())
                                ? new UnsignedInteger16[]{ProviderConstants.UINT16_THREE}
                                : new UnsignedInteger16[]{ProviderConstants.UINT16_TWO}))
                        ));

                        out.add(new CIMArgument<UnsignedInteger16[]>(
                                "SyncTypes",
                                CIMDataType.UINT16_ARRAY_T,
                                new UnsignedInteger16[]{ProviderConstants.UINT16_SEVEN, ProviderConstants.UINT16_EIGHT}
                        ));

                        ret = ProviderConstants.UINT32_ZED;
                    } else {

                        mLogger.log(Level.SEVERE, "'OtherElement' must be unpaired {0}{1}", new Object[]{System.lineSeparator(), otherDN});
                        ret = ProviderConstants.UINT32_FIVE;
                    }

                } catch (final WBEMException e) {

                    // Only WBEMException is caught here; other runtime exceptions travel up
                    // through invokeMethod to its caller.
                    mLogger.log(Level.SEVERE, "Error determining if 'OtherElement' is already paired{0}{1}", new Object[]{System.lineSeparator(), otherDN});
                    ret = ProviderConstants.UINT32_FOUR;
                }

            } else {

                mLogger.log(Level.SEVERE, "'LocalElement' must be the same size as 'OtherElement'{0}{1}{0}{2}", new Object[]{System.lineSeparator(), localDN, otherDN});
                ret = ProviderConstants.UINT32_FIVE;
            }
        } else {

            mLogger.log(Level.SEVERE, "'LocalElement' can not be the same as 'OtherElement'{0}{1}{0}{2}", new Object[]{System.lineSeparator(), localDN, otherDN});
            ret = ProviderConstants.UINT32_FIVE;
        }

        return ret;
    }

    /**
     * Dispatches by method name, ignoring case, to the matching extrinsic handler and returns its
     * status object. Unknown names throw CIM_ERR_METHOD_NOT_FOUND, and exceptions from the
     * handlers are not caught here.
     */
    public Object invokeMethod(
            CIMObjectPath op,
            String methodName,
            CIMArgument<?>[] inArgs,
            CIMArgument<?>[] outArgs
    ) throws WBEMException {
        Object oRet = null;

        // Checked before dispatch, so every method needs at least one input argument, including
        // GetSupportedStorageCompressionFeatures, which ignores its inputs. For the same reason,
        // an unknown method name with no inputs gets FIVE rather than METHOD_NOT_FOUND.
        if (inArgs == null || inArgs.length == 0) {
            mLogger.log(Level.WARNING, "input arguments are null or empty");
            return ProviderConstants.UINT32_FIVE;
        }

        if ("ConvertSyncTypeToReplicationType".equalsIgnoreCase(methodName)) {
            oRet = extrinsic_convertSyncTypeToReplicationType(op, inArgs, outArgs);
        } else if ("ConvertReplicationTypeToSyncType".equalsIgnoreCase(methodName)) {
            oRet = extrinsic_convetReplicationTypeToSyncType(op, inArgs, outArgs);
        } else if ("GetSupportedCopyStates".equalsIgnoreCase(methodName)) {
            oRet = extrinsic_getSupportedCopyStates(op, inArgs, outArgs);
        } else if ("GetSupportedFeatures".equalsIgnoreCase(methodName)) {
            oRet = extrinsic_getSupportedFeatures(op, inArgs, outArgs);
        } else if ("GetSupportedOperations".equalsIgnoreCase(methodName)) {
            oRet = extrinsic_getSupportedOperations(op, inArgs, outArgs);
        } else if ("GetSupportedStorageCompressionFeatures".equalsIgnoreCase(methodName)) {
            oRet = extrinsic_getSupportedCompressionFeatures(op, inArgs, outArgs);
        } else if ("GetSynchronizationSupported".equalsIgnoreCase(methodName)) {
            oRet = extrinsic_getSynchronizationSupported(op, inArgs, outArgs);
        } else {
            throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND, "HITACHI_ReplicationServiceCapabilities doesn't know the method: " + methodName);
        }

        return oRet;
    }

    /**
     * True when targetDN isQSVvol(), has paths and is unpaired, and, if sourceDN is given, when
     * sourceDN also has paths and the same size in KB. Example: a 1048576 KB target and a 2097152
     * KB source give false with an INFO log. NullPointerException and WBEMException are logged and
     * yield false.
     */
    private boolean isNormalTargetCandidate(final DeviceNumber targetDN, final DeviceNumber sourceDN) {

        boolean ret = false;

        try {

            // All three properties are read before the test, so the SEVERE log can report each of
            // them.
            final boolean isQSVvol = targetDN.isQSVvol();
            final boolean hasPaths = targetDN.hasPaths();

            final boolean isUnpaired = SnapshotInfo2.isVolumeUnpaired(targetDN, Boolean.TRUE);

            if (isQSVvol
                    && hasPaths
                    && isUnpaired) {

                if (null != sourceDN) {

                    if (sourceDN.hasPaths()) {

                        if (targetDN.getNumOfKBytes() == sourceDN.getNumOfKBytes()) {

                            ret = true;
                        } else {

                            mLogger.log(Level.INFO, "Target volume, {0}, is not the same size as source volume, {1}", new Object[]{targetDN.getDn(), sourceDN.getDn()});
                        }
                    } else {

                        mLogger.log(Level.INFO, "Source volume, {0}, has no LU paths and can not be used.", sourceDN.getDn());
                    }
                } else {

                    ret = true;
                }

            } else {

                mLogger.log(Level.SEVERE, "Volume, {0}, is not a valid target. isQSVvol: {1}, hasPaths: {2}, isUnpaired: {3}", new Object[]{targetDN.getDn(), isQSVvol, hasPaths, isUnpaired});
            }

        } catch (final NullPointerException npe) {

            // Receives any NullPointerException raised inside the try, and logs it under this
            // message.
            mLogger.log(Level.SEVERE, "Target DN is null", npe);
        } catch (final WBEMException e) {

            // sourceDN may be null here, in which case the concatenation prints it as "null".
            mLogger.log(Level.SEVERE, "Exception determining if DN (" + targetDN.getDn() + ") is a valid target for " + sourceDN, e);
        }

        return ret;
    }
}
