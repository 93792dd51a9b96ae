/*
 * Provides shared helpers for CIM providers that rewrite instances and object paths before
 * returning them. It can set the SystemName key to the server host or to "unknown", move reference
 * values onto a given scheme, host, port and namespace, add a configured InstallDate, and filter
 * instance streams through a query. Most helpers build new CIMObjectPath and CIMInstance objects
 * instead of changing their input. The stream variants drain a CloseableIterator into a
 * CloseableAddableIterator and call done() before returning it. All state is static and shared by
 * every subclass: initialize() stores the handle used by instanceExists and the repository used by
 * isTypeOf, so it must run before either.
 */
package com.ws.wbem.jserver.profiles.common;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.CIMRepository;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.query.WBEMQuery;
import com.ws.wbem.query.WBEMQueryLanguageFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMDateTime;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

import org.wbemservices.wbem.repository.PSRlogImpl;

/**
 * Declares no abstract methods; subclasses inherit the default close() and invokeMethod() and
 * override what they support.
 */
public abstract class WSBaseProvider {

    /**
     * Property name matched case-sensitively by checkInstallDate through getPropertyValue and
     * getProperty.
     */
    private static final String CPN_INSTALLDATE = "InstallDate";

    /**
     * Key name that the SystemName helpers look for with an exact, case-sensitive String.equals.
     */
    private static final String CPN_SYSTEMNAME = "SystemName";

    /**
     * Guards the one-time repository lookup in initialize; being static, it is set once for every
     * subclass that shares this class.
     */
    private static boolean mInitialized = false;

    // Unknown system name string
    protected static final String UNKNOWN = "unknown";

    /**
     * Repository used by isTypeOf to list class names; it stays null until initialize runs while
     * the build property is not "true".
     */
    protected static CIMRepository mInternalProvider;

    /**
     * Handle from the most recent initialize call; shared by all subclasses, so a later call
     * replaces it for every provider. instanceExists depends on it.
     */
    protected static ProviderHandle mHandle;

    protected static Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");

    /**
     * Only continueOnError=true is rejected, with the continuation-on-error-not-supported error;
     * the filter language and query are accepted without being inspected.
     */
    protected void checkArguments(final CIMObjectPath target, final WBEMOperation operation,
            final String filterQueryLanguage, final String filterQuery,
            final boolean continueOnError) throws WBEMException {
        if (continueOnError) {
            throw WBEMOperationErrors.getContinuationOnErrorNotSupportedException(target, operation,
                    null);
        }
    }

    /**
     * Adds InstallDate from JServerProperties when the instance has no value for it and a
     * non-empty date is configured; otherwise the same instance is returned. If anything in the
     * try block fails, for example a date string that CIMDateTimeAbsolute cannot parse, a warning
     * is logged and the input comes back unchanged.
     */
    public CIMInstance checkInstallDate(CIMInstance ci) {
        if (ci != null) {
            CIMDateTime installdatevalue = (CIMDateTime) ci.getPropertyValue(CPN_INSTALLDATE);
            String installdate = JServerProperties.getInstallDate();
            // An existing value wins, so an InstallDate that is already set is never overwritten.
            if (installdate != null && installdate.length() > 0 && installdatevalue == null) {
                try {
                    CIMDateTimeAbsolute dt = new CIMDateTimeAbsolute(installdate);
                    CIMProperty<?> cpInstallDate = new CIMProperty<Object>(CPN_INSTALLDATE,
                            CIMDataType.DATETIME_T, dt, false);
                    CIMProperty<?>[] props = ci.getProperties();
                    // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList
                    // that can remove and add.
                    List<CIMProperty<?>> l = Arrays.asList(props);
                    ArrayList<CIMProperty<?>> list = new ArrayList<CIMProperty<?>>(l);
                    // Drops the existing null-valued InstallDate so the instance does not end up
                    // with two of them; if the property is absent, remove(null) finds nothing and
                    // the list is unchanged.
                    list.remove(ci.getProperty(CPN_INSTALLDATE));
                    list.add(cpInstallDate);
                    CIMProperty<?>[] t = list.toArray(new CIMProperty[list.size()]);
                    // Rebuilt on the original object path, with the new InstallDate as the last
                    // property.
                    ci = new CIMInstance((CIMObjectPath) ci.getObjectPath(), (CIMProperty[]) t);

                }
                catch (Throwable e) {
                    mLogger.warning("Received exception trying to set installdate: "
                            + e.getLocalizedMessage());
                }
            }
        }
        return ci;
    }

