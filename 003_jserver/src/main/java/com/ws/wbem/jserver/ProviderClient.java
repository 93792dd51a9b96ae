/*
 * Adapts a JServer to the ProviderHandle interface so that providers can call back into the CIM
 * server. Nearly every operation forwards directly to a matching internal method on the server;
 * getClass, getInstance and invokeMethod also adjust the result before returning it. The caller's
 * user, session ID and host are kept per thread in an InheritableThreadLocal: setThreadData writes
 * them and getProperty reads them. One constructor wraps an existing server. The other builds its
 * own server over a repository directory, and only that second case lets close shut the server
 * down.
 */
package com.ws.wbem.jserver;

import java.util.ArrayList;
import java.util.Locale;

import javax.cim.CIMArgument;
import javax.cim.CIMClass;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMQualifierType;
import javax.cim.UnsignedInteger32;
import javax.security.auth.Subject;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.EnumerateResponse;
import javax.wbem.provider.IndicationProvider;
import javax.wbem.provider.ProviderHandle;

public class ProviderClient implements ProviderHandle {
	private final JServer mServer;
	/**
	 * True only when the repository constructor created the server, so close never shuts down a
	 * server that was passed in from outside.
	 */
	private final boolean mCalled;
	
	/**
	 * Threads started after setThreadData copy the parent's ThreadData reference when they are
	 * created, so work they spawn reports the same caller identity.
	 */
	private final InheritableThreadLocal<ThreadData> mThreadData;
	
	/**
	 * Holds one caller's identity for the current thread; host has no getter, and getClient reads
	 * the field directly.
	 */
	class ThreadData {
		String user;
		String sessionID;
		String host;
		
		ThreadData(String u,String s,String h){
			this.user = u;
			this.sessionID = s;
			this.host = h;
		}
		
		String getSessionID(){
			return this.sessionID;
		}
		
		String getUser() {
			return this.user;
		}
	}
	
	/**
	 * Wraps a server that someone else owns; mCalled stays false, so close leaves that server
	 * running.
	 */
	ProviderClient(JServer server) {
		this.mCalled = false;
		this.mServer = server;
		this.mThreadData = new InheritableThreadLocal<ThreadData>();
	}
	
