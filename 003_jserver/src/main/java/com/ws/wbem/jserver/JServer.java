/*
 * Implements the WBEMServer operations of a CIM object manager. Most public operations call
 * authenticateThenAuthorize, hand the work to a matching int-prefixed method, and release the
 * security session in a finally block. Class and qualifier-type work goes to the static
 * CIMRepository, while instance, association and method work goes to providers looked up through
 * ProviderAdapterFactory. Pull enumerations build one Callable per matching class, start them on
 * the shared thread pool through processCallList, and let them all feed one
 * CloseableAddableIterator that PullOperations then serves in batches by enumeration context.
 * Non-pull enumerations reuse that path through ProcessOldStyleProviderRequest, which pulls batch
 * after batch into an iterator handed back to the caller straight away. Workers copy the caller's
 * principal and session ID from ProviderClient when built and install them on the pool thread
 * while they run.
 */
package com.ws.wbem.jserver;

import com.ws.logging.FailSafeLog;
import com.ws.utilities.WSIStandardMessages;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.embed.RequestHandler;
import com.ws.wbem.jserver.utils.WBEMExecutor;
import com.ws.wbem.query.WBEMQuery;
import com.ws.wbem.query.WBEMQueryLanguageFactory;

import java.io.IOException;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.cim.CIMArgument;
import javax.cim.CIMClass;
import javax.cim.CIMClassProperty;
import javax.cim.CIMInstance;
import javax.cim.CIMMethod;
import javax.cim.CIMObjectPath;
import javax.cim.CIMParameter;
import javax.cim.CIMQualifier;
import javax.cim.CIMQualifierType;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.client.EnumerateResponse;
import javax.wbem.provider.IndicationProvider;
import javax.wbem.provider.Provider;
import javax.wbem.provider.PullAssociatorProvider;
import javax.wbem.provider.PullInstanceProvider;

/**
 * The CIMOM implementation.
 */
class JServer implements WBEMServer {
    /**
     * Name of the parameter qualifier that intinvokeMethod counts, through isTrueQual, to size the
     * array of output arguments handed to the provider.
     */
    private static final String CQN_OUT = "OUT";

    private static final String TRACE1_INITIALIZE_SERVICES_COMPLETED = "Initialize Services Completed.";
    /**
     * Message pattern for the INFO trace logged before each provider or repository call: {0} is
     * the WBEMOperation and {1} the class or object name. TRACE_PROVIDER_RETURN is the matching
     * trace logged after the call returns.
     */
    private static final String TRACE_PROVIDER_CALL = "Calling {0} for {1}";
    private static final String TRACE_PROVIDER_RETURN = "{0} for {1} returned.";

    /**
     * Timeout in seconds used in two places: validateTimeout checks it when the client sends no
     * timeout, and the open-enumeration methods pass it to PullOperations in that same case.
     */
    private static final int DEFAULT_ITERATOR_TIMEOUT = 30;

    /**
     * Static, so every JServer in the same JVM shares one repository, and the last instance to run
     * initializeRepository replaces it. close() shuts it down through this shared reference.
     */
    private static CIMRepository mRepository;
    /**
     * Created in initializeServices before any provider is loaded. Every authenticated operation
     * ends with sessionCompleted on it, and close() closes it.
     */
    private AuthService mSecurityService;
    private final Logger mLogger;
    /**
     * Carries the per-thread identity (user name, session ID, host) that providers see. It is
     * passed to the repository, the security service, the services and the provider factory, so it
     * must exist before any of them is set up.
     */
    private final ProviderClient mProviderClient;
    private final ProviderAdapterFactory mProvFactory;
    private JServerServices mServices;
    /**
     * Keeps open enumeration contexts. The open methods register an iterator here and get the
     * first batch back; getInstances, getInstancesWithPath and closeEnumeration then find that
     * iterator again by its context string.
     */
    private final PullOperations mPullOperations;
    /**
     * Pool that runs every enumeration worker, both the per-class Callables and the
     * ProcessOldStyleProviderRequest runnables. close() stops it with shutdownNow.
     */
    private final ExecutorService mExecutor;

    /**
     * Set only when this class was loaded by a URLClassLoader. close() closes that loader and then
     * clears this field.
     */
    private URLClassLoader dynClassLoader;

    /**
     * Batch size used by non-pull requests. ProcessOldStyleProviderRequest asks for this many
     * objects per pull, and the non-pull int methods build their result iterators with it.
     */
    private final int mMaxObjectForNonPull;

    /**
     * One association class's share of an associators enumeration. mAssocName is the class-only
     * path of an association class and mOP is the source instance. The results go into the
     * CloseableAddableIterator that all sibling workers of the same request share.
     */
    private class AssociatorsThread extends EnumerateThread {
        private final CIMObjectPath mAssocName;
        private final String mResultClass;
        private final String mRole;
        private final String mResultRole;
        private final String[] mPropertyList;
        private final CloseableAddableIterator<CIMInstance> mCAIterator;

        public AssociatorsThread(CIMObjectPath pAssocName, CIMObjectPath pOP,
                String pResultClass, String pRole, String pResultRole,
                String[] pPropertyList, String pFilterQueryLanguage,
                String pFilterQuery, boolean pContinueOnError,
                Provider pProv, CloseableAddableIterator<CIMInstance> pCAIterator) {
            // The base constructor also reads the caller's principal and session ID, so this
            // object has to be built on the request thread, not inside the pool.
            super(pOP, pProv, pFilterQueryLanguage, pFilterQuery,
                    pContinueOnError);
            this.mResultClass = pResultClass;
            this.mRole = pRole;
            this.mResultRole = pResultRole;
            this.mPropertyList = pPropertyList;
            this.mAssocName = pAssocName;
            this.mCAIterator = pCAIterator;
        }

        /* (non-Javadoc)
         * @see java.util.concurrent.Callable#call()
         */
        @Override
        public Boolean call() throws Exception {

            // Installs the identity captured at construction on this pool thread so the provider
            // sees the original caller. The finally block clears it, because the thread goes back
            // to the pool afterwards.
            mProviderClient.setThreadData(mUserName, mSessionID);
            // setup threadname so that it makes sense in the log when threads running
            final Thread thread = Thread.currentThread();
            final String tgName = thread.getThreadGroup().getName();

            // Makes the worker identifiable in logs and thread dumps. With thread group "G" and
            // source class "CIM_Foo" the name becomes "G:AssociatorsThread - CIM_Foo", and it
            // becomes "G:AssociatorsThread - idle" in finally.
            thread.setName(tgName + ":" + "AssociatorsThread - " + mOP.getObjectName());

            try {
                CloseableIterator<CIMInstance> iter = null;
                if (mLogger.isLoggable(Level.INFO)) {
                    mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, new Object[] {
                            WBEMOperation.OPENASSOCIATORS, mAssocName.getObjectName() });
                    if (mLogger.isLoggable(Level.FINE)) {
                        mLogger.log(Level.FINE, "Parameters passed to {0}, Role: {1}, ResultRole: {2}, ResultClass: {3}, PropertyList: {4}", new Object[] {
                                WBEMOperation.OPENASSOCIATORS,
                                mRole, mResultRole, mResultClass,
                                Arrays.toString(mPropertyList)
                    });
                    }
                }

                // The provider is only ever a PullAssociatorProvider, because intassociators
                // builds this worker only from getPullAssociatorProvider results. A null return is
                // treated as no results by the loop below.
                iter = ((PullAssociatorProvider) mProvider).associators(mAssocName,
                                                                    mOP,
                                                                    mResultClass,
                                                                    mRole,
                                                                    mResultRole,
                                                                    mPropertyList,
                                                                    mFilterQueryLanguage,
                                                                    mFilterQuery,
                                                                    mContinueOnError);

                if (mLogger.isLoggable(Level.INFO)) {
                    mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, new Object[] {
                            WBEMOperation.OPENASSOCIATORS, mAssocName.getObjectName()
                        });
                }
                // Copies provider results one by one into the shared iterator. Before each item it
                // checks whether the consumer has closed that iterator; if so it closes the
                // provider iterator and ends, so abandoned enumerations stop pulling from the
                // provider.
                while (null != iter && iter.hasNext()) {
                    // stop adding if there the other side is requesting to close or
                    if (mCAIterator.isClosed()) {
                        // close the thread return bolean
                        iter.close();
                        return Boolean.valueOf(true);
                    }
                    ((CloseableAddableIterator<CIMInstance>) mCAIterator).add(iter.next());
                }
            }
            catch (final WBEMException we) {
                // The consumer sees the provider's own error through the shared iterator. This is
                // the only way a worker reports failure, because call() itself still returns true.
                mCAIterator.setException(we);
                // intassociators rejects continueOnError before building any worker, so this
                // branch always closes the shared iterator and ends the whole enumeration for
                // every sibling worker.
                if (!mContinueOnError) {
                    // the other side did not say to contineu on error
                    // close the iter
                    mCAIterator.close();
                }
            }
            catch (final Throwable e) {
                // Walks the cause chain, starting below the caught throwable, to the first
                // WBEMException and records that. For example, a RuntimeException wrapping a
                // WBEMException(CIM_ERR_NOT_FOUND) records that WBEMException unchanged.
                Throwable t = e;
                while (null != t.getCause()) {
                    t = t.getCause();
                    if (t instanceof WBEMException) {
                        mCAIterator.setException((WBEMException) t);
                        break;
                    }
                }
                // When no WBEMException was found, t is now the deepest cause, so the client gets
                // CIM_ERR_FAILED carrying that root message. An error recorded earlier by a
                // sibling worker also counts and blocks this fallback.
                if (null == mCAIterator.getWBEMException()) {
                    mCAIterator.setException(new WBEMException(
                                    WBEMException.CIM_ERR_FAILED,
                                    t.getMessage(), null, t));
                }
                if (!mContinueOnError) {
                    // the other side did not say to contineu on error
                    // close the iter
                    mCAIterator.close();
                }
            }
            finally {
                // Runs on success, early close and failure alike, so a pooled thread never keeps
                // the request's identity or name after the work ends.
                thread.setName(tgName + ":" + "AssociatorsThread - idle");
                mProviderClient.setThreadData(null, null);
            }