    /**
     * For an association instance with exactly two non-null keys, sets SystemName to "unknown"
     * inside both referenced paths. The instance path is then rebuilt with the same new keys so
     * that path and properties agree. Any other shape comes back unchanged.
     */
    protected CIMInstance cleanAssociationSystemName(CIMInstance pInst) {
        CIMInstance ret = pInst;
        if (pInst != null) {
            CIMProperty<?>[] keys = pInst.getKeys();
            if (keys != null && keys.length == 2 && keys[0] != null && keys[1] != null) {
                CIMObjectPath op = pInst.getObjectPath();
                // Each key value is cast to CIMObjectPath, so both keys must be references; only
                // top-level keys named SystemName in each referenced path change.
                CIMObjectPath ref1 = cleanSystemName((CIMObjectPath) keys[0].getValue());
                CIMObjectPath ref2 = cleanSystemName((CIMObjectPath) keys[1].getValue());
                CIMProperty<?>[] newKeys = new CIMProperty[2];
                newKeys[0] = new CIMProperty<Object>(keys[0].getName(), keys[0].getDataType(), ref1,
                        keys[0].isKey());
                newKeys[1] = new CIMProperty<Object>(keys[1].getName(), keys[1].getDataType(), ref2,
                        keys[1].isKey());
                // deriveInstance replaces the same-named properties, so the two reference
                // properties now hold the cleaned paths.
                ret = pInst.deriveInstance(newKeys);

                // The path keeps the original scheme, host, port, namespace and class; only its
                // keys change.
                if (op != null) {
                    ret = ret.deriveInstance(new CIMObjectPath(op.getScheme(), op.getHost(),
                            op.getPort(), op.getNamespace(), op.getObjectName(), newKeys));
                }
            }
        }
        return ret;
    }

    /**
     * Works like the instance variant, but also gives each cleaned reference the association's own
     * namespace when it has none. If either reference value is null, the path is returned
     * unchanged.
     */
    protected CIMObjectPath cleanAssociationSystemName(CIMObjectPath pOP) {
        CIMObjectPath ret = pOP;

        if (pOP != null) {
            CIMProperty<?>[] keys = pOP.getKeys();
            if (keys != null && keys.length == 2 && keys[0] != null && keys[1] != null) {
                CIMObjectPath ref1 = cleanSystemName((CIMObjectPath) keys[0].getValue());
                CIMObjectPath ref2 = cleanSystemName((CIMObjectPath) keys[1].getValue());
                if (ref1 != null && ref2 != null) {
                    // For example, with the association path in root/x and a reference with an
                    // empty namespace, the reference is rebuilt in root/x; a reference that
                    // already names a namespace keeps it.
                    if (ref1.getNamespace() == null || ref1.getNamespace().length() == 0) {
                        ref1 = new CIMObjectPath(ref1.getScheme(), ref1.getHost(), ref1.getPort(),
                                pOP.getNamespace(), ref1.getObjectName(), ref1.getKeys());
                    }
                    if (ref2.getNamespace() == null || ref2.getNamespace().length() == 0) {
                        ref2 = new CIMObjectPath(ref2.getScheme(), ref2.getHost(), ref2.getPort(),
                                pOP.getNamespace(), ref2.getObjectName(), ref2.getKeys());
                    }

                    CIMProperty<?>[] newKeys = new CIMProperty[2];
                    newKeys[0] = new CIMProperty<Object>(keys[0].getName(), keys[0].getDataType(),
                            ref1, keys[0].isKey());
                    newKeys[1] = new CIMProperty<Object>(keys[1].getName(), keys[1].getDataType(),
                            ref2, keys[1].isKey());
                    ret = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(),
                            pOP.getNamespace(), pOP.getObjectName(), newKeys);
                }
            }
        }