    /**
     * A null repository directory falls back to the current directory "."; any failure while
     * building the server is rethrown as CIM_ERR_FAILED with the original exception as its cause.
     */
    public ProviderClient(String pRepositoryDir) throws WBEMException {
		try {
			this.mServer = new JServer(null, pRepositoryDir == null? ".": pRepositoryDir,"10");
		} catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.getMessage(), null, e);
		}
    	this.mCalled = true;
		this.mThreadData = new InheritableThreadLocal<ThreadData>();
    }

	@Override
	public CloseableIterator<CIMClass> associatorClasses(CIMObjectPath objectName, String assocClass, String resultClass, 
			String role, String resultRole, boolean includeQualifiers) throws WBEMException{
		return this.mServer.intassociatorClasses(objectName,assocClass,resultClass,role,resultRole,includeQualifiers);
	}

	@Override
	public CloseableIterator<CIMInstance> associatorInstances(CIMObjectPath objectName, String assocClass, String resultClass, 
			String role, String resultRole, String[] propertyList) throws WBEMException{
		return this.mServer.intassociatorInstances(objectName, assocClass, resultClass, role, resultRole, propertyList);
	}

	public EnumerateResponse<CIMInstance> associators(CIMObjectPath instancePath, 
			String assocClass, 
			String resultClass, 
			String role, 
			String resultRole, 
			String[] propertyList,
			String filterQueryLanguage, 
			String filterQuery, 
			UnsignedInteger32 timeout, 
			boolean continueOnError, 
			UnsignedInteger32 maxObjects ) throws WBEMException{
		return this.mServer.intassociators(instancePath, assocClass, resultClass, role, resultRole, propertyList, filterQueryLanguage, 
				filterQuery, timeout, continueOnError, maxObjects);
	}
	
	/**
	 * Does nothing for handles built around an existing server.
	 */
	public void close() {
		if(this.mCalled)
			this.mServer.close();
	}

	@Override
	public void closeEnumeration(CIMObjectPath target, String context) throws WBEMException{
		this.mServer.intCloseEnumeration(target,context);
	}

	public void createClass(CIMClass cc) throws WBEMException{
		this.mServer.intCreateClass(cc);
	}

	public CIMObjectPath createInstance(CIMInstance ci)	throws WBEMException {
		return mServer.intCreateInstance(ci);
	}

	/**
	 * Creating and modifying a qualifier type both go through intSetQualifierType, so the two
	 * calls behave alike here.
	 */
	public void createQualifierType(CIMQualifierType<?> qt) throws WBEMException {
		this.mServer.intSetQualifierType(qt);
	}

	public void deleteClass(CIMObjectPath target) throws WBEMException {
		this.mServer.intdeleteClass(target);
	}

	public void deleteInstance(CIMObjectPath target) throws WBEMException {
		this.mServer.intdeleteInstance(target);
	}

	public void deleteQualifierType(CIMObjectPath target) throws WBEMException{
		this.mServer.intdeleteQualifierType(target);
	}

	public void deliverEvent(CIMInstance indication, CIMInstance[] indicationSubscriptions) {
		this.mServer.deliverEvent(indication, indicationSubscriptions);
	}

	@Override
	public CloseableIterator<CIMClass> enumerateClasses(CIMObjectPath path, boolean deep, boolean localOnly, boolean includeQualifiers)
			throws WBEMException{
		return this.mServer.intenumClass(path,deep,localOnly,includeQualifiers);
	}

	@Override
	public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath path, String[] propertyList)	throws WBEMException {
		return this.mServer.intenumInstances(path, true, propertyList);
	}

	@Override
	public EnumerateResponse<CIMInstance> enumerateInstances(CIMObjectPath classPath, String[] propertyList, 
			String filterQueryLanguage, String filterQuery, UnsignedInteger32 timeout, 
			boolean continueOnError, UnsignedInteger32 maxObjects)throws WBEMException {
		return this.mServer.intenumInstances(classPath, true, propertyList, filterQueryLanguage, filterQuery, timeout, continueOnError, maxObjects);
	}
	

	public CloseableIterator<CIMQualifierType<?>> enumerateQualifierTypes(CIMObjectPath path)
	throws WBEMException{
		return this.mServer.intenumQualifierTypes(path);
	}


	public CloseableIterator<CIMInstance> execQuery(CIMObjectPath op, String query, String ql)
	throws WBEMException
{
		return this.mServer.intexecQuery(op, query, ql);
}

	public EnumerateResponse<CIMInstance> execQueryInstances(CIMObjectPath path, 
			String filterQuery, String filterQueryLanguage, boolean returnQueryResultClass, 
			UnsignedInteger32 timeout, boolean continueOnError, 
			UnsignedInteger32 maxObjects, CIMClass queryResultClass) throws WBEMException{
		// The parameters arrive as filterQuery then filterQueryLanguage, but the server method
		// takes filterQueryLanguage first, so the two are passed in swapped order.
		return this.mServer.intExecQueryInstances(path, filterQueryLanguage, filterQuery, returnQueryResultClass, timeout, continueOnError, maxObjects, queryResultClass);
	}

   	@Override
	public CIMClass getClass(CIMObjectPath path, boolean localOnly, boolean includeQualifiers) throws WBEMException{
   		CIMClass cc = this.mServer.intgetClass(path, localOnly, includeQualifiers);
		// The server's class is filtered again here with the same localOnly and includeQualifiers
		// flags; a null result from the server would throw NullPointerException on this line.
		return cc.filterProperties(localOnly, includeQualifiers, true, null);
	}

	/**
	 * The requesting client's "address:port"; null when no ThreadData was set on this thread or
	 * inherited from its parent, or it was set without a client.
	 */
	private String getClient() {
		ThreadData t = mThreadData.get();
		return t == null ? null : t.host;
	}

	public IndicationProvider getIndicationProvider(CIMObjectPath pClass) throws WBEMException {
		return this.mServer.getIndicationProvider(pClass);
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath path, String[] propertyList) throws WBEMException{
		CIMInstance ci = this.mServer.intgetInstance(path,propertyList);
		// The instance is trimmed to propertyList before it is returned, whatever the server
		// applied already.
		return ci.filterProperties(propertyList);
	}
	
	public EnumerateResponse<CIMInstance> getInstances(CIMObjectPath path, String context,UnsignedInteger32 maxObjects) 
	throws WBEMException{
		return this.mServer.intGetInstances(path, context, maxObjects);
	}

	@Override
	public EnumerateResponse<CIMInstance> getInstancesWithPath(CIMObjectPath path, String context,UnsignedInteger32 maxObjects) 
	throws WBEMException{
		return this.mServer.intGetInstancesWithPath(path, context, maxObjects);
	}

	@Override
	public String getProperty(String name) {
		// Exactly three property names are recognised, and each returns null when this thread has
		// no ThreadData; any other name throws IllegalArgumentException, and a null name throws
		// NullPointerException at the first equals.
		if (name.equals("javax.wbem.provider.Principal")) {
			return getUser();
		} else if (name.equals("javax.wbem.provider.SessionID")){
			return getSessionID();
		} else if (name.equals("javax.wbem.provider.ClientHost")) {
			return getClient();
		}
		throw new IllegalArgumentException();
	}

	public CIMQualifierType<?> getQualifierType(CIMObjectPath name) throws WBEMException {
		return this.mServer.intgetQualifierType(name);
	}

	/**
	 * Returns null rather than an empty array, so callers must check before iterating.
	 */
	public Locale[] getRequestedLocales() {
		return null;
	}

	private String getSessionID() {
		String ret = null;
		ThreadData t = mThreadData.get();
		if(t != null) {
			ret = t.getSessionID();
		}
		return ret;
	}

	private String getUser() {
		String ret = null;
		ThreadData t = mThreadData.get();
		if(t != null) {
			ret = t.getUser();
		}
		return ret;
	}

	/**
	 * Empty; nothing is stored from the name, subject or locales.
	 */
	public void initialize(CIMObjectPath name, Subject subject, java.util.Locale[] locales) throws WBEMException {}

	@Override
	public Object invokeMethod(CIMObjectPath name, String methodName, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs)
			throws WBEMException {
		try {
			// The server reports out arguments into a growable list, because their number is not
			// known in advance.
			ArrayList<CIMArgument<?>> args = new ArrayList<CIMArgument<?>>();
			Object result = mServer.intinvokeMethod(name, methodName, inArgs, args);
			CIMArgument<?>[] oArgs = args.toArray(new CIMArgument[args.size()]);
			// The copy is bounded by the shorter array. For example, 3 server outputs into an
			// outArgs of length 2 copies the first two and drops the third; into length 5, it
			// fills slots 0 to 2 and leaves 3 and 4 untouched. A null outArgs skips the copy.
			if (null != oArgs && null != outArgs) {
				System.arraycopy(oArgs, 0, outArgs, 0, Math.min(oArgs.length, outArgs.length));
			}	
			return result;
		} catch (WBEMException e) {
			throw e;
		} catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.getMessage(), null, e);
		}
	}

	public void modifyClass(CIMClass cc) throws WBEMException {
		mServer.intModifyClass(cc);
	}

	@Override
	public void modifyInstance(CIMInstance ci, String[] propertyList) throws WBEMException {
		// The third argument to the server is fixed to true for every provider call.
		mServer.intModifyInstance(ci, propertyList, true);
	}
	
	public void modifyQualifierType(CIMQualifierType<?> qt) throws WBEMException{
		mServer.intSetQualifierType(qt);
	}

	public CloseableIterator<CIMClass> referenceClasses(CIMObjectPath objectName, String resultClass, String role, 
			boolean includeQualifiers) throws WBEMException{
		return this.mServer.intreferenceClasses(objectName, resultClass, role, includeQualifiers);
	}

	public CloseableIterator<CIMInstance> referenceInstances(CIMObjectPath objectName, String resultClass, String role, String[] propertyList) 
	throws WBEMException{
		return this.mServer.intreferenceInstances(objectName, resultClass, role, propertyList);
	}

	public EnumerateResponse<CIMInstance> references(CIMObjectPath instancePath, String ResultClass, 
			String role, 
			String[] propertyList,
			String filterQueryLanguage, 
			String filterQuery, 
			UnsignedInteger32 timeout, 
			boolean continueOnError, 
			UnsignedInteger32 maxObjects) throws WBEMException{
		return this.mServer.intreferences(instancePath, ResultClass, role, propertyList, filterQueryLanguage, filterQuery, timeout, continueOnError, maxObjects);
	}

	public void setLocales(Locale[] pLocales) {
		// Locales cannot be changed through this handle; every call throws.
		throw new java.lang.UnsupportedOperationException();
	}

	public void setProperty(String name, String value) {
		// No property is writable, so every name is rejected, including the three that getProperty
		// accepts.
		throw new IllegalArgumentException();
	}

	protected void setThreadData(String name,String sessionID){
		// Leaves host null, so a later getProperty for the client host returns null on this
		// thread.
		setThreadData(name, sessionID, null);
	}

	protected void setThreadData(String name,String sessionID,String host){
		// Replaces any ThreadData this thread already held, and affects only this thread and
		// threads it starts afterwards; threads that already exist keep whatever they inherited.
		mThreadData.set(new ThreadData(name, sessionID, host));
	}

}