            // this thread is completed
            return Boolean.valueOf(true);
        }
    }

    /**
     * One class's share of an instance enumeration. intenumInstances builds one for the target
     * class and one for each subclass that has a pull instance provider, and all of them add into
     * one shared iterator.
     */
    private class EnumerateInstancesThread extends EnumerateThread {
        protected boolean mDeep;
        protected String[] mPropertyList;
        /**
         * Names of the properties declared on the requested class. When mDeep is false each
         * instance is cut down to these names, so subclass instances lose their subclass-only
         * properties.
         */
        protected String[] mDeepPropertyList;
        private final CloseableAddableIterator<CIMInstance> mCAIterator;

        public EnumerateInstancesThread(CIMObjectPath pOP, boolean pDeep,
                String[] pPropertyList, String[] pDeepPropertyList,
                String pFilterQueryLanguage, String pFilterQuery,
                boolean pContinueOnError, Provider pProv,
                CloseableAddableIterator<CIMInstance> pCAIterator) {
            super(pOP, pProv, pFilterQueryLanguage, pFilterQuery,
                    pContinueOnError);
            this.mDeep = pDeep;
            this.mPropertyList = pPropertyList;
            this.mDeepPropertyList = pDeepPropertyList;
            this.mCAIterator = pCAIterator;
        }

        /* (non-Javadoc)
         * @see java.util.concurrent.Callable#call()
         */
        @Override
        public Boolean call() throws Exception {
            // Gives the provider the identity of the request that created this worker. Cleared in
            // finally before the thread goes back to the pool.
            mProviderClient.setThreadData(mUserName, mSessionID);
            // setup threadname so that it makes sense in the log when threads running
            final Thread thread = Thread.currentThread();
            final String tgName = thread.getThreadGroup().getName();

            thread.setName(tgName + ":" + "EnumerateInstancesThread - " + mOP.getObjectName());

            try {
                CloseableIterator<CIMInstance> iter = null;
                if (mLogger.isLoggable(Level.INFO)) {
                    mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, new Object[] {
                            WBEMOperation.ENUMERATEINSTANCES,
                            mOP.getObjectName()
                        });
                    if (mLogger.isLoggable(Level.FINE)) {
                        mLogger.log(Level.FINE, "Parameters passed to {0}, PropertyList: {1}, ", new Object[] {
                                WBEMOperation.ENUMERATEINSTANCES,
                                mPropertyList
                            });
                    }
                }
                // Only the target's own class and its subclasses reach this call, and each has its
                // own provider. The property list and filter are passed on unchanged, and
                // continueOnError is always false here.
                iter = ((PullInstanceProvider) mProvider).enumerateInstances(mOP,
                                                                             mPropertyList,
                                                                             mFilterQueryLanguage,
                                                                             mFilterQuery,
                                                                             mContinueOnError);

                if (mLogger.isLoggable(Level.INFO)) {
                    mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, new Object[] {
                            WBEMOperation.ENUMERATEINSTANCES, mOP.getObjectName()
                        });
                }
                // Stops feeding and closes the provider iterator as soon as the consumer closes
                // the shared iterator. Otherwise it drains the provider completely.
                while (null != iter && iter.hasNext()) {
                    // stop adding if there the other side is requesting to close or
                    if (mCAIterator.isClosed()) {
                        // close the thread return bolean
                        iter.close();
                        return Boolean.valueOf(true);
                    }
                    CIMInstance ci = iter.next();
                    // Shallow requests keep only the requested class's properties. For example, if
                    // the class declares A and B and a subclass adds C, a subclass instance is
                    // added with only A and B when deep is false and with A, B and C when deep is
                    // true.
                    if (mDeep) {
                        mCAIterator.add(ci);
                    }
                    else {
                        mCAIterator.add(ci.filterProperties(mDeepPropertyList));
                    }
                }
            }
            catch (WBEMException we) {
                // Records the provider's error for the consumer. intenumInstances rejects
                // continueOnError, so the branch below always closes the shared iterator.
                mCAIterator.setException(we);
                if (!mContinueOnError) {
                    // the other side did not say to contineu on error
                    // close the iter
                    mCAIterator.close();
                }
            }
            catch (Throwable e) {
                // Same unwrapping as the other workers: the first WBEMException in the cause chain
                // wins; otherwise the deepest cause's message becomes a CIM_ERR_FAILED error.
                Throwable t = e;
                while (null != t.getCause()) {
                    t = t.getCause();
                    if (t instanceof WBEMException) {
                        mCAIterator.setException((WBEMException) t);
                        break;
                    }
                }
                // Leaves an error that is already recorded in place, whether it came from the
                // chain above or from a sibling worker.
                if (null == mCAIterator.getWBEMException()) {
                    mCAIterator.setException(new WBEMException(
                                    WBEMException.CIM_ERR_FAILED,
                                    t.getMessage(), null, t));
                }
                if (!mContinueOnError) {
                    // the other side did not say to contineu on error
                    // close the iter
                    mCAIterator.close();
                }
            }
            finally {
                // Resets the thread name and clears the identity whatever way the try block ended.
                thread.setName(tgName + ":" + "EnumerateInstancesThread - idle");
                mProviderClient.setThreadData(null, null);
            }

            return Boolean.valueOf(true);
        }
    }

    /**
     * Base for the per-class enumeration workers: holds the source path, provider, filter and
     * continueOnError flag, and snapshots the caller's identity. Subclasses implement call() and
     * must feed their own CloseableAddableIterator.
     */
    private abstract class EnumerateThread implements Callable<Boolean> {
        protected CIMObjectPath mOP;
        protected String mFilterQueryLanguage;
        protected String mFilterQuery;
        protected boolean mContinueOnError;
        protected Provider mProvider;
        protected final String mUserName;
        protected final String mSessionID;

        public EnumerateThread(CIMObjectPath pOP, Provider pProvider,
                String pFilterQueryLanguage, String pFilterQuery,
                boolean pContinueOnError) {
            this.mOP = pOP;
            this.mProvider = pProvider;
            this.mFilterQueryLanguage = pFilterQueryLanguage;
            this.mFilterQuery = pFilterQuery;
            this.mContinueOnError = pContinueOnError;

            // Both properties are read in the constructor, on the request thread that
            // authenticateThenAuthorize prepared, because the pool thread that later runs call()
            // has no request identity of its own.
            this.mUserName = mProviderClient
                    .getProperty("javax.wbem.provider.Principal");
            this.mSessionID = mProviderClient
                    .getProperty("javax.wbem.provider.SessionID");

        }
    }

    /**
     * Serves the non-pull enumerations (enumerateInstances, associatorInstances,
     * referenceInstances) by running the matching pull operation on a pool thread and copying
     * every batch into the iterator the caller already holds. The caller can start reading while
     * the batches are still arriving.
     */
    private class ProcessOldStyleProviderRequest implements Runnable {
        private final String userName;
        private final CloseableAddableIterator<CIMInstance> caIterator;
        private final CIMObjectPath requestObjectPath;
        private final boolean deep;
        private final String[] propertyList;
        private final String resultClass;
        private final String role;
        private final String resultRole;
        private final String assocClass;
        /**
         * Operation code: 1 runs an instance enumeration, 2 an associators enumeration, and any
         * other value (the references constructor uses 3) a references enumeration.
         */
        final private char operation;
        private final String sessionID;

        /**
         * Full constructor that the three public constructors call with their operation code. Like
         * EnumerateThread, it snapshots the principal and session ID on the constructing thread.
         */
        public ProcessOldStyleProviderRequest(char opType,
                CloseableAddableIterator<CIMInstance> caIterator,
                CIMObjectPath target, boolean deep, String[] propertyList,
                String assocClass, String resultClass, String role,
                String resultRole) {
            this.operation = opType;
            this.caIterator = caIterator;
            this.requestObjectPath = target;
            this.deep = deep;
            this.propertyList = propertyList;
            this.assocClass = assocClass;
            this.resultClass = resultClass;
            this.role = role;
            this.resultRole = resultRole;
            this.userName = mProviderClient
                    .getProperty("javax.wbem.provider.Principal");
            this.sessionID = mProviderClient
                    .getProperty("javax.wbem.provider.SessionID");
        }

        // instance style constrouctor
        public ProcessOldStyleProviderRequest(
                CloseableAddableIterator<CIMInstance> caIterator,
                CIMObjectPath target, boolean deep, String[] propertyList) {
            // Instance enumeration: association arguments are null because intenumInstances does
            // not use them.
            this((char) 1, caIterator, target, deep, propertyList, null, null,
                    null, null);
        }

        // Associator style constrouctor
        public ProcessOldStyleProviderRequest(
                CloseableAddableIterator<CIMInstance> caIterator,
                CIMObjectPath target, String assocClass, String resultClass,
                String role, String resultRole, String[] propertyList) {
            // Associators: deep is forced true, and the property list is passed through to
            // intassociators unchanged.
            this((char) 2, caIterator, target, true, propertyList, assocClass,
                    resultClass, role, resultRole);
        }

        // Reference style constructor
        public ProcessOldStyleProviderRequest(
                CloseableAddableIterator<CIMInstance> caIterator,
                CIMObjectPath target, String assocClass, String role,
                String[] propertyList) {
            // References: resultClass and resultRole stay null, and intreferences receives only
            // assocClass and role.
            this((char) 3, caIterator, target, true, propertyList, assocClass,
                    null, role, null);
        }

        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            // Identity must be in place before the pull call below, because that call builds
            // per-class workers that read the principal and session ID in their constructors.
            mProviderClient.setThreadData(userName, sessionID);
            // setup threadname so that it makes sense in the log when threads running
            final Thread thread = Thread.currentThread();
            // The builder holds "group:(ObjectName)" and is reused in finally, where "- idle" is
            // appended. For group "G" and class "CIM_Foo" that gives "G:(CIM_Foo)" while running
            // and "G:(CIM_Foo)- idle" afterwards.
            StringBuilder tgName = new StringBuilder(thread.getThreadGroup()
                    .getName());
            tgName = tgName.append(':');
            tgName = tgName.append('(');
            tgName = tgName.append(requestObjectPath.getObjectName());
            tgName = tgName.append(')');

            thread.setName(tgName.toString());

            // Each pull asks for at most mMaxObjectForNonPull objects, so large results arrive as
            // several batches from the same enumeration context.
            final UnsignedInteger32 maxObjects = new UnsignedInteger32(
                    mMaxObjectForNonPull);
            try {
                EnumerateResponse<CIMInstance> response;
                // All three branches call the pull entry point with no filter, a null timeout (so
                // the 30-second default applies) and continueOnError false, which those methods
                // require.
                if ((char) 1 == operation) {
                    // instance style constrouctor

                    response = intenumInstances(requestObjectPath,
                                                deep,
                                                propertyList,
                                                null,
                                                null,
                                                null,
                                                false,
                                                maxObjects);
                }
                else
                    if ((char) 2 == operation) {
                        // intassociators returns an empty, already-ended response when the target
                        // path has no keys, so the loop below ends after one pass.
                        response = intassociators(requestObjectPath,
                                                  assocClass,
                                                  resultClass,
                                                  role,
                                                  resultRole,
                                                  propertyList,
                                                  null,
                                                  null,
                                                  null,
                                                  false,
                                                  maxObjects);

                    }
                    else {
                        // Unlike intassociators, intreferences throws instance-not-found for a
                        // keyless target; the catch blocks below record that on caIterator.
                        response = intreferences(requestObjectPath,
                                                 assocClass,
                                                 role,
                                                 propertyList,
                                                 null,
                                                 null,
                                                 null,
                                                 false,
                                                 maxObjects);
                    }

                // now read until we are at the end of iteration
                boolean gotFirst = false;
                // The first pass uses the response of the open call as it is, even when it is
                // already marked as the end. Later passes pull again with its context. For
                // example, an open response with 3 objects and isEnd false is copied, then a pull
                // with 2 objects and isEnd true is copied, and the loop stops.
                while (!gotFirst || !response.isEnd()) {
                    if (true == gotFirst) {
                        // Pulls with path, using the context of the previous response, so each
                        // pull continues the same server-side enumeration.
                        response = intGetInstancesWithPath(requestObjectPath,
                                                           response
                                                                   .getContext(),
                                                           maxObjects);
                    }
                    else {
                        gotFirst = true;
                    }
                    // in the unlikely cahnce that there are a lot of instances
                    // returned on one pack this will require and extra
                    // iteration, but keeps the code simpler.

                    // add the data to the iterator
                    CloseableIterator<CIMInstance> iter = response
                            .getResponses();
                    // A null responses iterator just means this batch added nothing.
                    while (null != iter && iter.hasNext()) {
                        caIterator.add(iter.next());
                    }
                }

                // Marks the end of data so the caller's iterator stops waiting for more. The
                // finally block marks it done again on every path, including errors.
                caIterator.done();
            }
            catch (final WBEMException e) {
                // Errors are stored on the iterator the caller holds, because the caller got that
                // iterator back long before this worker finished.
                caIterator.setException(e);
            }
            catch (final Throwable e) {
                // Same unwrapping as the pull workers: the nearest WBEMException cause is
                // recorded, otherwise the deepest cause's message becomes CIM_ERR_FAILED.
                Throwable t = e;
                while (null != t.getCause()) {
                    t = t.getCause();
                    if (t instanceof WBEMException) {
                        caIterator.setException((WBEMException) t);
                        break;
                    }
                }
                if (null == caIterator.getWBEMException()) {
                    caIterator.setException(new WBEMException(
                                    WBEMException.CIM_ERR_FAILED,
                                    t.getMessage(), null, t));
                }
            }
            finally {
                // used when not waiting on a pull
                caIterator.done();
                // done() here covers the error paths, so a caller reading the iterator is released
                // even when the pull failed before the end of data.
                thread.setName(tgName.append("- idle").toString());
                mProviderClient.setThreadData(null, null);
            }
        }

    }

    /**
     * One association class's share of a references enumeration. It works like AssociatorsThread
     * but calls the provider's references method, which takes only a role and a property list.
     */
    private class ReferencesThread extends EnumerateThread {
        private final CIMObjectPath mAssocName;
        private final String mRole;
        private final String[] mPropertyList;
        private final CloseableAddableIterator<CIMInstance> mCAIterator;

        public ReferencesThread(CIMObjectPath pAssocName, CIMObjectPath pOP,
                String pRole, String[] pPropertyList,
                String pFilterQueryLanguage, String pFilterQuery,
                boolean pContinueOnError, Provider pProv,
                CloseableAddableIterator<CIMInstance> pCAIterator) {
            super(pOP, pProv, pFilterQueryLanguage, pFilterQuery,
                    pContinueOnError);
            this.mRole = pRole;
            this.mPropertyList = pPropertyList;
            this.mAssocName = pAssocName;
            this.mCAIterator = pCAIterator;
        }

        /* (non-Javadoc)
         * @see java.util.concurrent.Callable#call()
         */
        @Override
        public Boolean call() throws Exception {

            // Installs the captured caller identity on the pool thread for the duration of the
            // provider call.
            mProviderClient.setThreadData(mUserName, mSessionID);
            // setup threadname so that it makes sense in the log
            // when threads running
            final Thread thread = Thread.currentThread();
            final String tgName = thread.getThreadGroup().getName();

            // For group "G" and source class "CIM_Foo" the name becomes "G:ReferencesThread -
            // CIM_Foo" while running.
            thread.setName(tgName + ":" + "ReferencesThread - "
                    + mOP.getObjectName());

            try {
                CloseableIterator<CIMInstance> iter = null;
                if (mLogger.isLoggable(Level.INFO)) {
                    mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, new Object[] {
                            WBEMOperation.OPENREFERENCES,
                            mAssocName.getObjectName() });
                    if (mLogger.isLoggable(Level.FINE)) {
                        mLogger.log(Level.FINE, "Parameters passed to {0}, Role: {1}, ", new Object[] {
                                WBEMOperation.OPENREFERENCES,
                                mRole });
                }
                }

                // mAssocName is the association class path that intreferences took from the
                // repository's reference classes; the provider narrows its results to that class
                // and the source instance mOP.
                iter = ((PullAssociatorProvider) mProvider)
                        .references(mAssocName,
                                    mOP,
                                    mRole,
                                    mPropertyList,
                                    mFilterQueryLanguage,
                                    mFilterQuery,
                                    mContinueOnError);
                if (mLogger.isLoggable(Level.INFO)) {
                    mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, new Object[] {
                            WBEMOperation.OPENREFERENCES,
                            mAssocName.getObjectName() });
                }
                // Forwards each reference instance, closing the provider iterator and returning
                // early once the consumer has closed the shared iterator.
                while (null != iter && iter.hasNext()) {
                    // stop adding if there the other side is
                    // requesting to close or
                    if (mCAIterator.isClosed()) {
                        // close the thread return bolean
                        iter.close();
                        return Boolean.valueOf(true);
                    }
                    ((CloseableAddableIterator<CIMInstance>) mCAIterator)
                            .add(iter.next());
                }
            }
            catch (final WBEMException we) {
                // The provider error becomes the enumeration's error. continueOnError is always
                // false here, so the shared iterator is closed as well.
                mCAIterator.setException(we);
                if (!mContinueOnError) {
                    // the other side did not say to contineu on error
                    // close the iter
                    mCAIterator.close();
                }
            }
            catch (final Throwable e) {
                // Prefers a WBEMException found in the cause chain; otherwise the fallback below
                // wraps the deepest cause as CIM_ERR_FAILED.
                Throwable t = e;
                while (null != t.getCause()) {
                    t = t.getCause();
                    if (t instanceof WBEMException) {
                        mCAIterator.setException((WBEMException) t);
                        break;
                    }
                }
                if (null == mCAIterator.getWBEMException()) {
                    mCAIterator.setException(new WBEMException(
                                    WBEMException.CIM_ERR_FAILED,
                                    t.getMessage(), null, t));
                }
                if (!mContinueOnError) {
                    // the other side did not say to contineu on error
                    // close the iter
                    mCAIterator.close();
                }
            }
            finally {
                // Resets name and identity so the pooled thread keeps nothing from this request.
                thread
                        .setName(tgName + ":" + "ReferencesThread - idle");
                mProviderClient.setThreadData(null, null);
            }

            return Boolean.valueOf(true);
        }
    }

    /**
     * JVM shutdown hook that runs close() while the server is still open.
     */
    private class ShutdownHook extends Thread {
        /**
         * Constructor.
         */
        ShutdownHook() {
            // Marks the hook thread as a daemon before it is registered.
            setDaemon(true);
        }

        /* (non-Javadoc)
         * @see java.lang.Thread#run()
         */
        @Override
        public void run() {
            // close() sets mServices to null, so after an explicit close() this check stops the
            // hook from shutting everything down a second time.
            if (null != mServices) {
                if (null != mLogger) {
                    mLogger.info("Shutdown hook called");
                }
                close();
            }
        }
    }

    /**
     * Builds a full server from JServerProperties. The protected constructor sets up logging, the
     * thread pool, ProviderClient and the repository; this one then records the class loader,
     * starts security and services, and, in embedded mode, registers the protocol request
     * handlers.
     */
    public JServer(JServerProperties props) throws Exception {
        // The same property value is passed as pThreads and read again inside the protected
        // constructor, so on this path the pool size is that value, or 100 when the property is
        // unset.
        this(JServerProperties.getPropertiesDirectory(),
             JServerProperties.getRepositoryDirectory(),
             JServerProperties.getMaxNumberRequestThreads());

        // remember the class loader so close() can release it
        ClassLoader cl = getClass().getClassLoader();
        // Only a URLClassLoader can be closed by close(); any other loader leaves dynClassLoader
        // null.
        if (URLClassLoader.class.isAssignableFrom(cl.getClass())) {
            dynClassLoader = (URLClassLoader) cl;
        }

        // Must run before the parser lookup below, because the request handlers depend on the
        // security service being initialized.
        initializeServices();

        // security is now initialized, get our parsers
        if (JServerSettings.isEmbedded()) {
            ProtocolParsers pp = new ProtocolParsers();
            if (null != pp) {
                ProtocolParsers.Parser[] parsers = pp.getParsers();
                // Without at least one parser the embedded server cannot accept requests, so
                // services and security are closed and cleared before the constructor fails.
                if (parsers.length < 1) {
                    mServices.close();
                    mServices = null;
                    mSecurityService.close();
                    mSecurityService = null;
                    throw new Exception("No embedded protocol parsers found");
                }
                // Each parser supplies a handler bound to this server, registered with the
                // embedded data under the handler's own name.
                for (ProtocolParsers.Parser parser : parsers) {
                    RequestHandler handler = parser.getRequestHandler(this);
                    JServerSettings.getEmbeddedData().setParser(handler.getHandlerName(),
                                                   handler);
                }
            }
        }

    }

    /**
     * CTOR.
     *
     * @param propDir String
     * @param repDir  String
     * @param pThreads number of request threads
     * @throws java.lang.Exception Thrown if any exception is caught creating this object.
     */
    protected JServer(String propDir, String repDir, String pThreads)
            throws Exception {
        // Tracing is initialized first so the logger obtained next, and all later start-up steps,
        // go through the configured trace setup.
        JServerTrace.initTrace();

        mLogger = Logger.getLogger("com.ws.wbem.jserver");

        final String numThreadsStr = JServerProperties
                .getMaxNumberRequestThreads();

        // Pool size comes from the property, or 100 when the property is unset.
        int numThreads = Integer
                .parseInt(null != numThreadsStr ? numThreadsStr : "100");

        try {
            // pThreads only raises the pool size. For example, property 100 with pThreads "150"
            // gives 150, and pThreads "50" keeps 100.
            final int temp = Integer.parseInt(pThreads);
            if (temp > numThreads) {
                numThreads = temp;
            }
        }
        catch (NumberFormatException nfe) {
            // A pThreads value that cannot be parsed is logged as a warning and the pool size from
            // the property is kept.
            final LogRecord record = new LogRecord(Level.WARNING,
                    "Unable to parse number of request threads {0}, defaulting to {1}");
            record.setParameters(new Object[] {
                pThreads, "100"
            });
            record.setThrown(nfe);
            mLogger.log(record);
        }

        // Starts with one core thread and grows to numThreads. Idle threads above the core die
        // after 20 seconds. A SynchronousQueue holds no tasks, so each execute needs a free or new
        // thread; once numThreads are busy, the pool's default handler rejects the task with
        // RejectedExecutionException.
        mExecutor = new ThreadPoolExecutor(1,
                                           numThreads,
                                           20,
                                           TimeUnit.SECONDS,
                                           new SynchronousQueue<Runnable>(),
                                           getProviderThreadFactory());

        // Registered early, so close() also runs at JVM exit when construction succeeds but the
        // owner never closes the server.
        Runtime.getRuntime().addShutdownHook(new ShutdownHook());

        mMaxObjectForNonPull = JServerProperties
                .getMaxObjectsPerNonPullRequest();

        // ProviderClient is created before the repository and the provider factory because both
        // receive it.
        mProviderClient = new ProviderClient(this);

        mPullOperations = new PullOperations();
        // Needs mProviderClient, which repository init receives. A failure is logged through
        // FailSafeLog and ends construction.
        initializeRepository(propDir, repDir);

        // Created last, so providers are only resolved once the repository is ready.
        mProvFactory = new ProviderAdapterFactory(mProviderClient);
    }

    /**
     * Returns the association classes that link the target class to others. A target class that
     * does not exist yields an empty iterator unless the namespace itself is invalid.
     */
    @Override
    public CloseableIterator<CIMClass> associatorClasses(
            CIMObjectPath target, String assocClass, String resultClass,
            String role, String resultRole, boolean includeQualifiers,
            WBEMServerAuthentication auth) throws WBEMException {
        String sessionID = null;

        try {
            // Establishes the session and the thread identity first; if this throws, sessionID
            // stays null and the finally block still calls sessionCompleted with null.
            sessionID = authenticateThenAuthorize(auth,
                                                  target,
                                                  WBEMOperation.ASSOCIATORCLASSES);
            final CloseableIterator<CIMClass> response = intassociatorClasses(target,
                                                                              assocClass,
                                                                              resultClass,
                                                                              role,
                                                                              resultRole,
                                                                              includeQualifiers);

            return response;
        }
        catch (final WBEMException e) {
            logException(e, WBEMOperation.ASSOCIATORCLASSES);
            throw e;
        }
        catch (final Throwable e) {
            logException(e, WBEMOperation.ASSOCIATORCLASSES);
            // A non-WBEM throwable whose direct cause is a WBEMException is unwrapped so the
            // client gets the original CIM error code.
            if (e.getCause() instanceof WBEMException) {
                throw (WBEMException) e.getCause();
            }

            throw WBEMOperationErrors
                    .getOtherFailureException(target,
                                              getUnderlyingCause(e),
                                              WBEMOperation.ASSOCIATORCLASSES,
                                              null);
        }
        finally {
            // Runs on every exit path so each authenticated request releases its session.
            mSecurityService.sessionCompleted(sessionID);
        }
    }

    /**
     * Non-pull associators: returns a live iterator at once while a pool thread fills it.
     */
    @Override
    public CloseableIterator<CIMInstance> associatorInstances(
            CIMObjectPath target, String assocClass, String resultClass,
            String role, String resultRole, String[] propertyList,
            WBEMServerAuthentication auth) throws WBEMException {
        String sessionID = null;

        try {
            sessionID = authenticateThenAuthorize(auth,
                                                  target,
                                                  WBEMOperation.ASSOCIATORS);

            final CloseableIterator<CIMInstance> response = intassociatorInstances(target,
                                                                                   assocClass,
                                                                                   resultClass,
                                                                                   role,
                                                                                   resultRole,
                                                                                   propertyList);

            return response;
        }
        catch (final WBEMException e) {
            logException(e, WBEMOperation.ASSOCIATORS);
            throw e;
        }
        catch (final Throwable e) {
            logException(e, WBEMOperation.ASSOCIATORS);

            throw WBEMOperationErrors.getOtherFailureException(target,
                                                               getUnderlyingCause(e),
                                                               WBEMOperation.ASSOCIATORS,
                                                               null);
        }
        finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }

    /**
     * Pull associators: opens an enumeration context and returns its first batch of up to
     * maxObjects instances.
     */
    @Override
    public EnumerateResponse<CIMInstance> associators(
            CIMObjectPath target, String assocClass, String resultClass,
            String role, String resultRole, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            UnsignedInteger32 timeout, boolean continueOnError,
            UnsignedInteger32 maxObjects, WBEMServerAuthentication auth)
            throws WBEMException {
        String sessionID = null;

        try {
            sessionID = authenticateThenAuthorize(auth,
                                                  target,
                                                  WBEMOperation.OPENASSOCIATORS);
            final EnumerateResponse<CIMInstance> response = intassociators(target,
                                                                           assocClass,
                                                                           resultClass,
                                                                           role,
                                                                           resultRole,
                                                                           propertyList,
                                                                           filterQueryLanguage,
                                                                           filterQuery,
                                                                           timeout,
                                                                           continueOnError,
                                                                           maxObjects);

            return response;
        }
        catch (final WBEMException e) {
            logException(e, WBEMOperation.OPENASSOCIATORS);
            throw e;
        }
        catch (final Throwable e) {
            logException(e, WBEMOperation.OPENASSOCIATORS);
            if (e.getCause() instanceof WBEMException) {
                throw (WBEMException) e.getCause();
            }

            throw WBEMOperationErrors
                    .getOtherFailureException(target,
                                              getUnderlyingCause(e),
                                              WBEMOperation.OPENASSOCIATORS,
                                              null);
        }
        finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }

    /**
     * Prepares the current thread for one request. Stale thread data from earlier pooled work is
     * cleared, the subject and host are authenticated into a session ID, the operation on the
     * target is authorized, and then the user, session and host are installed as thread data for
     * the providers.
     */
    private String authenticateThenAuthorize(WBEMServerAuthentication auth,
            CIMObjectPath target, WBEMOperation operation) throws WBEMException {
        // clear any thread data left over before authenticating this request
        mProviderClient.setThreadData(null, null);
        // A failure here propagates before any thread data is set, so the request runs no provider
        // code.
        String sessionID = mSecurityService.authenticate(auth.getSubject(),
                                                         auth.getHost());
        // Authorization is checked per operation name and target path, so the same session can be
        // allowed some operations and refused others.
        mSecurityService.authorizeRequest(auth.getSubject(),
                                          operation.getName(),
                                          sessionID,
                                          target);

        // after this we should have security, and authenticate is done,
        // so everyone is good.
        mProviderClient.setThreadData(auth.getUserName(), sessionID, auth.getHost());

        // The caller keeps this ID to pass to sessionCompleted in its finally block.
        return sessionID;
    }

    /**
     * Refuses a modifying operation when the heap is nearly exhausted. A full garbage collection
     * is tried first, and CIM_ERR_SERVER_LIMITS_EXCEEDED is thrown only if free memory stays below
     * the threshold while the heap cannot grow much further.
     */
    private void checkMemory(CIMObjectPath target, WBEMOperation operation,
            String classmethodname) throws WBEMException {
        final String TRACE_MEM_CHECK = "Check Memory called";
        final String TRACE_MEM_FREE = "FREE MEMORY {0}";
        final String TRACE_MEM_TOTAL = "TOTAL MEMORY {0}";
        final String TRACE_MEM_MAX = "MAX ALLOCATABLE MEMORY {0}";
        // need to check to see if we should check memory, and if we can check
        // then
        // should we actually do an operation on this memory
        final long MEMORY_THRESH = 1000000;

        // The four FINE traces record free, total and max heap before the decision, and again
        // after the collection.
        Runtime rt = Runtime.getRuntime();

        mLogger.fine(TRACE_MEM_CHECK);
        mLogger.log(Level.FINE, TRACE_MEM_FREE,
                Long.valueOf(rt.freeMemory()));
        mLogger.log(Level.FINE, TRACE_MEM_TOTAL,
                Long.valueOf(rt.totalMemory()));
        mLogger.log(Level.FINE, TRACE_MEM_MAX,
                Long.valueOf(rt.maxMemory()));

        // The threshold is 1,000,000 bytes of currently free heap; at or above that the operation
        // goes ahead without collecting.
        if (rt.freeMemory() < MEMORY_THRESH) {
            // Forces a collection so garbage alone does not cause a refusal.
            rt.gc();
            // if the free memory is still too low then throw an exception
            if (rt.freeMemory() < MEMORY_THRESH) {
                mLogger.fine(TRACE_MEM_CHECK);
                mLogger.log(Level.FINE, TRACE_MEM_FREE,
                        Long.valueOf(rt.freeMemory()));
                mLogger.log(Level.FINE, TRACE_MEM_TOTAL,
                        Long.valueOf(rt.totalMemory()));
                mLogger.log(Level.FINE, TRACE_MEM_MAX,
                        Long.valueOf(rt.maxMemory()));

                // if the current toal memory is close to the max memory
                if ((rt.totalMemory() * 1.1) >= rt.maxMemory()) {
                    // The heap can still grow unless total is within 10% of max. For example, max
                    // 512 MB and total 480 MB gives 528 >= 512, so it throws; total 400 MB gives
                    // 440 < 512, so the operation continues.
                    throw WBEMOperationErrors
                            .getWBEMServerExceedsLimitsException(target,
                                                                 operation,
                                                                 classmethodname);
                }
            }
        }
    }

    /**
     * Shuts down in dependency order: services, providers, tracing, repository, security, thread
     * pool, then the class loader. Each step that can throw is caught on its own, so one failure
     * does not skip the later steps.
     */
    protected void close() {
        if (mLogger != null) {
            mLogger.info("Shutdown called!");
        }

        // Clearing mServices also tells ShutdownHook that shutdown has already happened.
        if (mServices != null) {
            mServices.close();
            mServices = null;
        }
        try {
            if (mLogger != null) {
                mLogger.info("Call close on all providers");
            }
            // Providers are closed before the repository and the security service they may still
            // use.
            mProvFactory.shutdown();
        }
        catch (Exception e) {
            mLogger.log(Level.SEVERE, "Exception shutting down provider factories", e);
        }
        try {
            if (mLogger != null) {
                mLogger.info("Shutting down the log service");
            }
            // After tracing is closed, later failures go to FailSafeLog instead of the logger.
            JServerTrace.close();
        }
        catch (Exception e) {
            FailSafeLog.failSafe(e);
        }

        try {
            if (null != mRepository) {
                // The repository is static, so this also shuts it down for any other JServer in
                // the JVM.
                mRepository.shutdown();
            }
        }
        catch (Exception e) {
            FailSafeLog.failSafe(e);
        }

        if (null != mSecurityService) {
            mSecurityService.close();
        }

        if (null != mExecutor) {
            // shutdownNow interrupts running workers, so enumerations still in progress stop
            // without finishing.
            mExecutor.shutdownNow();
        }

        try {
            if (null != dynClassLoader) {
                dynClassLoader.close();
            }
        }
        catch (IOException e) {
            /* We are shutting down. There is nothing to do with this exception except MAYBE eat it. */
        }
        // Cleared even when closing failed, so a second close() does not retry it.
        dynClassLoader = null;
    }

    /**
     * Ends a pull enumeration early so PullOperations can release its context. There is no catch
     * block, so errors reach the caller unlogged.
     */
    @Override
    public void closeEnumeration(CIMObjectPath target,
            String pEnumerationContext, WBEMServerAuthentication auth)
            throws WBEMException {
        String sessionID = null;

        try {
            sessionID = authenticateThenAuthorize(auth,
                                                  target,
                                                  WBEMOperation.CLOSEENUMERATION);
            intCloseEnumeration(target, pEnumerationContext);
        }
        finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }

    /**
     * Creates a class in the repository after the memory check. Errors are logged and wrapped
     * inside intCreateClass.
     */
    @Override
    public void createClass(CIMClass cc, WBEMServerAuthentication auth)
            throws WBEMException {
        String sessionID = null;

        try {
            sessionID = authenticateThenAuthorize(auth,
                                                  cc.getObjectPath(),
                                                  WBEMOperation.CREATECLASS);
            // The memory check runs after authorization, so an unauthorized request fails on
            // authorization first.
            checkMemory(cc.getObjectPath(),
                        WBEMOperation.CREATECLASS,
                        null);
            intCreateClass(cc);
        }
        finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }

    /**
     * Creates an instance through the class's pull instance provider and returns the path that the
     * provider assigned.
     */
    @Override
    public CIMObjectPath createInstance(CIMInstance ci,
            WBEMServerAuthentication auth) throws WBEMException {
        String sessionID = null;

        try {
            sessionID = authenticateThenAuthorize(auth,
                                                  ci.getObjectPath(),
                                                  WBEMOperation.CREATEINSTANCE);
            checkMemory(ci.getObjectPath(),
                        WBEMOperation.CREATEINSTANCE,
                        null);
            final CIMObjectPath responsePath = intCreateInstance(ci);
            return responsePath;
        }
        finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }

    /**
     * Shares intSetQualifierType with modifyQualifierType, so creating a qualifier type that
     * already exists but differs replaces it instead of failing.
     */
    @Override
    public void createQualifierType(CIMQualifierType<?> qt,
            WBEMServerAuthentication auth) throws WBEMException {
        String sessionID = null;

        try {
            sessionID = authenticateThenAuthorize(auth,
                                                  qt.getObjectPath(),
                                                  WBEMOperation.CREATEQUALIFIERTYPE);
            checkMemory(qt.getObjectPath(),
                        WBEMOperation.CREATEQUALIFIERTYPE,
                        null);
            intSetQualifierType(qt);
        }
        finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }

    /**
     * Common create/modify path for instances. The class is fetched with qualifiers, its pull
     * instance provider is resolved, and then modifyInstance is called when set is true or
     * createInstance otherwise. The result is null for a modify and the provider's new path for a
     * create.
     */
    private CIMObjectPath csInstance(CIMInstance ci, boolean set,
            String[] propertyList, boolean checkForProvider)
            throws WBEMException {

        try {
            // make sure this is a real class type being created
            CIMClass cc = null;
            final CIMObjectPath path = ci.getObjectPath();
            PullInstanceProvider newIP;
            // A missing class raises its WBEMException here, so no provider lookup happens for an
            // unknown class.
            try {
                cc = intgetClass(path, false, true);
                newIP = null;
            }
            catch (final WBEMException e) {
                throw e;
            }

            // a provider lookup failure is reported below as not registered
            try {
                // A lookup failure is not rethrown; it leaves newIP null and becomes the
                // not-registered error below, naming the class.
                newIP = mProvFactory.getPullInstanceProvider(ci.getObjectPath(),
                                                             cc);
            }
            catch (final WBEMException we) {
                newIP = null;
            }

            // With no provider the request fails as CIM_ERR_FAILED with the not-registered
            // message, labelled MODIFYINSTANCE or CREATEINSTANCE by the set flag.
            if (null == newIP) {
                final Object[] o = new Object[1];
                o[0] = cc.getName();
                throw WBEMOperationErrors.getOtherFailureException(ci
                                                                           .getObjectPath(),
                                                                   WSIStandardMessages
                                                                           .getMessage("ERROR_PROVIDER_NOT_REGISTERED",
                                                                                       o),
                                                                   set ? WBEMOperation.MODIFYINSTANCE
                                                                           : WBEMOperation.CREATEINSTANCE,
                                                                   null);

            }
            else {
                if (mLogger.isLoggable(Level.INFO)) {
                    mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, new Object[] {
                            WBEMOperation.MODIFYINSTANCE, cc.getName()
                        });
                }
                // Modify returns null, so intModifyInstance has no path to pass on.
                if (set) {
                    newIP.modifyInstance(ci, propertyList);
                    return null;
                }

                // still in a try block, just return in here
                final CIMObjectPath op = newIP.createInstance(ci);
                if (mLogger.isLoggable(Level.INFO)) {
                    mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, new Object[] {
                            WBEMOperation.MODIFYINSTANCE, cc.getName()
                        });
                }
                // The path comes from the provider, so its keys are whatever the provider fills in
                // for the new instance.
                return op;
            }
        }
        catch (final WBEMException e) {
            // WBEMExceptions, including those built above, are logged and rethrown unchanged; any
            // other throwable is wrapped as CIM_ERR_FAILED using getUnderlyingCause.
            logException(e, set ? WBEMOperation.MODIFYINSTANCE
                    : WBEMOperation.CREATEINSTANCE);
            throw e;
        }
        catch (final Throwable e) {
            logException(e, set ? WBEMOperation.MODIFYINSTANCE
                    : WBEMOperation.CREATEINSTANCE);
            throw WBEMOperationErrors.getOtherFailureException(
                    ci.getObjectPath(),
                    getUnderlyingCause(e),
                    set ? WBEMOperation.MODIFYINSTANCE
                            : WBEMOperation.CREATEINSTANCE,
                    null);            
        }
    }

    /**
     * Deletes a class through the repository. Any repository rules on subclasses or instances
     * apply there.
     */
    @Override
    public void deleteClass(CIMObjectPath target,
            WBEMServerAuthentication auth) throws WBEMException {
        String sessionID = null;

        try {
            sessionID = authenticateThenAuthorize(auth,
                                                  target,
                                                  WBEMOperation.DELETECLASS);
            intdeleteClass(target);

        }
        catch (final WBEMException e) {
            logException(e, WBEMOperation.DELETECLASS);
            throw e;
        }
        catch (final Throwable e) {
            logException(e, WBEMOperation.DELETECLASS);

            throw WBEMOperationErrors.getOtherFailureException(target,
                                                               getUnderlyingCause(e),
                                                               WBEMOperation.DELETECLASS,
                                                               null);
        }
        finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }

    /**
     * Deletes an instance through its class's pull instance provider; no provider means a
     * not-registered failure.
     */
    @Override
    public void deleteInstance(CIMObjectPath target,
            WBEMServerAuthentication auth) throws WBEMException {
        String sessionID = null;

        try {
            sessionID = authenticateThenAuthorize(auth,
                                                  target,
                                                  WBEMOperation.DELETEINSTANCE);
            intdeleteInstance(target);
        }
        catch (final WBEMException e) {
            logException(e, WBEMOperation.DELETEINSTANCE);
            throw e;
        }
        catch (final Throwable e) {
            logException(e, WBEMOperation.DELETEINSTANCE);
            throw WBEMOperationErrors.getOtherFailureException(target,
                                                               getUnderlyingCause(e),
                                                               WBEMOperation.DELETEINSTANCE,
                                                               null);
        }
        finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }

    /**
     * Deletes a qualifier type from the repository after the same low-memory check as the create
     * operations.
     */
    @Override
    public void deleteQualifierType(CIMObjectPath target,
            WBEMServerAuthentication auth) throws WBEMException {
        String sessionID = null;

        try {
            sessionID = authenticateThenAuthorize(auth,
                                                  target,
                                                  WBEMOperation.DELETEQUALIFIERTYPE);
            checkMemory(target,
                        WBEMOperation.DELETEQUALIFIERTYPE,
                        null);

            intdeleteQualifierType(target);
        }
        catch (final WBEMException e) {
            logException(e, WBEMOperation.DELETEQUALIFIERTYPE);
            throw e;
        }
        catch (final Throwable e) {
            logException(e, WBEMOperation.DELETEQUALIFIERTYPE);
            throw WBEMOperationErrors.getOtherFailureException(target,
                    getUnderlyingCause(e),
                    WBEMOperation.DELETEQUALIFIERTYPE,
                    null);
        }
        finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }

    /**
     * Hands an indication and its matching subscriptions to every event service. No authentication
     * happens here, because the caller is the server side, not a client.
     */
    @Override
    public void deliverEvent(CIMInstance ci,
            CIMInstance[] indicationSubscriptions) {
        mLogger.info("deliverEvent Called");

        // mServices is null after close(), so this must only be called while the server is open.
        final JServerEventService[] eventServices = mServices.getEventServices();
        for (final JServerEventService eventService : eventServices) {
            try {
                // One failing event service is logged and skipped, so the others still get the
                // event.
                eventService.deliverEvent(ci, indicationSubscriptions);
            }
            catch (final Throwable e) {
                // log and move on to the next event service
                mLogger.log(Level.WARNING, "Caught exception from EventService.deliverEvent", e);
            }
        }
    }

    /**
     * Lists classes from the repository. The deep, localOnly and includeQualifiers flags are
     * applied by the repository.
     */
    @Override
    public CloseableIterator<CIMClass> enumerateClasses(
            CIMObjectPath target, boolean deep, boolean localOnly,
            boolean includeQualifiers, WBEMServerAuthentication auth)
            throws WBEMException {
        String sessionID = null;

        try {
            sessionID = authenticateThenAuthorize(auth,
                                                  target,
                                                  WBEMOperation.ENUMERATECLASSES);

            // handle the deep flag in the low level functoin

            return intenumClass(target, deep, localOnly, includeQualifiers);
        }
        finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }

    /**
     * Opens a pull enumeration of the target class and its subclasses and returns the first batch.
     * maxObjects must not be null, because intenumInstances reads its int value to size the
     * iterator.
     */
    @Override
    public EnumerateResponse<CIMInstance> enumerateInstances(
            CIMObjectPath target, boolean deep, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            UnsignedInteger32 timeout, boolean continueOnError,
            UnsignedInteger32 maxObjects, WBEMServerAuthentication auth)
            throws WBEMException {
        String sessionID = null;

        try {
            sessionID = authenticateThenAuthorize(auth,
                                                  target,
                                                  WBEMOperation.OPENENUMERATEINSTANCES);

            // handle the deep flag in the low level functoin

            final EnumerateResponse<CIMInstance> response = intenumInstances(target,
                                                                             deep,
                                                                             propertyList,
                                                                             filterQueryLanguage,
                                                                             filterQuery,
                                                                             timeout,
                                                                             continueOnError,
                                                                             maxObjects);

            return response;
        }
        catch (final WBEMException e) {
            logException(e, WBEMOperation.OPENENUMERATEINSTANCES);
            throw e;
        }
        catch (final Throwable e) {
            logException(e, WBEMOperation.OPENENUMERATEINSTANCES);
            if (e.getCause() instanceof WBEMException) {
                throw (WBEMException) e.getCause();
            }

            throw WBEMOperationErrors
                    .getOtherFailureException(target,
                                              getUnderlyingCause(e),
                                              WBEMOperation.OPENENUMERATEINSTANCES,
                                              null);
        }
        finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }

    /**
     * Non-pull enumeration: returns an iterator immediately while a ProcessOldStyleProviderRequest
     * fills it in batches of mMaxObjectForNonPull.
     */
    @Override
    public CloseableIterator<CIMInstance> enumerateInstances(
            CIMObjectPath target, boolean deep, String[] propertyList,
            WBEMServerAuthentication auth) throws WBEMException {
        String sessionID = null;

        try {
            sessionID = authenticateThenAuthorize(auth,
                                                  target,
                                                  WBEMOperation.ENUMERATEINSTANCES);

            return intenumInstances(target, deep, propertyList);
        }
        catch (final WBEMException e) {
            logException(e, WBEMOperation.ENUMERATEINSTANCES);
            throw e;
        }
        catch (final Throwable e) {
            logException(e, WBEMOperation.ENUMERATEINSTANCES);

            // This wrapper passes the client host into the error, unlike most operations, which
            // pass null.
            throw WBEMOperationErrors.getOtherFailureException(target,
                                                               getUnderlyingCause(e),
                                                               WBEMOperation.ENUMERATEINSTANCES,
                                                               auth.getHost());
        }
        finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }

    /**
     * Lists qualifier types in the target namespace straight from the repository.
     */
    @Override
    public CloseableIterator<CIMQualifierType<?>> enumQualifierTypes(
            CIMObjectPath target, WBEMServerAuthentication auth)
            throws WBEMException {
        String sessionID = null;

        try {
            sessionID = authenticateThenAuthorize(auth,
                                                  target,
                                                  WBEMOperation.ENUMERATEQUALIFIERTYPES);

            return intenumQualifierTypes(target);
        }
        catch (final WBEMException e) {
            logException(e, WBEMOperation.ENUMERATEQUALIFIERTYPES);
            throw e;
        }
        catch (final Throwable e) {
            logException(e, WBEMOperation.ENUMERATEQUALIFIERTYPES);
            throw WBEMOperationErrors.getOtherFailureException(target,
                    getUnderlyingCause(e),
                    WBEMOperation.ENUMERATEQUALIFIERTYPES,
                    null);
        }
        finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }

    /**
     * Runs a query eagerly: every matching provider is queried before this returns, and the
     * results are collected into an in-memory iterator.
     */
    @Override
    public CloseableIterator<CIMInstance> execQuery(CIMObjectPath target,
            String query, String ql, WBEMServerAuthentication auth)
            throws WBEMException {
        String sessionID = null;

        try {
            sessionID = authenticateThenAuthorize(auth,
                                                  target,
                                                  WBEMOperation.EXECUTEQUERY);
            return intexecQuery(target, query, ql);
        }
        catch (final WBEMException e) {
            logException(e, WBEMOperation.EXECUTEQUERY);
            throw e;
        }
        catch (final Throwable e) {
            logException(e, WBEMOperation.EXECUTEQUERY);
            throw WBEMOperationErrors.getOtherFailureException(target,
                                                               getUnderlyingCause(e),
                                                               WBEMOperation.EXECUTEQUERY,
                                                               null);
        }
        finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }

    /**
     * Always fails with operation-not-supported, because intExecQueryInstances throws before any
     * query work.
     */
    @Override
    public EnumerateResponse<CIMInstance> execQueryInstances(
            CIMObjectPath target, String filterQuery,
            String filterQueryLanguage, boolean returnQueryResultClass,
            UnsignedInteger32 timeout, boolean continueOnError,
            UnsignedInteger32 maxObjects, CIMClass queryResultClass,
            WBEMServerAuthentication auth) throws WBEMException {
        String sessionID = null;

        try {
            sessionID = authenticateThenAuthorize(auth,
                                                  target,
                                                  WBEMOperation.OPENQUERYINSTANCES);

            return intExecQueryInstances(target,
                                         filterQueryLanguage,
                                         filterQuery,
                                         returnQueryResultClass,
                                         timeout,
                                         continueOnError,
                                         maxObjects,
                                         queryResultClass);
        }
        catch (final WBEMException e) {
            logException(e, WBEMOperation.OPENQUERYINSTANCES);
            throw e;
        }
        catch (final Throwable e) {
            logException(e, WBEMOperation.OPENQUERYINSTANCES);
            if (e.getCause() instanceof WBEMException) {
                throw (WBEMException) e.getCause();
            }

            throw WBEMOperationErrors.getOtherFailureException(target,
                                                               getUnderlyingCause(e),
                                                               WBEMOperation.OPENQUERYINSTANCES,
                                                               null);
        }
        finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }

    /**
     * Reads a class definition from the repository; errors are logged and wrapped by intgetClass.
     */
    @Override
    public CIMClass getClass(CIMObjectPath target, boolean localOnly,
            boolean includeQualifiers, WBEMServerAuthentication auth)
            throws WBEMException {
        String sessionID = null;

        try {
            sessionID = authenticateThenAuthorize(auth,
                                                  target,
                                                  WBEMOperation.GETCLASS);

            final CIMClass cc = intgetClass(target,
                                            localOnly,
                                            includeQualifiers);
            mSecurityService.sessionCompleted(sessionID);

            return cc;
        }
        finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }

    /**
     * Not authenticated: the server looks up the indication provider for a class. The class is
     * read with qualifiers, and a missing class raises the repository's error.
     */
    @Override
    public IndicationProvider getIndicationProvider(CIMObjectPath pClass)
            throws WBEMException {
        final CIMClass cc = intgetClass(pClass, false, true);
        return mProvFactory.getCIMIndicationProvider(cc);
    }

    /**
     * Fetches one instance from its class's pull instance provider and never returns null to the
     * client.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath target,
            String[] propertyList, WBEMServerAuthentication auth)
            throws WBEMException {
        String sessionID = null;

        try {
            try {
                sessionID = authenticateThenAuthorize(auth,
                                                      target,
                                                      WBEMOperation.GETINSTANCE);
                final CIMInstance ci = intgetInstance(target, propertyList);

                // A null from the provider is turned into the not-found error built by
                // getInstanceNotFoundException, never returned to the client.
                if (ci != null) {
                    return ci;
                }
                else {
                    throw WBEMOperationErrors
                            .getInstanceNotFoundException(target,
                                                          WBEMOperation.GETINSTANCE,
                                                          null);
                }
            }
            catch (final WBEMException e) {
                logException(e, WBEMOperation.GETINSTANCE);
                throw e;
            }
            catch (final Throwable e) {
                logException(e, WBEMOperation.GETINSTANCE);

                throw WBEMOperationErrors
                        .getOtherFailureException(target,
                                                  getUnderlyingCause(e),
                                                  WBEMOperation.GETINSTANCE,
                                                  auth.getHost());
            }
        }
        finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }

    /**
     * Pulls the next batch of an open enumeration without object paths. No catch block, so errors
     * from PullOperations reach the caller unlogged.
     */
    @Override
    public EnumerateResponse<CIMInstance> getInstances(CIMObjectPath op,
            String pEnumerationContext, UnsignedInteger32 maxObjects,
            WBEMServerAuthentication auth) throws WBEMException {
        String sessionID = null;

        try {
            sessionID = authenticateThenAuthorize(auth,
                                                  op,
                                                  WBEMOperation.PULLINSTANCES);

            return intGetInstances(op, pEnumerationContext, maxObjects);
        }
        finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }

    /**
     * Like getInstances, but each returned instance keeps its object path; the non-pull path also
     * uses this variant internally.
     */
    @Override
    public EnumerateResponse<CIMInstance> getInstancesWithPath(
            CIMObjectPath op, String pEnumerationContext,
            UnsignedInteger32 maxObjects, WBEMServerAuthentication auth)
            throws WBEMException {
        String sessionID = null;

        try {
            sessionID = authenticateThenAuthorize(auth,
                                                  op,
                                                  WBEMOperation.PULLINSTANCESWITHPATH);

            return intGetInstancesWithPath(op,
                                           pEnumerationContext,
                                           maxObjects);
        }
        finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }

    /**
     * Chooses the pool's ThreadFactory: the class named by the provider thread factory property,
     * created by reflection with its no-argument constructor, or DaemonThreadFactory when the
     * property is unset or the class cannot be loaded, created or cast.
     */
    private ThreadFactory getProviderThreadFactory() {
        ThreadFactory ret = null;
        final String tfClz = JServerProperties.getProviderThreadFactory();
        if (null != tfClz) {
            try {
                // Loaded through Class.forName, so the class must be visible to this class's
                // loader.
                final Class<?> tf = Class.forName(tfClz);
                ret = (ThreadFactory) tf.newInstance();
            }
            catch (final Throwable e) {
                mLogger
                        .log(Level.SEVERE,
                             "Error loading custom ThreadFactory for providers, using default",
                             e);
                ret = null;
            }
        }
        // Any failure above has left ret null, so the default factory also covers a broken
        // configuration.
        if (null == ret) {
            ret = new DaemonThreadFactory();
        }

        return ret;
    }

    /**
     * Reads one qualifier type from the repository; errors are logged and wrapped as for the other
     * class operations.
     */
    @Override
    public CIMQualifierType<?> getQualifierType(CIMObjectPath target,
            WBEMServerAuthentication auth) throws WBEMException {
        String sessionID = null;

        try {
            sessionID = authenticateThenAuthorize(auth,
                                                  target,
                                                  WBEMOperation.GETQUALIFIERTYPE);
            return intgetQualifierType(target);
        }
        catch (final WBEMException e) {
            logException(e, WBEMOperation.GETQUALIFIERTYPE);
            throw e;
        }
        catch (final Throwable e) {
            logException(e, WBEMOperation.GETQUALIFIERTYPE);
            throw WBEMOperationErrors.getOtherFailureException(target,
                    getUnderlyingCause(e),
                    WBEMOperation.GETQUALIFIERTYPE,
                    null);
        }
        finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }

    /**
     * Walks down the cause chain and stops at the first WBEMException, or else at the deepest
     * cause. For example, RuntimeException → WBEMException → IOException yields the WBEMException,
     * and a throwable with no cause yields itself.
     */
    private Throwable getUnderlyingCause(Throwable e) {
        Throwable t = e;
        while (null != t.getCause()) {
            t = t.getCause();
            if (t instanceof WBEMException) {
                break;
            }
        }
        return t;
    }

    /**
     * Picks the repository adapter named in JServerProperties and initializes it on dir with the
     * provider client; propDir is not used here.
     */
    private void initializeRepository(String propDir, String dir)
            throws Exception {
        try {
            mRepository = JServerRepositoryAdapterFactory
                    .getAdapter(JServerProperties.getRepositoryAdapter());
            mRepository.init(dir, mProviderClient);
        }
        catch (final Exception e) {
            // The failure goes to FailSafeLog because normal logging may not be usable this early;
            // the exception is then rethrown so construction fails.
            FailSafeLog.failSafe(WSIStandardMessages.getMessage("ERROR_CIMOM_REPOSITORY_INIT", null),
                                 e);
            throw e;
        }
    }

    /**
     * Must run after the repository is ready. Security is set up first, then the services, which
     * receive this server, the provider client and the logger.
     */
    private void initializeServices() throws Exception {
        mLogger.info("Starting J WBEM Server...");

        // Since we start instantiating providers here, we need to start the security service
        mSecurityService = JServerSecurityAdapterFactory
                .getAdapter(JServerProperties.getSecurityPlugin());
        mSecurityService.initialize(mProviderClient);

        mServices = new JServerServices();

        mServices.initialize(this, mProviderClient, mLogger);

        mLogger.info(TRACE1_INITIALIZE_SERVICES_COMPLETED);
    }

    /**
     * Validates the source class before asking the repository for association classes, so a
     * missing class gives an empty result instead of an error.
     */
    protected CloseableIterator<CIMClass> intassociatorClasses(
            CIMObjectPath objectName, String assocClass, String resultClass,
            String role, String resultRole, boolean includeQualifiers)
            throws WBEMException {
        // first validate the object path exists

        try {
            // Only the existence of the class matters here; the returned class is discarded.
            intgetClass(objectName, false, false);
        }
        catch (final WBEMException e) {
            // An invalid namespace still fails the request; any other lookup error becomes an
            // empty result.
            if (e.getID() == WBEMException.CIM_ERR_INVALID_NAMESPACE) {
                // trow the exception out, that is what the spec states
                // that, and a couple of others I guess, but don't care
                // about those others
                throw e;
            }
            // that's fine if this class doesn't exist
            // just can't return anything
            final List<CIMClass> fv = Collections.emptyList();
            return new CloseableAddableIterator<CIMClass>(fv);
        }

        // need to get the association class
        if (mLogger.isLoggable(Level.INFO)) {
            mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, new Object[] {
                    WBEMOperation.ASSOCIATORCLASSES, assocClass });
            if (mLogger.isLoggable(Level.FINE)) {
                mLogger.log(Level.FINE, "Parameters passed to {0}, Role: {1}, ResultRole: {2}, ResultClass: {3}", new Object[] {
                        WBEMOperation.ASSOCIATORCLASSES, role,
                        resultRole, resultClass });
            }
        }

        // Association classes come from the repository alone; no provider is involved in
        // class-level association queries.
        CloseableIterator<CIMClass> ret = mRepository.
                                                             associatorClasses(objectName, assocClass, resultClass, role, resultRole, includeQualifiers);
        if (mLogger.isLoggable(Level.INFO)) {
            mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, new Object[] {
                    WBEMOperation.ASSOCIATORCLASSES, assocClass });
        }

        return ret;

    }

    /**
     * Non-pull associators: builds the caller's iterator, starts a worker with operation code 2,
     * and returns the iterator at once, before any instance exists.
     */
    protected CloseableIterator<CIMInstance> intassociatorInstances(
            CIMObjectPath objectName, String assocClass, String resultClass,
            String role, String resultRole, String[] propertyList)
            throws WBEMException {
        // run the request on a worker that feeds the returned iterator

        final CloseableAddableIterator<CIMInstance> caIterator = new CloseableAddableIterator<CIMInstance>(5, mMaxObjectForNonPull);
        final ProcessOldStyleProviderRequest worker = new ProcessOldStyleProviderRequest(caIterator,
                                                                                         objectName,
                                                                                         assocClass,
                                                                                         resultClass,
                                                                                         role,
                                                                                         resultRole,
                                                                                         propertyList);
        // With the SynchronousQueue pool, this throws RejectedExecutionException when every pool
        // thread is busy and the pool is at its maximum size.
        mExecutor.execute(worker);

        return caIterator;
    }

    /**
     * Opens a pull associators enumeration. Reference classes are listed from the repository, one
     * AssociatorsThread is built for each class that has a pull associator provider, they are all
     * started against one iterator, and that iterator is registered with PullOperations.
     */
    protected EnumerateResponse<CIMInstance> intassociators(
            CIMObjectPath objectName, String assocClass, String resultClass,
            String role, String resultRole, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            UnsignedInteger32 timeout, boolean continueOnError,
            UnsignedInteger32 maxObjects) throws WBEMException {
        // not supporting continue on error
        if (continueOnError) {
            // Checked before any other work, so every worker this method builds gets
            // continueOnError false.
            throw WBEMOperationErrors
                    .getContinuationOnErrorNotSupportedException(objectName,
                                                                 WBEMOperation.OPENASSOCIATORS,
                                                                 null);
        }

        // A missing timeout counts as 30 seconds; anything outside 1 to 60 fails here, before any
        // worker is built.
        validateTimeout(timeout,
                        objectName,
                        WBEMOperation.OPENASSOCIATORS);

        // Associators start from an instance, so the target must have keys. A class path or an
        // empty key list instead returns a response with no context, no responses and the end flag
        // set.
        if (null != objectName && objectName.getKeys() != null
                && objectName.getKeys().length != 0) {

            // one call per reference class, all feeding the same iterator
            final CloseableAddableIterator<CIMInstance> caIterator = new CloseableAddableIterator<CIMInstance>(
                    5);

            final ArrayList<Callable<Boolean>> callList = new ArrayList<Callable<Boolean>>();

            // Passing resultClass lets the repository narrow the association classes to those that
            // can lead to that class; true asks for qualifiers.
            final CloseableIterator<CIMClass> v = mRepository
                    .referenceClasses(objectName, assocClass, role, resultClass, true);

            while (v.hasNext()) {
                final CIMClass cc = v.next();
                // Class-only path of the association class in the target's namespace (keys null),
                // used as the association name for the provider call.
                final CIMObjectPath tempOp = new CIMObjectPath(objectName
                        .getScheme(), objectName.getHost(), objectName
                        .getPort(), objectName.getNamespace(), cc.getName(),
                        null);

                PullAssociatorProvider newAP = null;
                try {
                    // Looked up by the class's own path and definition; any lookup failure aborts
                    // the whole request with CIM_ERR_FAILED.
                    newAP = mProvFactory.getPullAssociatorProvider(cc
                            .getObjectPath(), cc);
                }
                catch (final WBEMException we) {
                    // we could ignore this but we may as well trown hteexception
                    logException(we, WBEMOperation.OPENASSOCIATORS);
                    newAP = null;
                    throw WBEMOperationErrors
                            .getOtherFailureException(cc.getObjectPath(),
                                                      we,
                                                      WBEMOperation.OPENASSOCIATORS,
                                                      null);
                }

                // A class without a provider is skipped and adds nothing to the results.
                if (null != newAP) {
                    callList
                            .add(new AssociatorsThread(tempOp,
                                                       objectName,
                                                       resultClass,
                                                       role,
                                                       resultRole,
                                                       propertyList,
                                                       filterQueryLanguage,
                                                       filterQuery,
                                                       continueOnError,
                                                       newAP,
                                                       caIterator));
                }
            }

            // Starts the workers, or marks the iterator done at once when no class had a provider,
            // so the first pull does not wait for data that never comes.
            processCallList(objectName,
                            callList,
                            caIterator,
                            WBEMOperation.OPENASSOCIATORS);

            // Registers the iterator as a new enumeration context and returns the first batch of
            // at most maxObjects, waiting up to the given timeout.
            return mPullOperations
                    .openInstanceWithPathEnumeration(caIterator,
                                                     maxObjects,
                                                     null != timeout
                                                             ? timeout
                                                             : new UnsignedInteger32(
                                                                     DEFAULT_ITERATOR_TIMEOUT));
        }
        else {
            // no instances to return, so just return an empty iterator
            return new EnumerateResponse<CIMInstance>(null, null, true);
        }
    }

    /**
     * Passes straight through to PullOperations, which owns the enumeration contexts.
     */
    protected void intCloseEnumeration(CIMObjectPath target,
            String pEnumerationContext) throws WBEMException {
        mPullOperations.closeEnumeration(target, pEnumerationContext);
    }

    /**
     * Repository create with the usual error handling: WBEMExceptions are logged and rethrown,
     * anything else is wrapped as CIM_ERR_FAILED.
     */
    void intCreateClass(CIMClass cc) throws WBEMException {
        try {
            mRepository.createClass(cc);
        }
        catch (final WBEMException e) {
            logException(e, WBEMOperation.CREATECLASS);
            throw e;
        }
        catch (final Throwable e) {
            logException(e, WBEMOperation.CREATECLASS);
            throw WBEMOperationErrors.getOtherFailureException(cc
                                                                       .getObjectPath(),
                                                               getUnderlyingCause(e),
                                                               WBEMOperation.CREATECLASS,
                                                               null);
        }
    }

    /**
     * A create is csInstance with set false and no property list.
     */
    protected CIMObjectPath intCreateInstance(CIMInstance ci)
            throws WBEMException {
        return csInstance(ci, false, null, true);
    }

    // implementation for deletion of a class
    void intdeleteClass(CIMObjectPath inpath) throws WBEMException {
        if (mLogger.isLoggable(Level.INFO)) {
            mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, new Object[] {
                    WBEMOperation.DELETECLASS, inpath.getObjectName() });
        }

        // Delete goes to the repository only; no provider is consulted for class definitions.
        mRepository.deleteClass(inpath);

        if (mLogger.isLoggable(Level.INFO)) {
            mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, new Object[] {
                    WBEMOperation.DELETECLASS, inpath.getObjectName() });
        }
    }

    // implementation for deletion of an instance
    void intdeleteInstance(CIMObjectPath target) throws WBEMException {
        // Provider lookup is by target path alone (null class), so the factory resolves the
        // provider from the path.
        PullInstanceProvider newIP = null;

        try {
            // A lookup error is logged and turned into CIM_ERR_FAILED carrying the original
            // exception.
            newIP = mProvFactory.getPullInstanceProvider(target, null);
        }
        catch (final WBEMException we) {
            logException(we, WBEMOperation.DELETEINSTANCE);
            newIP = null;
            throw WBEMOperationErrors
                    .getOtherFailureException(target,
                                              we,
                                              WBEMOperation.DELETEINSTANCE,
                                              null);
        }

        // A successful lookup that returns null falls through to the not-registered error below,
        // naming the target's class.
        if (null != newIP) {
            if (mLogger.isLoggable(Level.INFO)) {
                mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, new Object[] {
                        WBEMOperation.DELETEINSTANCE, target.getObjectName() });
            }

            newIP.deleteInstance(target);

            if (mLogger.isLoggable(Level.INFO)) {
                mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, new Object[] {
                        WBEMOperation.DELETEINSTANCE, target.getObjectName() });
            }
        }
        else {
            final Object[] o = new Object[1];
            o[0] = target.getObjectName();
            throw WBEMOperationErrors.getOtherFailureException(target,
                                                               WSIStandardMessages
                                                                       .getMessage("ERROR_PROVIDER_NOT_REGISTERED",
                                                                                   o),
                                                               WBEMOperation.DELETEINSTANCE,
                                                               null);
        }
    }

    /**
     * Repository delete wrapped in call and return traces; errors propagate unchanged to
     * deleteQualifierType.
     */
    protected void intdeleteQualifierType(CIMObjectPath target)
            throws WBEMException {
        if (mLogger.isLoggable(Level.INFO)) {
            mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, new Object[] {
                    WBEMOperation.DELETEQUALIFIERTYPE, target.getObjectName() });
        }

        mRepository.deleteQualifierType(target);

        if (mLogger.isLoggable(Level.INFO)) {
            mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, new Object[] {
                    WBEMOperation.DELETEQUALIFIERTYPE, target.getObjectName() });
        }
    }

    /**
     * Class enumeration is always traced at INFO through the logger's own level check, and the
     * return trace only when INFO is enabled.
     */
    protected CloseableIterator<CIMClass> intenumClass(CIMObjectPath inpath,
            boolean deep, boolean lo, boolean iq) throws WBEMException {

        // intenumInstances and intexecQuery call this with deep true to reach every subclass of a
        // target.
        mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, new Object[] {
                WBEMOperation.ENUMERATECLASSES, inpath.getObjectName() });

        CloseableIterator<CIMClass> ret = mRepository.enumerateClasses(inpath,
                                                                                   deep,
                                                                                   lo,
                                                                                   iq);

        if (mLogger.isLoggable(Level.INFO)) {
            mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, new Object[] {
                    WBEMOperation.ENUMERATECLASSES, inpath.getObjectName() });
        }

        return ret;
    }

    /**
     * Non-pull instance enumeration: starts an operation-code-1 worker and returns the live
     * iterator, which fills in batches of mMaxObjectForNonPull.
     */
    protected CloseableIterator<CIMInstance> intenumInstances(
            CIMObjectPath target, boolean deep, String[] propertyList)
            throws WBEMException {
        // run the request on a worker that feeds the returned iterator

        final CloseableAddableIterator<CIMInstance> caIterator = new CloseableAddableIterator<CIMInstance>(5, mMaxObjectForNonPull);
        final ProcessOldStyleProviderRequest worker = new ProcessOldStyleProviderRequest(caIterator,
                                                                                         target,
                                                                                         deep,
                                                                                         propertyList);
        mExecutor.execute(worker);

        return caIterator;
    }

    /**
     * Opens a pull instance enumeration across the target class and all its subclasses. One
     * EnumerateInstancesThread is built per class that has a pull instance provider, all feeding
     * one iterator sized from maxObjects, which PullOperations then serves by context.
     */
    protected EnumerateResponse<CIMInstance> intenumInstances(
            CIMObjectPath target, boolean deep, String[] pl,
            String filterQueryLanguage, String filterQuery,
            UnsignedInteger32 timeout, boolean continueOnError,
            UnsignedInteger32 maxObjects) throws WBEMException {
        // not supporting continue on error
        if (continueOnError) {
            // Rejected before any work, which guarantees the workers built below never run with
            // continueOnError true.
            throw WBEMOperationErrors
                    .getContinuationOnErrorNotSupportedException(target,
                                                                 WBEMOperation.OPENENUMERATEINSTANCES,
                                                                 null);
        }

        // Null timeout is checked as 30 seconds; 0 or values above 60 fail here.
        validateTimeout(timeout, target, WBEMOperation.ENUMERATEINSTANCES);

        // need to handle the non deep properties as I could not get an object
        // any other way
        final ArrayList<String> propList = new ArrayList<String>();

        // get the list of properties that are not to be seriealized (per not dep)
        if (!deep) {
            // For a shallow request the requested class's declared property names are collected so
            // each worker can cut subclass instances down to them. A deep request leaves the list
            // empty.
            final CIMClass cc = intgetClass(target, false, false);

            final CIMClassProperty<?>[] ccPropArray = cc.getProperties();

            for (final CIMClassProperty<?> element : ccPropArray) {
                propList.add(element.getName());
            }
        }
        // props is an empty array when deep is true; the workers then ignore it because they add
        // instances whole.
        final String[] props = new String[propList.size()];
        propList.toArray(props);

        // need to iterate through the class and all its subclases
        final CloseableIterator<CIMClass> iClasses = intenumClass(target,
                                                                                   true,
                                                                                   false,
                                                                                   true);

        // maxObjects must not be null here, since its int value is read to build the shared
        // iterator.
        final CloseableAddableIterator<CIMInstance> caIterator = new CloseableAddableIterator<CIMInstance>(
                5,
                maxObjects.intValue());
        final ArrayList<Callable<Boolean>> callList = new ArrayList<Callable<Boolean>>();

        int i = 0;
        // The first pass (i == 0) handles the target class itself, then each subclass from the
        // deep class enumeration. The target is therefore always tried, even when it has no
        // subclasses.
        while (0 == i || iClasses.hasNext()) {
            CIMObjectPath op = null;
            if (0 == i) {
                op = target;
                i++;
            }
            else {
                final CIMClass clazz = iClasses.next();
                op = clazz.getObjectPath();
            }
            PullInstanceProvider newAP = null;
            try {
                // Each class gets its own provider lookup, so subclasses served by different
                // providers are all enumerated.
                newAP = mProvFactory.getPullInstanceProvider(op, null);
            }
            catch (final WBEMException we) {
                // we could ignore this but we may as well trown hteexception
                logException(we, WBEMOperation.ENUMERATEINSTANCES);
                newAP = null;
                throw WBEMOperationErrors
                        .getOtherFailureException(op,
                                                  we,
                                                  WBEMOperation.ENUMERATEINSTANCES,
                                                  null);
            }
            // Classes with no pull instance provider add nothing; if none has one, processCallList
            // marks the iterator done and the first batch is empty.
            if (null != newAP) {
                callList
                        .add(new EnumerateInstancesThread(op,
                                                          deep,
                                                          pl,
                                                          props,
                                                          filterQueryLanguage,
                                                          filterQuery,
                                                          continueOnError,
                                                          newAP,
                                                          caIterator));
            }
        }

        // Starts the workers, or ends the iterator immediately when the call list is empty.
        processCallList(target,
                        callList,
                        caIterator,
                        WBEMOperation.ENUMERATEINSTANCES);

        // The same context mechanism as associators and references, so getInstances and
        // getInstancesWithPath continue from here.
        return mPullOperations
                .openInstanceWithPathEnumeration(caIterator,
                                                 maxObjects,
                                                 null != timeout
                                                         ? timeout
                                                         : new UnsignedInteger32(
                                                                 DEFAULT_ITERATOR_TIMEOUT));
    }

    /**
     * Lists qualifier types from the repository with call and return traces.
     */
    protected CloseableIterator<CIMQualifierType<?>> intenumQualifierTypes(
            CIMObjectPath path) throws WBEMException {
        if (mLogger.isLoggable(Level.INFO)) {
            mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, new Object[] {
                    WBEMOperation.ENUMERATEQUALIFIERTYPES,
                    path.getObjectName() });
        }

        CloseableIterator<CIMQualifierType<?>> ret = mRepository.enumerateQualifierTypes(path);

        if (mLogger.isLoggable(Level.INFO)) {
            mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, new Object[] {
                    WBEMOperation.ENUMERATEQUALIFIERTYPES,
                    path.getObjectName() });
        }

        return ret;
    }

    /**
     * Runs a query by parsing it to find its FROM class, then asking the pull instance provider of
     * that class and of each of its subclasses. All results are copied into a list before anything
     * is returned.
     */
    protected CloseableIterator<CIMInstance> intexecQuery(CIMObjectPath targetPath,
            String query, String ql) throws WBEMException {

        // parse the query first to get the from class
        WBEMQuery wq = null;
        try {
            // Any failure to get a parser for ql is reported as an unknown query language,
            // whatever the underlying cause.
            wq = WBEMQueryLanguageFactory.getQuery(ql);
        }
        catch (final Exception e) {
            logException(e, WBEMOperation.EXECUTEQUERY);
            throw WBEMOperationErrors
                    .getUnknownQueryLanguageException(targetPath,
                                                      ql,
                                                      null,
                                                      WBEMOperation.EXECUTEQUERY);
        }

        // A query that the parser rejects fails as an invalid query, before any class or provider
        // lookup.
        if (!wq.initialize(query)) {
            throw WBEMOperationErrors
                    .getInvalidQueryException(targetPath,
                                              ql,
                                              query,
                                              WBEMOperation.EXECUTEQUERY,
                                              null);
        }

        // replace the class of the target object path with the from class
        targetPath = new CIMObjectPath(targetPath.getScheme(), targetPath
                .getHost(), targetPath.getPort(), targetPath.getNamespace(), wq
                .getFromClassName(), null);

        // execute a query for the real instance data
        // get the list objects that either match the name
        // or are sub classes of the name, and get a list of instances from each

        // list to hold all instances returned from the query
        final ArrayList<CIMInstance> fv = new ArrayList<CIMInstance>();

        // return value from each discrete call to a provider
        Iterator<CIMInstance> providerInstances = null;

        // we really have to just iterate over the objects and try to get an instance from each
        final CloseableIterator<CIMClass> iClasses = intenumClass(targetPath,
                                                                                   true,
                                                                                   false,
                                                                                   true);

        // The first pass queries the FROM class itself and later passes each subclass, mirroring
        // the loop in intenumInstances.
        boolean first = true;
        while (iClasses.hasNext() || first) {
            CIMObjectPath op = null;
            if (first) {
                op = targetPath;
                first = false;
            }
            else {
                final CIMClass clazz = iClasses.next();
                op = clazz.getObjectPath();
                // Rebuilds each subclass path with the target's scheme, host, port and namespace
                // fields taken from the class path, and with the keys of the rewritten target
                // path.
                op = new CIMObjectPath(op.getScheme(), op.getHost(), op
                        .getPort(), op.getNamespace(), op.getObjectName(),
                        targetPath.getKeys());

            }

            PullInstanceProvider newIP = null;
            try {
                // A provider lookup error aborts the whole query instead of skipping that class.
                newIP = mProvFactory.getPullInstanceProvider(op, null);
            }
            catch (final WBEMException we) {
                // we could ignore this but we may as well trown hteexception
                logException(we, WBEMOperation.EXECUTEQUERY);
                newIP = null;
                throw WBEMOperationErrors
                        .getOtherFailureException(op,
                                                  we,
                                                  WBEMOperation.EXECUTEQUERY,
                                                  null);
            }
            if (null != newIP) {

                if (mLogger.isLoggable(Level.INFO)) {
                    mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, new Object[] {
                            WBEMOperation.EXECUTEQUERY, op.getObjectName() });
                    if (mLogger.isLoggable(Level.FINE)) {
                        mLogger.log(Level.FINE, "Parameters passed to {0}: ObjectPath: {1}, Query: {2}, QueryLanguage: {3}", new Object[] {
                                WBEMOperation.EXECUTEQUERY,
                                op, query, ql });
                }
                }

                // The provider gets the full query string and language, so it must apply the
                // filter itself.
                providerInstances = newIP.execQuery(op, query, ql);

                if (mLogger.isLoggable(Level.INFO)) {
                    mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, new Object[] {
                            WBEMOperation.EXECUTEQUERY, op.getObjectName() });
                }
            }

            // providerInstances keeps the previous class's iterator when a class has no provider;
            // that iterator has already been drained, so nothing is added twice.
            if (null != providerInstances) {
                while (providerInstances.hasNext()) {
                    fv.add(providerInstances.next());
                }
            }
        }

        // Returned as an in-memory iterator, so closing it early saves no provider work.
        return new CloseableAddableIterator<CIMInstance>(fv);
    }

    /**
     * Query-based pull enumeration is not implemented; every call fails with
     * operation-not-supported for the given path.
     */
    public EnumerateResponse<CIMInstance> intExecQueryInstances(
            CIMObjectPath path, String filterQueryLanguage,
            String filterQuery, boolean returnQueryResultClass,
            UnsignedInteger32 timeout, boolean continueOnError,
            UnsignedInteger32 maxObjects, CIMClass queryResultClass)
            throws WBEMException {
        // not supported by this server
        throw WBEMOperationErrors.getOperationNotSupportedByWBEMServerException(
                path, WBEMOperation.OPENQUERYINSTANCES, null);
    }

    /**
     * Central class lookup used by most operations to validate targets. WBEMExceptions are logged
     * under GETCLASS and rethrown, and other failures are wrapped as CIM_ERR_FAILED.
     */
    protected CIMClass intgetClass(CIMObjectPath objectName,
            boolean localOnly, boolean includeQualifiers)
            throws WBEMException {
        try {
            if (mLogger.isLoggable(Level.INFO)) {
                mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, new Object[] {
                        WBEMOperation.GETCLASS, objectName.getObjectName() });
            }

            CIMClass ret = mRepository.getClass(objectName,
                                                           localOnly,
                                                           includeQualifiers);

            if (mLogger.isLoggable(Level.INFO)) {
                mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, new Object[] {
                        WBEMOperation.GETCLASS, objectName.getObjectName() });
            }
            return ret;
        }
        catch (final WBEMException e) {
            logException(e, WBEMOperation.GETCLASS);
            throw e;
        }
        catch (final Throwable e) {
            logException(e, WBEMOperation.GETCLASS);
            throw WBEMOperationErrors.getOtherFailureException(objectName,
                                                               getUnderlyingCause(e),
                                                               WBEMOperation.GETCLASS,
                                                               null);
        }
    }

    /**
     * Returns the provider's instance as is, which can be null; getInstance turns null into
     * instance-not-found.
     */
    protected CIMInstance intgetInstance(CIMObjectPath objectName,
            String[] pl) throws WBEMException {

        PullInstanceProvider newIP = null;
        try {
            // A lookup failure is swallowed and reported below as not registered, instead of
            // carrying the provider error.
            newIP = mProvFactory.getPullInstanceProvider(objectName, null);
        }
        catch (final WBEMException we) {
            newIP = null;
        }

        if (null != newIP) {
            if (mLogger.isLoggable(Level.INFO)) {
                mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, new Object[] {
                        WBEMOperation.GETINSTANCE, objectName.getObjectName() });
                if (mLogger.isLoggable(Level.FINE)) {
                    mLogger.log(Level.FINE, "Parameters passed to {0}: ObjectPath: {1}, PropertyList: {2}", new Object[] {
                            WBEMOperation.GETINSTANCE,
                            objectName.getObjectName(),
                            Arrays.toString(pl) });
                }
            }
            final CIMInstance i = newIP.getInstance(objectName, pl);
            if (mLogger.isLoggable(Level.INFO)) {
                mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, new Object[] {
                        WBEMOperation.GETINSTANCE, objectName.getObjectName() });
            }

            return i;
        }
        else {

            // No provider for the class means CIM_ERR_FAILED with the not-registered message
            // naming the class.
            final Object[] o = new Object[1];
            o[0] = objectName.getObjectName();
            throw WBEMOperationErrors.getOtherFailureException(objectName,
                                                               WSIStandardMessages
                                                                       .getMessage("ERROR_PROVIDER_NOT_REGISTERED",
                                                                                   o),
                                                               WBEMOperation.GETINSTANCE,
                                                               null);
        }
    }

    /**
     * Serves the next batch from an enumeration context as plain instances
     * (OperationIteratorType.INSTANCE).
     */
    public EnumerateResponse<CIMInstance> intGetInstances(CIMObjectPath op,
            String pEnumerationContext, UnsignedInteger32 maxObjects)
            throws WBEMException {
        return mPullOperations.getMaxObjects(op,
                                             pEnumerationContext,
                                             maxObjects,
                                             OperationIteratorType.INSTANCE);
    }

    /**
     * Serves the next batch as instances with paths; ProcessOldStyleProviderRequest uses this to
     * keep draining non-pull requests.
     */
    public EnumerateResponse<CIMInstance> intGetInstancesWithPath(CIMObjectPath op,
            String pEnumerationContext, UnsignedInteger32 maxObjects)
            throws WBEMException {
        return mPullOperations.getMaxObjects(op,
                                             pEnumerationContext,
                                             maxObjects,
                                             OperationIteratorType.INSTANCEWITHPATH);
    }

    /**
     * Reads one qualifier type from the repository; intSetQualifierType depends on its NOT_FOUND
     * error to decide between create and modify.
     */
    protected CIMQualifierType<?> intgetQualifierType(CIMObjectPath objectName)
            throws WBEMException {
        if (mLogger.isLoggable(Level.INFO)) {
            mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, new Object[] {
                    WBEMOperation.GETQUALIFIERTYPE, objectName.getObjectName() });
        }

        CIMQualifierType<?> ret = mRepository
                                                     .getQualifierType(objectName);

        if (mLogger.isLoggable(Level.INFO)) {
            mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, new Object[] {
                    WBEMOperation.GETQUALIFIERTYPE, objectName.getObjectName() });
        }

        return ret;
    }

    /**
     * Invokes a method through the class's pull instance provider. The class must define the
     * method, and the provider writes outputs into an array sized by the number of OUT parameters;
     * those outputs are then appended to outArgs in order and the provider's return value is
     * returned.
     */
    Object intinvokeMethod(CIMObjectPath target, String methodName,
            CIMArgument<?>[] inArgs, ArrayList<CIMArgument<?>> outArgs)
            throws WBEMException {
        try {
            PullInstanceProvider mp = null;

            // A null target or class name is reported as instance-not-found, before any repository
            // access.
            if (null == target || null == target.getObjectName()) {
                throw WBEMOperationErrors
                        .getInstanceNotFoundException(target,
                                                      WBEMOperation.INVOKEMETHOD,
                                                      methodName);
            }

            final CIMClass cc = intgetClass(target, false, true);
            // Only the part after the first dot is looked up on the class: "CIM_Foo.Reset" becomes
            // "Reset", and a name with no dot is used whole because indexOf returns -1 and
            // substring(0) keeps everything.
            final int trenner = methodName.indexOf(".");
            final String MethodName = methodName.substring(trenner + 1,
                                                           methodName.length());

            final CIMMethod<?> me = cc.getMethod(MethodName);

            if (me == null) {
                throw WBEMOperationErrors
                        .getNoSuchMethodException(target,
                                                  methodName,
                                                  WBEMOperation.INVOKEMETHOD);
            }

            // Counts parameters whose OUT qualifier is true or has no value. For example, a method
            // with parameters a (IN), b (OUT) and c (OUT true) gives 2.
            int numOutParams = 0;
            final CIMParameter<?>[] cpArray = me.getParameters();
            for (final CIMParameter<?> element : cpArray) {
                if (isTrueQual(element.getQualifier(CQN_OUT))) {
                    numOutParams++;
                }
            }

            // The array starts with null slots; the provider is expected to fill them.
            final CIMArgument<?>[] outParamArray = new CIMArgument[numOutParams];

            if (mLogger.isLoggable(Level.INFO)) {
                mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, new Object[] {
                        WBEMOperation.INVOKEMETHOD, cc.getName() });
                if (mLogger.isLoggable(Level.FINE)) {
                    mLogger.log(Level.FINE, "Parameters passed to {0}: Method: {1}, IN Arguments: {2}", new Object[] {
                            WBEMOperation.INVOKEMETHOD,
                            methodName, Arrays.toString(inArgs) });
                }
            }

            try {
                // A lookup error is logged and wrapped as CIM_ERR_FAILED.
                mp = mProvFactory.getPullInstanceProvider(target, cc);
            }
            catch (final WBEMException e) {
                logException(e, WBEMOperation.INVOKEMETHOD);
                Throwable t = e;
                throw WBEMOperationErrors
                        .getOtherFailureException(target,
                                                  getUnderlyingCause(t),
                                                  WBEMOperation.INVOKEMETHOD,
                                                  null);
            }
            // The provider receives the caller's methodName as given, including any class prefix.
            final Object result = mp.invokeMethod(target,
                                                  methodName,
                                                  inArgs,
                                                  outParamArray);
            if (mLogger.isLoggable(Level.INFO)) {
                mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, new Object[] {
                        WBEMOperation.INVOKEMETHOD, cc.getName() });
            }

            // Slots the provider left null are still appended, so outArgs always grows by the
            // OUT-parameter count.
            for (final CIMArgument<?> element : outParamArray) {
                outArgs.add(element);
            }
            return result;
        }
        catch (final WBEMException e) {
            logException(e, WBEMOperation.INVOKEMETHOD);
            throw e;
        }
        catch (final Throwable e) {
            logException(e, WBEMOperation.INVOKEMETHOD);
            throw WBEMOperationErrors.getOtherFailureException(target,
                                                               getUnderlyingCause(e),
                                                               WBEMOperation.INVOKEMETHOD,
                                                               null);
        }
    }

    /**
     * Replaces a class definition only when it is safe to: the class must exist, have no
     * subclasses and have no instances in the repository. After those checks the repository's
     * modifyClass stores the new definition.
     */
    protected void intModifyClass(CIMClass cc) throws WBEMException {
        try {
            // Fails with the repository's error when the class does not exist yet; modify never
            // creates a class.
            CIMClass icc = intgetClass(cc.getObjectPath(), false, true);

            icc = icc.filterProperties(true, true, true, null);

            // A deep listing with any element means subclasses exist, which blocks the change.
            final CloseableIterator<CIMClass> iClasses = intenumClass(cc
                    .getObjectPath(), true, false, false);

            // Changing a class with subclasses would leave them inconsistent, so it is refused
            // with CIM_ERR_CLASS_HAS_CHILDREN.
            if (iClasses.hasNext()) {
                throw WBEMOperationErrors
                        .getClassHasSubClassesException(cc.getObjectPath(),
                                                        WBEMOperation.MODIFYCLASS,
                                                        null);
            }
            // Asks the repository, not a provider, whether instances exist; an empty property list
            // keeps the check light.
            final Iterator<CIMInstance> ciArray = mRepository.enumerateInstances(cc
                    .getObjectPath(), new String[0], null, null, false);

            if (ciArray.hasNext()) {
                throw WBEMOperationErrors
                        .getClassHasInstancesException(cc.getObjectPath(),
                                                       WBEMOperation.MODIFYCLASS,
                                                       null);
            }
            if (mLogger.isLoggable(Level.INFO)) {
                mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, new Object[] {
                        WBEMOperation.MODIFYCLASS, cc.getName() });
                if (mLogger.isLoggable(Level.FINE)) {
                    mLogger.log(Level.FINE, "Parameters for {0}: New Class: {1}", new Object[] {
                            WBEMOperation.MODIFYCLASS, cc });
                }
            }

            // Reached only for an existing class with no subclasses and no repository instances.
            mRepository.modifyClass(cc);

            if (mLogger.isLoggable(Level.INFO)) {
                mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, new Object[] {
                        WBEMOperation.MODIFYCLASS, cc.getName() });
            }
        }
        catch (final WBEMException e) {
            logException(e, WBEMOperation.MODIFYCLASS);
            throw e;
        }
        catch (final Throwable e) {
            logException(e, WBEMOperation.MODIFYCLASS);
            throw WBEMOperationErrors.getOtherFailureException(cc
                                                                       .getObjectPath(),
                                                               getUnderlyingCause(e),
                                                               WBEMOperation.MODIFYCLASS,
                                                               null);
        }
    }

    // implementation opf modifyInstance
    protected void intModifyInstance(CIMInstance ci, String[] propertyList,
            boolean checkForProvider) throws WBEMException {
        // A modify is csInstance with set true; the property list limits which properties the
        // provider changes.
        csInstance(ci, true, propertyList, checkForProvider);
    }

    /**
     * Lists association classes that refer to the target class, from the repository. A missing
     * class gives an empty iterator unless the namespace is invalid.
     */
    protected CloseableIterator<CIMClass> intreferenceClasses(
            CIMObjectPath objectName, String assocClass, String role,
            boolean includeQualifiers) throws WBEMException {
        // first validate the object path exists

        try {
            intgetClass(objectName, false, false);
        }
        catch (final WBEMException e) {
            logException(e, WBEMOperation.REFERENCECLASSES);
            // Only an invalid namespace fails the request; other lookup errors, already logged,
            // become an empty result.
            if (WBEMException.CIM_ERR_INVALID_NAMESPACE == e.getID()) {
                // trow the exception out, that is what the spec states
                // that, and a couple of others I guess, but don't care
                // about those others
                throw e;
            }
            // that's fine if this class doesn't exist
            // just can't return anything
            return new CloseableAddableIterator<CIMClass>(Collections
                    .<CIMClass> emptyList());
        }

        // need to get the association class
        if (mLogger.isLoggable(Level.INFO)) {
            mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, new Object[] {
                    WBEMOperation.REFERENCECLASSES, objectName.getObjectName() });
        }
        // An empty resultClass is passed, so the repository does not narrow by result class here.
        CloseableIterator<CIMClass> ret = mRepository.
                                                             referenceClasses(objectName, assocClass, role, "", includeQualifiers);
        if (mLogger.isLoggable(Level.INFO)) {
            mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, new Object[] {
                    WBEMOperation.REFERENCECLASSES, objectName.getObjectName() });
        }
        return ret;
    }

    /**
     * Non-pull references: starts an operation-code-3 worker and returns the live iterator at
     * once.
     */
    protected CloseableIterator<CIMInstance> intreferenceInstances(
            CIMObjectPath objectName, String assocClass, String role,
            String[] propertyList) throws WBEMException {
        // run the request on a worker that feeds the returned iterator

        final CloseableAddableIterator<CIMInstance> caIterator = new CloseableAddableIterator<CIMInstance>(5, mMaxObjectForNonPull);
        final ProcessOldStyleProviderRequest worker = new ProcessOldStyleProviderRequest(caIterator,
                                                                                         objectName,
                                                                                         assocClass,
                                                                                         role,
                                                                                         propertyList);
        mExecutor.execute(worker);

        return caIterator;

    }

    /**
     * Opens a pull references enumeration: one ReferencesThread for each reference class that has
     * a pull associator provider, all feeding one iterator registered with PullOperations.
     */
    protected EnumerateResponse<CIMInstance> intreferences(
            CIMObjectPath target, String assocClass, String role,
            String[] propertyList, String filterQueryLanguage,
            String filterQuery, UnsignedInteger32 timeout,
            boolean continueOnError, UnsignedInteger32 maxObjects)
            throws WBEMException {
        // not supporting contineu on error
        if (continueOnError) {
            throw WBEMOperationErrors
                    .getContinuationOnErrorNotSupportedException(target,
                                                                 WBEMOperation.OPENREFERENCES,
                                                                 null);
        }
        validateTimeout(timeout, target, WBEMOperation.OPENREFERENCES);

        // References start from an instance, so a target with no keys falls through to
        // instance-not-found at the end of the method, unlike intassociators, which returns an
        // empty response.
        if (null != target && target.getKeys() != null
                && target.getKeys().length != 0) {

            // one call per reference class, all feeding the same iterator
            final CloseableAddableIterator<CIMInstance> caIterator = new CloseableAddableIterator<CIMInstance>(5);
            final ArrayList<Callable<Boolean>> callList = new ArrayList<Callable<Boolean>>();

            // get the iterator for the incoming class
            final Iterator<CIMClass> i = mRepository
                    .referenceClasses(target, assocClass, role, "", true);

            // Each reference class with a provider becomes one worker; the class's own path is the
            // association name.
            while (i.hasNext()) {
                final CIMClass cc = i.next();

                PullAssociatorProvider newAP = null;
                try {
                    // Lookup by class path with no class definition; a lookup error aborts the
                    // whole request as CIM_ERR_FAILED.
                    newAP = mProvFactory
                            .getPullAssociatorProvider(cc.getObjectPath(), null);
                }
                catch (final WBEMException we) {
                    // we could ignore this but we may as well trown hteexception
                    newAP = null;
                    throw WBEMOperationErrors
                            .getOtherFailureException(cc.getObjectPath(),
                                                      we,
                                                      WBEMOperation.OPENREFERENCES,
                                                      null);
                }
                if (null != newAP) {
                    callList
                            .add(new ReferencesThread(cc.getObjectPath(),
                                                      target,
                                                      role,
                                                      propertyList,
                                                      filterQueryLanguage,
                                                      filterQuery,
                                                      continueOnError,
                                                      newAP,
                                                      caIterator));
                }
            }

            processCallList(target,
                            callList,
                            caIterator,
                            WBEMOperation.OPENREFERENCES);

            return mPullOperations
                    .openInstanceWithPathEnumeration(caIterator,
                                                     maxObjects,
                                                     null != timeout
                                                             ? timeout
                                                             : new UnsignedInteger32(
                                                                     DEFAULT_ITERATOR_TIMEOUT));
        }

        // Reached only when the target is null or has no keys.
        throw WBEMOperationErrors
                .getInstanceNotFoundException(target,
                                              WBEMOperation.OPENREFERENCES,
                                              null);
    }

    /**
     * Creates or updates a qualifier type. Absent (NOT_FOUND) means create, present and different
     * means modify, and present and equal means do nothing. Any other repository error is
     * rethrown.
     */
    protected void intSetQualifierType(CIMQualifierType<?> qt)
            throws WBEMException {
        CIMQualifierType<?> qType = null;
        try {
            // The existing definition decides the branch; NOT_FOUND is logged as SEVERE even
            // though it leads to a normal create.
            qType = mRepository.getQualifierType(qt.getObjectPath());
        }
        catch (final WBEMException e) {
            logException(e, WBEMOperation.CREATEQUALIFIERTYPE);
            // Only NOT_FOUND leads to creation; errors such as an invalid namespace are rethrown
            // unchanged.
            if (e.getID() == WBEMException.CIM_ERR_NOT_FOUND) {
                // not there yet, so create it

                if (mLogger.isLoggable(Level.INFO)) {
                    mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, new Object[] {
                            WBEMOperation.CREATEQUALIFIERTYPE,
                            qt.getName() });
                    if (mLogger.isLoggable(Level.FINE)) {
                        mLogger.log(Level.FINE, "Parameters passed to {0}, Qualifier: {1}", new Object[] {
                                WBEMOperation.CREATEQUALIFIERTYPE,
                                qt });
                    }
                }

                mRepository.createQualifierType(qt);
                if (mLogger.isLoggable(Level.INFO)) {
                    mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, new Object[] {
                            WBEMOperation.CREATEQUALIFIERTYPE,
                            qt.getName() });
                }
                return;
            }
            else {
                // something happened that we don't deal with
                throw e;
            }
        }

        // Compared with equals, so an identical definition causes no repository write.
        if (null != qType && !qType.equals(qt)) {
            // the qualiffier type is not the same replace it
            mRepository.modifyQualifierType(qt);
        }
        // there is no difference, so don't waste any time
    }

    /**
     * Authenticates against the target path, then runs intinvokeMethod, which does its own logging
     * and wrapping.
     */
    @Override
    public Object invokeMethod(CIMObjectPath target, String methodName,
            CIMArgument<?>[] inArgs, ArrayList<CIMArgument<?>> outArgs,
            WBEMServerAuthentication auth) throws WBEMException {
        String sessionID = null;
        try {
            sessionID = authenticateThenAuthorize(auth,
                                                  target,
                                                  WBEMOperation.INVOKEMETHOD);

            final Object ret = intinvokeMethod(target, methodName, inArgs, outArgs);

            return ret;
        }
        finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }

    /**
     * Decides whether a qualifier counts as true. A missing qualifier is false, a qualifier with
     * no value is true, a Boolean TRUE value is true, and anything else, including Boolean FALSE,
     * is false.
     */
    private boolean isTrueQual(CIMQualifier<?> cq) {
        if (cq == null) {
            return false;
        }
        final Object o = cq.getValue();
        // A null value counts as true, so a bare OUT qualifier marks the parameter as output.
        if (o == null || o.equals(Boolean.TRUE)) {
            return true;
        }
        return false;
    }

    /**
     * All operation failures are logged at SEVERE with the operation's name and the full
     * throwable.
     */
    private void logException(Throwable e, WBEMOperation operation) {
        mLogger.log(Level.SEVERE,
                 "Received exception when executing " + operation.getName(),
                 e);
    }

    /**
     * Modifies a class after a memory check. The INFO traces here wrap intModifyClass, which logs
     * its own traces around the repository call.
     */
    @Override
    public void modifyClass(CIMClass cc, WBEMServerAuthentication auth)
            throws WBEMException {
        String sessionID = null;

        try {
            sessionID = authenticateThenAuthorize(auth,
                                                  cc.getObjectPath(),
                                                  WBEMOperation.MODIFYCLASS);
            checkMemory(cc.getObjectPath(),
                        WBEMOperation.MODIFYCLASS,
                        null);
            if (mLogger.isLoggable(Level.INFO)) {
                mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, new Object[] {
                        WBEMOperation.MODIFYCLASS, cc.getName() });
                if (mLogger.isLoggable(Level.FINE)) {
                    mLogger.log(Level.FINE, "Parameters passed to {0}: ObjectPath: {1}, Class: {2}", new Object[] {
                            WBEMOperation.MODIFYCLASS,
                            cc.getObjectPath(), cc });
                }
            }

            // Errors are logged and wrapped inside intModifyClass, so this method only needs
            // finally for the session.
            intModifyClass(cc);

            if (mLogger.isLoggable(Level.INFO)) {
                mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, new Object[] {
                        WBEMOperation.MODIFYCLASS, cc.getName() });
            }
        }
        finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }

    /**
     * Modifies an instance through its provider after the low-memory check.
     */
    @Override
    public void modifyInstance(CIMInstance ci, String[] propertyList,
            WBEMServerAuthentication auth) throws WBEMException {
        String sessionID = null;

        try {
            sessionID = authenticateThenAuthorize(auth,
                                                  ci.getObjectPath(),
                                                  WBEMOperation.MODIFYINSTANCE);
            checkMemory(ci.getObjectPath(),
                        WBEMOperation.MODIFYINSTANCE,
                        null);
            // The checkForProvider value true is passed on to csInstance.
            intModifyInstance(ci, propertyList, true);
        }
        finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }

    /**
     * Same path as createQualifierType, so modifying a qualifier type that does not exist creates
     * it.
     */
    @Override
    public void modifyQualifierType(CIMQualifierType<?> qt,
            WBEMServerAuthentication auth) throws WBEMException {
        String sessionID = null;

        try {
            sessionID = authenticateThenAuthorize(auth,
                                                  qt.getObjectPath(),
                                                  WBEMOperation.MODIFYQUALIFIERTYPE);
            checkMemory(qt.getObjectPath(),
                        WBEMOperation.MODIFYQUALIFIERTYPE,
                        null);
            intSetQualifierType(qt);
        }
        finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }

    /**
     * Runs the calls on the executor, or marks the iterator done when there
     * is nothing to run.
     *
     * @param target
     * @param callList
     * @param caIterator
     * @param operation
     */
    private void processCallList(CIMObjectPath target,
            ArrayList<Callable<Boolean>> callList,
            CloseableAddableIterator<?> caIterator,
            WBEMOperation operation) {
        // Starts true so that an empty list, or a failure while submitting, still ends the
        // iterator in finally.
        boolean closeIter = true;

        try {
            if (callList.size() > 0) {
                // WBEMExecutor receives the pool itself, the calls and the iterator, and is run on
                // the pool; the method returns as soon as it is submitted.
                mExecutor.execute(new WBEMExecutor(mExecutor,
                                                   callList,
                                                   caIterator));
                closeIter = false;
            }
        }
        finally {
            // Without done(), a consumer of an iterator that no worker will ever feed would wait
            // until the enumeration times out.
            if (closeIter) {
                caIterator.done();
            }
        }
    }

    /**
     * Lists reference classes for the target class. The resultClass argument is passed on as
     * intreferenceClasses' assocClass, which narrows the repository's reference classes.
     */
    @Override
    public CloseableIterator<CIMClass> referenceClasses(
            CIMObjectPath target, String resultClass, String role,
            boolean includeQualifiers, WBEMServerAuthentication auth)
            throws WBEMException {
        String sessionID = null;

        try {
            sessionID = authenticateThenAuthorize(auth,
                                                  target,
                                                  WBEMOperation.REFERENCECLASSES);

            return intreferenceClasses(target,
                                       resultClass,
                                       role,
                                       includeQualifiers);
        }
        catch (final WBEMException e) {
            logException(e, WBEMOperation.REFERENCECLASSES);
            throw e;
        }
        catch (final Throwable e) {
            logException(e, WBEMOperation.REFERENCECLASSES);
            throw WBEMOperationErrors.getOtherFailureException(target,
                                                               getUnderlyingCause(e),
                                                               WBEMOperation.REFERENCECLASSES,
                                                               null);
        }
        finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }

    /**
     * Non-pull references. resultClass is passed on in the assocClass position of
     * intreferenceInstances.
     */
    @Override
    public CloseableIterator<CIMInstance> referenceInstances(
            CIMObjectPath target, String resultClass, String role,
            String[] propertyList, WBEMServerAuthentication auth)
            throws WBEMException {
        String sessionID = null;

        try {
            sessionID = authenticateThenAuthorize(auth,
                                                  target,
                                                  WBEMOperation.REFERENCES);
            return intreferenceInstances(target,
                                         resultClass,
                                         role,
                                         propertyList);
        }
        catch (final WBEMException e) {
            logException(e, WBEMOperation.REFERENCES);
            throw e;
        }
        catch (final Throwable e) {
            logException(e, WBEMOperation.REFERENCES);
            throw WBEMOperationErrors.getOtherFailureException(target,
                                                               getUnderlyingCause(e),
                                                               WBEMOperation.REFERENCES,
                                                               null);
        }
        finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }

    /**
     * Pull references. resultClass is passed on as intreferences' assocClass, which narrows the
     * repository's reference classes.
     */
    @Override
    public EnumerateResponse<CIMInstance> references(
            CIMObjectPath target, String resultClass, String role,
            String[] propertyList, String filterQueryLanguage,
            String filterQuery, UnsignedInteger32 timeout,
            boolean continueOnError, UnsignedInteger32 maxObjects,
            WBEMServerAuthentication auth) throws WBEMException {
        String sessionID = null;

        try {
            sessionID = authenticateThenAuthorize(auth,
                                                  target,
                                                  WBEMOperation.OPENREFERENCES);
            return intreferences(target,
                                 resultClass,
                                 role,
                                 propertyList,
                                 filterQueryLanguage,
                                 filterQuery,
                                 timeout,
                                 continueOnError,
                                 maxObjects);
        }
        catch (final WBEMException e) {
            logException(e, WBEMOperation.OPENREFERENCES);
            throw e;
        }
        catch (final Throwable e) {
            logException(e, WBEMOperation.OPENREFERENCES);
            if (e.getCause() instanceof WBEMException) {
                throw (WBEMException) e.getCause();
            }
            throw WBEMOperationErrors.getOtherFailureException(target,
                                                               getUnderlyingCause(e),
                                                               WBEMOperation.OPENREFERENCES,
                                                               null);
        }
        finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }

    /**
     * Checks an enumeration timeout in seconds. Null means the 30-second default, and the allowed
     * range is 1 to 60 inclusive.
     */
    private void validateTimeout(UnsignedInteger32 timeout,
            CIMObjectPath target, WBEMOperation operation) throws WBEMException {
        long time = DEFAULT_ITERATOR_TIMEOUT;
        if (null != timeout) {
            time = timeout.longValue();
        }

        final int MIN_TIMEOUT = 1;
        final int MAX_TIMEOUT = 60;

        // For example, null passes as 30, 1 and 60 pass, and 0 or 61 fail with an invalid-timeout
        // error carrying the rejected value.
        if (time < MIN_TIMEOUT || time > MAX_TIMEOUT) {
            throw WBEMOperationErrors
                    .getInvalidTimeoutException(target,
                                                time,
                                                operation,
                                                null);
        }
    }
}