        return ret;
    }

    /**
     * Moves the instance path and every CIMObjectPath-valued property onto the scheme, host, port
     * and namespace of opSpecified, keeping each reference's class name and keys. Other properties
     * are copied as they are. opSpecified must be non-null whenever the instance has properties.
     */
    protected CIMInstance cleanInstance(CIMObjectPath opSpecified, CIMInstance pInstance) {
        ArrayList<CIMProperty<?>> l = new ArrayList<CIMProperty<?>>();
        CIMInstance ret = pInstance;

        if (pInstance != null && pInstance.getProperties() != null) {

            CIMProperty<?>[] props = pInstance.getProperties();
            for (CIMProperty<?> p : props) {

                // Re-root reference values onto the specified scheme, host,
                // port and namespace.
                if (p != null && p.getValue() != null && p.getValue() instanceof CIMObjectPath) {
                    CIMObjectPath opPropValue = (CIMObjectPath) p.getValue();

                    // Only the outer reference is moved; keys inside the referenced path are kept
                    // unchanged, including any nested references.
                    CIMObjectPath opUpdated = new CIMObjectPath(opSpecified.getScheme(),
                            opSpecified.getHost(), opSpecified.getPort(), opSpecified.getNamespace(),
                            opPropValue.getObjectName(), opPropValue.getKeys());
                    l.add(new CIMProperty<Object>(p.getName(), p.getDataType(), opUpdated, p
                            .isKey()));

                }
                else {
                    // Null properties are also kept, so the new instance has the same number and
                    // order of properties.
                    l.add(p);
                }

            }

            // The instance path goes through cleanObjectPath, so its reference keys are moved in
            // the same way as the properties.
            ret = new CIMInstance(cleanObjectPath(opSpecified, pInstance.getObjectPath()), l
                    .toArray(new CIMProperty[l.size()]));

        }
        return ret;
    }

    /**
     * Rebuilds pPath with opSpecified's scheme, host, port and namespace and pPath's class name,
     * moving reference-valued keys in the same way. A null pPath gives null, and a pPath with null
     * keys gives a keyless path.
     */
    protected CIMObjectPath cleanObjectPath(CIMObjectPath opSpecified, CIMObjectPath pPath) {
        ArrayList<CIMProperty<?>> l = new ArrayList<CIMProperty<?>>();

        if (pPath != null && pPath.getKeys() != null) {

            for (CIMProperty<?> p : pPath.getKeys()) {

                // Re-root reference values onto the specified scheme, host,
                // port and namespace.
                if (p != null && p.getValue() != null && p.getValue() instanceof CIMObjectPath) {
                    CIMObjectPath opPropValue = (CIMObjectPath) p.getValue();

                    CIMObjectPath opUpdated = new CIMObjectPath(opSpecified.getScheme(),
                            opSpecified.getHost(), opSpecified.getPort(), opSpecified.getNamespace(),
                            opPropValue.getObjectName(), opPropValue.getKeys());
                    l.add(new CIMProperty<Object>(p.getName(), p.getDataType(), opUpdated, p
                            .isKey()));
                }
                else {
                    l.add(p);
                }
            }

        }

        // For example, opSpecified in namespace root/a and pPath for class X in root/b with key
        // Name give a path for X in root/a that keeps the Name key.
        return pPath == null ? null : new CIMObjectPath(opSpecified.getScheme(), opSpecified
                .getHost(), opSpecified.getPort(), opSpecified.getNamespace(), pPath
                .getObjectName(), l.toArray(new CIMProperty[l.size()]));
    }

    /**
     * Sets SystemName to "unknown" both in the instance's properties and in its path keys.
     */
    protected CIMInstance cleanSystemName(CIMInstance pInst) {
        return modifyStringPropertyValue(pInst, CPN_SYSTEMNAME, WSBaseProvider.UNKNOWN);
    }

    /**
     * Only top-level keys named exactly SystemName change; paths held in other reference keys are
     * not visited.
     */
    protected CIMObjectPath cleanSystemName(CIMObjectPath pOP) {
        return modifyStringPropertyValue(pOP, CPN_SYSTEMNAME, WSBaseProvider.UNKNOWN);
    }

    /**
     * Has nothing to release; subclasses that hold resources override this.
     */
    public void close() throws WBEMException {
    }

    /**
     * Merges pArray into pInst. Each existing property whose name matches an array element,
     * ignoring case, is replaced by that element, and elements that match no property are
     * appended. A null instance or a null or empty array returns pInst itself. Null entries among
     * the instance's properties are dropped.
     */
    public CIMInstance deriveInstance(CIMInstance pInst, CIMProperty<?>[] pArray) {
        if (null != pInst && null != pArray && pArray.length != 0) {
            CIMProperty<?>[] props = pInst.getProperties();
            ArrayList<CIMProperty<?>> l = new ArrayList<CIMProperty<?>>();
            Set<String> updatedProps = new HashSet<String>();
            if (null != props) {
                for (CIMProperty<?> prop : props) {
                    CIMProperty<?> p = (CIMProperty<?>) prop;

                    // Replace existing properties by same-named ones from pArray
                    if (p != null) {
                        // Every element is checked, so when two elements share a name ignoring
                        // case, the later one replaces the property.
                        for (CIMProperty<?> element : pArray) {
                            if (p.getName() != null && element != null
                                    && element.getName() != null
                                    && element.getName().equalsIgnoreCase(p.getName())) {
                                p = (CIMProperty<?>) element;
                                // Stores the element's own name, so the append loop below, which
                                // compares exact names, skips that element.
                                updatedProps.add(p.getName());
                            }
                        }
                        l.add(p);
                    }
                }
            }
            // Entries of pArray must be non-null here, since getName is called on each; elements
            // that replaced nothing are appended in array order.
            for (CIMProperty<?> prop : pArray) {
                if (!updatedProps.contains(prop.getName())) {
                    l.add(prop);
                }
            }

            // Keeps the original object path even when a key property was replaced.
            return new CIMInstance(pInst.getObjectPath(), l.toArray(new CIMProperty[l.size()]));
        }
        return pInst;
    }

    /**
     * Filters the given instances with the query and applies its select list.
     */
    protected synchronized CloseableIterator<CIMInstance> execQuery(CIMObjectPath op,
            String query, String ql, Iterator<CIMInstance> ciArr) throws WBEMException {
        // A null source gives an empty, finished iterator without checking the language or the
        // query. The method is synchronized, so calls on one provider object run one at a time.
        if (null == ciArr)
            return new CloseableAddableIterator<CIMInstance>(Collections
                    .<CIMInstance> emptyList());
        // Resolve the query language, unknown ones are rejected
        WBEMQuery wq = null;
        try {
            // Any exception from the factory, not only an unrecognised name, is reported as an
            // unknown query language.
            wq = WBEMQueryLanguageFactory.getQuery(ql);
        }
        catch (Exception e) {
            throw WBEMOperationErrors.getUnknownQueryLanguageException(op, ql, null,
                    WBEMOperation.EXECUTEQUERY);
        }

        // initialize parses the query text; a false result is reported as an invalid query for
        // EXECUTEQUERY.
        if (!wq.initialize(query)) {
            throw WBEMOperationErrors.getInvalidQueryException(op, ql, query,
                    WBEMOperation.EXECUTEQUERY, null);
        }
        CloseableAddableIterator<CIMInstance> result = new CloseableAddableIterator<CIMInstance>();
        try {
            // The whole source is read eagerly; only instances that pass the WHERE clause are
            // kept, each reduced by applySelectList.
            while (ciArr.hasNext()) {
                CIMInstance ci = ciArr.next();
                if (wq.testWhereClause(ci)) {
                    result.add(wq.applySelectList(ci));
                }
            }
        }
        catch (Exception ex) {
            // A WBEMException thrown by the query passes through unchanged; any other exception is
            // wrapped as a general failure.
            if (ex instanceof WBEMException)
                throw (WBEMException) ex;
            else
                throw WBEMOperationErrors.getOtherFailureException(op, ex,
                        WBEMOperation.EXECUTEQUERY, null);
        }
        // Marks the result complete; an exception above leaves before this point.
        result.done();
        return result;
    }

    /**
     * Counterpart of cleanAssociationSystemName that writes JServerProperties.getServerHost() into
     * SystemName of both references. It keeps each reference's namespace and rebuilds the instance
     * path with the new keys.
     */
    protected CIMInstance fixAssociationSystemName(CIMInstance pInst) {
        CIMInstance ret = pInst;
        if (pInst != null) {
            CIMProperty<?>[] keys = pInst.getKeys();
            if (keys != null && keys.length == 2 && keys[0] != null && keys[1] != null) {
                CIMObjectPath ref1 = fixSystemName((CIMObjectPath) keys[0].getValue());
                CIMObjectPath ref2 = fixSystemName((CIMObjectPath) keys[1].getValue());
                CIMProperty<?>[] newKeys = new CIMProperty[2];
                newKeys[0] = new CIMProperty<Object>(keys[0].getName(), keys[0].getDataType(), ref1,
                        keys[0].isKey());
                newKeys[1] = new CIMProperty<Object>(keys[1].getName(), keys[1].getDataType(), ref2,
                        keys[1].isKey());
                ret = pInst.deriveInstance(newKeys);

                CIMObjectPath op = pInst.getObjectPath();
                if (op != null) {
                    ret = ret.deriveInstance(new CIMObjectPath(op.getScheme(), op.getHost(),
                            op.getPort(), op.getNamespace(), op.getObjectName(), newKeys));
                }
            }
        }
        return ret;
    }

    /**
     * Unlike the cleaning variant for paths, it rebuilds the keys even when a reference value is
     * null (fixSystemName passes null through) and fills in no missing namespace.
     */
    protected CIMObjectPath fixAssociationSystemName(CIMObjectPath pOP) {
        CIMObjectPath ret = pOP;
        if (pOP != null) {
            CIMProperty<?>[] keys = pOP.getKeys();
            if (keys != null && keys.length == 2 && keys[0] != null && keys[1] != null) {
                CIMObjectPath ref1 = fixSystemName((CIMObjectPath) keys[0].getValue());
                CIMObjectPath ref2 = fixSystemName((CIMObjectPath) keys[1].getValue());
                CIMProperty<?>[] newKeys = new CIMProperty[2];
                newKeys[0] = new CIMProperty<Object>(keys[0].getName(), keys[0].getDataType(), ref1,
                        keys[0].isKey());
                newKeys[1] = new CIMProperty<Object>(keys[1].getName(), keys[1].getDataType(), ref2,
                        keys[1].isKey());
                ret = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP
                        .getNamespace(), pOP.getObjectName(), newKeys);
            }
        }
        return ret;
    }

    /**
     * Applies fixAssociationSystemName to each instance after reading the whole source. A null
     * source gives an empty, finished iterator, and closing the source stays with the caller.
     */
    protected CloseableIterator<CIMInstance> fixAssociationSystemNameInstances(
            CloseableIterator<CIMInstance> pInstances) {
        CloseableAddableIterator<CIMInstance> ret = new CloseableAddableIterator<CIMInstance>();
        while (null != pInstances && pInstances.hasNext()) {
            ret.add(fixAssociationSystemName(pInstances.next()));
        }
        ret.done();
        return ret;
    }

    /**
     * Same eager pass as the instance stream variant, applying fixAssociationSystemName to each
     * path.
     */
    protected CloseableIterator<CIMObjectPath> fixAssociationSystemNameObjectPaths(
            CloseableIterator<CIMObjectPath> pObjectPaths) {
        CloseableAddableIterator<CIMObjectPath> ret = new CloseableAddableIterator<CIMObjectPath>();
        while (null != pObjectPaths && pObjectPaths.hasNext()) {
            ret.add(fixAssociationSystemName(pObjectPaths.next()));
        }
        ret.done();
        return ret;
    }

    /**
     * Returns a new instance built from the same path and properties; null in gives null out.
     */
    protected CIMInstance fixInstanceOP(CIMInstance pInstance) {
        return pInstance == null ? null : new CIMInstance(pInstance.getObjectPath(), pInstance
                .getProperties());
    }

    /**
     * Writes the configured server host into SystemName, both in the properties and in the path
     * keys.
     */
    protected CIMInstance fixSystemName(CIMInstance pInst) {
        return modifyStringPropertyValue(pInst, CPN_SYSTEMNAME, JServerProperties.getServerHost());
    }

    /**
     * Only top-level keys named exactly SystemName are rewritten, as a STRING key.
     */
    protected CIMObjectPath fixSystemName(CIMObjectPath pOP) {
        return modifyStringPropertyValue(pOP, CPN_SYSTEMNAME, JServerProperties.getServerHost());
    }

    /**
     * Reads the source fully and rewrites SystemName on each instance; a null source yields an
     * empty, finished iterator.
     */
    protected CloseableIterator<CIMInstance> fixSystemNameInstances(
            CloseableIterator<CIMInstance> pInstances) {
        CloseableAddableIterator<CIMInstance> ret = new CloseableAddableIterator<CIMInstance>();
        while (null != pInstances && pInstances.hasNext()) {
            ret.add(fixSystemName(pInstances.next()));
        }
        ret.done();
        return ret;
    }

    /**
     * Same eager pass for object paths, using the path form of fixSystemName.
     */
    protected CloseableIterator<CIMObjectPath> fixSystemNameObjectPaths(
            CloseableIterator<CIMObjectPath> pObjectPaths) {
        CloseableAddableIterator<CIMObjectPath> ret = new CloseableAddableIterator<CIMObjectPath>();
        while (null != pObjectPaths && pObjectPaths.hasNext()) {
            ret.add(fixSystemName(pObjectPaths.next()));
        }
        ret.done();
        return ret;
    }

    /**
     * Returns the server host name from JServerProperties, the same value fixSystemName writes.
     */
    public String getHostName() {
        return JServerProperties.getServerHost();
    }

    /**
     * Lists the names of pOriginal's properties whose counterpart in pNew differs according to
     * isPropertyEqual, ignoring array order. Returns null if either instance is null and an empty
     * array when nothing differs. Properties found only in pNew are not reported. A property
     * missing from pNew, or one with a null value on either side, counts as unchanged.
     */
    protected String[] getListofChanges(CIMInstance pOriginal, CIMInstance pNew) {
        String[] ret = null;
        if (pOriginal != null && pNew != null) {
            ArrayList<String> list = new ArrayList<String>();
            for (CIMProperty<?> p : pOriginal.getProperties()) {
                CIMProperty<?> nProp = pNew.getProperty(p.getName());
                if (!isPropertyEqual(p, nProp, false)) {
                    list.add(p.getName());
                }
            }
            if (list.size() == 0) {
                ret = null;
            }
            ret = list.toArray(new String[list.size()]);
        }
        return ret;
    }

    /**
     * Builds a new path with the same scheme, host, port, namespace, class and keys; null gives
     * null.
     */
    public CIMObjectPath getModelPath(CIMObjectPath pOP) {
        CIMObjectPath ret = null;
        if (pOP != null) {
            ret = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP
                    .getNamespace(), pOP.getObjectName(), pOP.getKeys());
        }
        return ret;
    }

    /**
     * Stores the handle on every call, but fetches the repository only on the first call made
     * while the system property com.ws.wbem.build is not the string "true".
     */
    public void initialize(ProviderHandle handle) throws WBEMException {
        setHandle(handle);
        if (!mInitialized && !"true".equals(System.getProperty("com.ws.wbem.build"))) {
            mInternalProvider = PSRlogImpl.getRepository();
            mInitialized = true;
        }

    }

    /**
     * Set the ProviderHandle used to make Internal calls to other providers.
     */
    private static void setHandle(ProviderHandle handle) {
        // Static, so the handle of the last provider to initialize is the one every subclass uses.
        mHandle = handle;
    }

    /**
     * Asks the handle for the instance with an empty property list. It returns false only for
     * CIM_ERR_NOT_FOUND and rethrows any other WBEMException. initialize must have set the handle
     * first.
     */
    protected boolean instanceExists(CIMObjectPath op) throws WBEMException {
        boolean ret = false;
        try {
            mHandle.getInstance(op, new String[] {});
            ret = true;
        }
        catch (WBEMException we) {
            if (we.getID() != WBEMException.CIM_ERR_NOT_FOUND) {
                throw we;
            }
        }
        return ret;
    }

    /**
     * Default for providers without methods: every call fails with a no-such-method error naming
     * methodName.
     */
    public Object invokeMethod(CIMObjectPath target, String methodName,
            CIMArgument<?>[] inputArguments, CIMArgument<?>[] outputArguments) throws WBEMException {
        throw WBEMOperationErrors.getNoSuchMethodException(target, methodName,
                WBEMOperation.INVOKEMETHOD);

    }

    /**
     * With matchArrayOrder set, arrays compare element by element with Arrays.equals. Otherwise it
     * only checks that each element of p2 occurs in p1, so duplicates and extra p1 elements are
     * ignored. For example, p1 {a,b,c} and p2 {c,a} count as equal, but p1 {a} and p2 {a,b} do
     * not.
     */
    protected boolean isPropertyEqual(CIMProperty<?> p1, CIMProperty<?> p2, boolean matchArrayOrder) {
        boolean ret = true;

        // A missing property or value on either side counts as equal
        if (p1 != null && p2 != null) {
            if (p1 != null && p2 != null) {
                if (p1.getValue() != null && p2.getValue() != null) {
                    if (p1.getValue() != null && p2.getValue() != null) {
                        // Whether the value is an array is read from p2's data type, and both
                        // values are cast to Object[], so array properties must hold object
                        // arrays.
                        if (p2.getDataType().isArray()) {
                            Object[] p1Val = (Object[]) p1.getValue();
                            Object[] p2Val = (Object[]) p2.getValue();
                            if (matchArrayOrder) {
                                ret = Arrays.equals(p1Val, p2Val);
                            }
                            else {
                                List<Object> p1List = Arrays.asList(p1Val);
                                if (!p1List.containsAll(Arrays.asList(p2Val))) {
                                    ret = false;
                                }
                            }
                        }
                        else if (!p2.getValue().equals(p1.getValue())) {
                            ret = false;
                        }
                    }
                    else {
                        ret = false;
                    }
                }
            }
            else {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Returns true when className equals parentClassName ignoring case, or matches, ignoring case,
     * a class name the repository returns when enumerating under parentClassName in the given
     * namespace. Any WBEMException gives false. The repository must have been set by initialize.
     */
    protected boolean isTypeOf(String namespace, String className, String parentClassName) {
        if (className.equalsIgnoreCase(parentClassName)) {
            return true;
        }
        try {
            CloseableIterator<CIMObjectPath> iCOP = mInternalProvider.enumerateClassNames(
                    new CIMObjectPath(null, null, null, namespace, parentClassName, null), true);
            CIMObjectPath cop;
            while (iCOP.hasNext()) {
                cop = iCOP.next();
                if (className.equalsIgnoreCase(cop.getObjectName())) {
                    return true;
                }
            }
        }
        catch (WBEMException e) {
            return false;
        }
        return false;
    }

    /**
     * Sets the property named exactly pPropName to pPropValue, keeping its data type. It also
     * recurses into reference properties so that matching keys in referenced paths change too. The
     * instance path is rewritten by the path variant. The instance must have a non-null property
     * array with no null entries.
     */
    protected CIMInstance modifyPropertyValue(CIMInstance pInst, String pPropName, Object pPropValue) {
        CIMInstance ret = pInst;
        if (pInst != null) {
            CIMProperty<?>[] props = pInst.getProperties();
            CIMProperty<?>[] newProps = new CIMProperty[props.length];
            for (int i = 0; i < props.length; i++) {
                CIMProperty<?> prop = props[i];
                if (pPropName.equals(prop.getName())) {
                    newProps[i] = new CIMProperty<Object>(pPropName, prop.getDataType(), pPropValue,
                            prop.isKey());
                }
                // the reference data type holds an object path value
                else if (prop.getDataType().getType() == CIMDataType.REFERENCE) {
                    newProps[i] = new CIMProperty<Object>(prop.getName(), prop.getDataType(),
                            modifyPropertyValue((CIMObjectPath) prop.getValue(), pPropName,
                                    pPropValue), prop.isKey());
                }
                else {
                    newProps[i] = props[i];
                }
            }
            CIMObjectPath newOP = modifyPropertyValue(pInst.getObjectPath(), pPropName, pPropValue);
            ret = new CIMInstance(newOP, newProps);
        }
        return ret;
    }

    /**
     * Finds the key named pPropName with getKey and replaces it with pPropValue, marked as a key
     * of the same type. Every other reference key is recursed into, so the name is set at any
     * depth of nested references. If no key has that name, only the reference keys are visited.
     */
    protected CIMObjectPath modifyPropertyValue(CIMObjectPath pOP, String pPropName,
            Object pPropValue) {
        CIMObjectPath ret = pOP;
        if (pOP != null && pOP.getKeys() != null) {
            CIMProperty<?>[] keys = pOP.getKeys();
            CIMProperty<?>[] newKeys = new CIMProperty[keys.length];
            CIMProperty<?> prop = pOP.getKey(pPropName);
            for (int i = 0; i < keys.length; i++) {
                // Compares each key with the found key by equals; when getKey finds nothing, prop
                // is null and no key matches.
                if (keys[i].equals(prop)) {
                    newKeys[i] = new CIMProperty<Object>(pPropName, prop.getDataType(), pPropValue,
                            true);
                }
                // the reference data type holds an object path value
                else if (keys[i].getDataType().getType() == CIMDataType.REFERENCE) {
                    newKeys[i] = new CIMProperty<Object>(keys[i].getName(), keys[i].getDataType(),
                            modifyPropertyValue((CIMObjectPath) keys[i].getValue(), pPropName,
                                    pPropValue), true);
                }
                else {
                    newKeys[i] = keys[i];
                }

            }
            ret = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP
                    .getNamespace(), pOP.getObjectName(), newKeys);
        }
        return ret;
    }

    /**
     * Sets a property named exactly pPropName to a STRING value, whatever its former type, and
     * rewrites the same key in the path. Unlike modifyPropertyValue, it does not descend into
     * references, and null properties are kept as they are.
     */
    protected CIMInstance modifyStringPropertyValue(CIMInstance pInst, String pPropName,
            String pPropValue) {
        CIMInstance ret = pInst;
        if (pInst != null) {
            CIMProperty<?>[] props = pInst.getProperties();
            CIMProperty<?>[] newProps = new CIMProperty[props.length];
            for (int i = 0; i < props.length; i++) {
                CIMProperty<?> prop = props[i];
                if (null != prop && pPropName.equals(prop.getName())) {
                    newProps[i] = new CIMProperty<Object>(pPropName, CIMDataType.STRING_T,
                            pPropValue, prop.isKey());
                }
                else {
                    newProps[i] = prop;
                }
            }
            CIMObjectPath newOP = modifyStringPropertyValue(pInst.getObjectPath(), pPropName,
                    pPropValue);
            ret = new CIMInstance(newOP, newProps);
        }
        return ret;
    }

    /**
     * Rewrites only top-level keys named exactly pPropName, as STRING keys; if no key matches, an
     * equal new path is returned.
     */
    protected CIMObjectPath modifyStringPropertyValue(CIMObjectPath pOP, String pPropName,
            String pPropValue) {
        CIMObjectPath ret = pOP;
        if (pOP != null && pOP.getKeys() != null) {
            CIMProperty<?>[] keys = pOP.getKeys();
            CIMProperty<?>[] newKeys = new CIMProperty[keys.length];
            for (int i = 0; i < keys.length; i++) {
                CIMProperty<?> key = keys[i];
                if (null != key && pPropName.equals(key.getName())) {
                    newKeys[i] = new CIMProperty<Object>(pPropName, CIMDataType.STRING_T,
                            pPropValue, true);
                }
                else {
                    newKeys[i] = key;
                }
            }
            ret = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP
                    .getNamespace(), pOP.getObjectName(), newKeys);
        }
        return ret;
    }

    /**
     * Moves a two-key association instance, both of its references and its own path into
     * pNewNamespace. Instances of any other shape come back unchanged.
     */
    protected CIMInstance setAssociationNamespace(CIMInstance pInst, String pNewNamespace) {
        CIMInstance ret = pInst;
        if (pInst != null) {
            CIMProperty<?>[] keys = pInst.getKeys();
            if (keys != null && keys.length == 2 && keys[0] != null && keys[1] != null) {
                CIMObjectPath ref1 = setNamespace((CIMObjectPath) keys[0].getValue(),
                        pNewNamespace);
                CIMObjectPath ref2 = setNamespace((CIMObjectPath) keys[1].getValue(),
                        pNewNamespace);
                CIMProperty<?>[] newKeys = new CIMProperty[2];
                newKeys[0] = new CIMProperty<Object>(keys[0].getName(), keys[0].getDataType(), ref1,
                        keys[0].isKey());
                newKeys[1] = new CIMProperty<Object>(keys[1].getName(), keys[1].getDataType(), ref2,
                        keys[1].isKey());
                ret = pInst.deriveInstance(newKeys);

                CIMObjectPath op = pInst.getObjectPath();
                if (op != null) {
                    ret = ret.deriveInstance(new CIMObjectPath(op.getScheme(), op.getHost(),
                            op.getPort(), pNewNamespace, op.getObjectName(), newKeys));
                }
            }
        }
        return ret;
    }

    /**
     * Path form of setAssociationNamespace; both references and the outer path take pNewNamespace,
     * and paths of any other shape are returned as is.
     */
    protected CIMObjectPath setAssociationNamespace(CIMObjectPath pOP, String pNewNamespace) {
        CIMObjectPath ret = pOP;
        if (pOP != null) {
            CIMProperty<?>[] keys = pOP.getKeys();
            if (keys != null && keys.length == 2 && keys[0] != null && keys[1] != null) {
                CIMObjectPath ref1 = setNamespace((CIMObjectPath) keys[0].getValue(),
                        pNewNamespace);
                CIMObjectPath ref2 = setNamespace((CIMObjectPath) keys[1].getValue(),
                        pNewNamespace);
                CIMProperty<?>[] newKeys = new CIMProperty[2];
                newKeys[0] = new CIMProperty<Object>(keys[0].getName(), keys[0].getDataType(), ref1,
                        keys[0].isKey());
                newKeys[1] = new CIMProperty<Object>(keys[1].getName(), keys[1].getDataType(), ref2,
                        keys[1].isKey());
                ret = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(),
                        pNewNamespace, pOP.getObjectName(), newKeys);
            }
        }
        return ret;
    }

    /**
     * Reads the whole source and applies setAssociationNamespace to each instance; a null source
     * gives an empty, finished iterator.
     */
    protected CloseableIterator<CIMInstance> setAssociationNamespaceInstances(
            CloseableIterator<CIMInstance> pInstances, String pNewNamespace) {
        CloseableAddableIterator<CIMInstance> ret = new CloseableAddableIterator<CIMInstance>();
        while (null != pInstances && pInstances.hasNext()) {
            ret.add(setAssociationNamespace(pInstances.next(), pNewNamespace));
        }
        ret.done();
        return ret;
    }

    /**
     * Same eager pass for association paths.
     */
    protected CloseableIterator<CIMObjectPath> setAssociationNamespaceObjectPaths(
            CloseableIterator<CIMObjectPath> pObjectPaths, String pNewNamespace) {
        CloseableAddableIterator<CIMObjectPath> ret = new CloseableAddableIterator<CIMObjectPath>();
        while (null != pObjectPaths && pObjectPaths.hasNext()) {
            ret.add(setAssociationNamespace(pObjectPaths.next(), pNewNamespace));
        }
        ret.done();
        return ret;
    }

    /**
     * Fills a null or empty namespace from defaultPath. If defaultPath or its namespace is null,
     * the result gets an empty-string namespace. A null path, or one that already has a namespace,
     * comes back as is.
     */
    public CIMObjectPath setDefaultNamespace(CIMObjectPath pOriginalOp, CIMObjectPath defaultPath) {
        if (pOriginalOp != null
                && (pOriginalOp.getNamespace() == null || pOriginalOp.getNamespace().length() == 0)) {
            if (null != defaultPath && null != defaultPath.getNamespace()) {
                return new CIMObjectPath(pOriginalOp.getScheme(), pOriginalOp.getHost(),
                        pOriginalOp.getPort(), defaultPath.getNamespace(),
                        pOriginalOp.getObjectName(), pOriginalOp.getKeys());
            }
            return new CIMObjectPath(pOriginalOp.getScheme(), pOriginalOp.getHost(),
                    pOriginalOp.getPort(), "", pOriginalOp.getObjectName(), pOriginalOp.getKeys());
        }
        return pOriginalOp;
    }

    /**
     * Compares namespaces ignoring case and moves the path only when they differ; pOriginalOp must
     * be non-null.
     */
    public CIMObjectPath setInteropNamespace(CIMObjectPath pOriginalOp) {
        return JServerProperties.getInteropNamespace().equalsIgnoreCase(pOriginalOp.getNamespace()) ? pOriginalOp
                : setNamespace(pOriginalOp, JServerProperties.getInteropNamespace());
    }

    /**
     * Changes only the path's namespace and keeps the properties, including any references;
     * pOriginInstance must be non-null.
     */
    public CIMInstance setNamespace(CIMInstance pOriginInstance, String pNewNamespace) {
        CIMObjectPath newOP = setNamespace(pOriginInstance.getObjectPath(), pNewNamespace);
        return new CIMInstance(newOP, pOriginInstance.getProperties());
    }

    /**
     * Builds a new path that differs only in its namespace; null gives null.
     */
    public CIMObjectPath setNamespace(CIMObjectPath pOriginalOp, String pNewNamespace) {
        CIMObjectPath ret = pOriginalOp;
        if (pOriginalOp != null) {
            ret = new CIMObjectPath(pOriginalOp.getScheme(), pOriginalOp.getHost(), pOriginalOp
                    .getPort(), pNewNamespace, pOriginalOp.getObjectName(), pOriginalOp.getKeys());
        }
        return ret;
    }

    /**
     * Moves each instance path to pNewNamespace while leaving reference properties as they are. It
     * reads the source fully and returns a finished iterator. Every element of the source must be
     * non-null.
     */
    public CloseableIterator<CIMInstance> setNamespaceInstances(
            CloseableIterator<CIMInstance> pOriginalIter, String pNewNamespace) {
        CloseableAddableIterator<CIMInstance> instanceList = new CloseableAddableIterator<CIMInstance>();
        CIMInstance origInstance;

        while (null != pOriginalIter && pOriginalIter.hasNext()) {
            origInstance = pOriginalIter.next();
            CIMObjectPath newOP = setNamespace(origInstance.getObjectPath(), pNewNamespace);
            instanceList.add(new CIMInstance(newOP, origInstance.getProperties()));
        }
        instanceList.done();
        return instanceList;
    }

    /**
     * Applies setNamespace to each path from the source and returns a finished iterator; a null
     * source gives an empty one.
     */
    public CloseableIterator<CIMObjectPath> setNamespaceObjectPaths(
            CloseableIterator<CIMObjectPath> pOriginalIter, String pNewNamespace) {
        CloseableAddableIterator<CIMObjectPath> objectPathList = new CloseableAddableIterator<CIMObjectPath>();

        while (null != pOriginalIter && pOriginalIter.hasNext()) {
            objectPathList.add(setNamespace(pOriginalIter.next(), pNewNamespace));
        }
        objectPathList.done();
        return objectPathList;
    }

}
