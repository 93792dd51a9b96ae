package com.ws.wbem.provider.jobservice;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.profiles.common.BaseInstanceProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMClass;
import javax.cim.CIMClassProperty;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;
import javax.wbem.provider.PullAssociatorProvider;

/**
 * Serves the jobs of the JobService, for the job classes and the job association classes whose
 * Provider qualifier names it: the job instances of the class asked for, and the association
 * instances the jobs' JobImplementations describe, an affected element as AffectedElement with the
 * job as AffectingElement, the owning element as OwningElement with the job as OwnedElement. Each
 * class is answered for exactly (the server asks for each subclass in turn), in the namespace of
 * the request.
 */
public class JobServiceProvider extends BaseInstanceProvider implements PullAssociatorProvider {

	/** One association instance: its class and its two references, by role. */
	private static final class Link {
		final String mClass;

		final String[] mRoles;

		final CIMObjectPath[] mRefs;

		Link(String pClass, String pRole0, CIMObjectPath pRef0, String pRole1, CIMObjectPath pRef1) {
			this.mClass = pClass;
			this.mRoles = new String[] { pRole0, pRole1 };
			this.mRefs = new CIMObjectPath[] { pRef0, pRef1 };
		}

		/** Whether end i is the object, in the role asked for, with the other end in the result role. */
		boolean matches(int i, CIMObjectPath pObject, String pRole, String pResultRole) {
			return this.mRefs[i].equalsModelPath(pObject) && (pRole == null || pRole.equalsIgnoreCase(this.mRoles[i]))
					&& (pResultRole == null || pResultRole.equalsIgnoreCase(this.mRoles[1 - i]));
		}

		CIMInstance instance(CIMObjectPath pClassPath) {
			CIMProperty<?>[] keys = new CIMProperty<?>[2];
			for (int i = 0; i < 2; i++)
				keys[i] = new CIMProperty<CIMObjectPath>(this.mRoles[i], new CIMDataType(this.mRefs[i].getObjectName()),
						this.mRefs[i], true);
			return new CIMInstance(new CIMObjectPath(pClassPath.getScheme(), pClassPath.getHost(), pClassPath.getPort(),
					pClassPath.getNamespace(), this.mClass, keys), keys);
		}
	}

	/** The server's handle, once a provider has been initialized; null before. */
	static ProviderHandle handle() {
		return mHandle;
	}

	@Override
	public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError) throws WBEMException {
		checkArguments(op, WBEMOperation.ENUMERATEINSTANCES, filterQueryLanguage, filterQuery, continueOnError);
		List<CIMInstance> ret = new ArrayList<CIMInstance>();
		for (JobService.Job job : JobService.jobs()) {
			CIMObjectPath jobPath = job.mInstance.getObjectPath();
			if (inNamespace(op, jobPath) && jobPath.getObjectName().equalsIgnoreCase(op.getObjectName()))
				ret.add(job.mInstance.filterProperties(propertyList));
		}
		for (Link link : links(op))
			ret.add(link.instance(op).filterProperties(propertyList));
		return new CloseableAddableIterator<CIMInstance>(ret);
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		CloseableIterator<CIMInstance> all = enumerateInstances(op, propertyList, null, null, false);
		while (all.hasNext()) {
			CIMInstance ci = all.next();
			if (ci.getObjectPath().equalsModelPath(op))
				return ci;
		}
		throw WBEMOperationErrors.getInstanceNotFoundException(op, WBEMOperation.GETINSTANCE, null);
	}

	@Override
	public CloseableIterator<CIMInstance> associators(CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError) throws WBEMException {
		checkArguments(objectName, WBEMOperation.ASSOCIATORS, filterQueryLanguage, filterQuery, continueOnError);
		List<CIMInstance> ret = new ArrayList<CIMInstance>();
		for (Link link : links(assocName))
			for (int i = 0; i < 2; i++)
				if (link.matches(i, objectName, role, resultRole)) {
					CIMInstance ci = instance(link.mRefs[1 - i], assocName.getNamespace(), propertyList);
					if (ci != null && (resultClass == null
							|| isTypeOf(assocName.getNamespace(), ci.getClassName(), resultClass)))
						ret.add(ci);
				}
		return new CloseableAddableIterator<CIMInstance>(ret);
	}

	@Override
	public CloseableIterator<CIMInstance> references(CIMObjectPath assocName, CIMObjectPath objectName, String role,
			String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError)
			throws WBEMException {
		checkArguments(objectName, WBEMOperation.REFERENCES, filterQueryLanguage, filterQuery, continueOnError);
		List<CIMInstance> ret = new ArrayList<CIMInstance>();
		for (Link link : links(assocName))
			for (int i = 0; i < 2; i++)
				if (link.matches(i, objectName, role, null))
					ret.add(link.instance(assocName).filterProperties(propertyList));
		return new CloseableAddableIterator<CIMInstance>(ret);
	}

	private static boolean inNamespace(CIMObjectPath pRequest, CIMObjectPath pPath) {
		return pRequest.getNamespace() == null || pPath.getNamespace() == null
				|| pRequest.getNamespace().equalsIgnoreCase(pPath.getNamespace());
	}

	/** The association instances of the class of pClassPath, over every job of its namespace. */
	private List<Link> links(CIMObjectPath pClassPath) {
		List<Link> ret = new ArrayList<Link>();
		String assoc = pClassPath.getObjectName();
		for (JobService.Job job : JobService.jobs()) {
			JobImplementation impl = job.mImpl;
			CIMObjectPath jobPath = job.mInstance.getObjectPath();
			if (impl == null || !inNamespace(pClassPath, jobPath))
				continue;
			String[] classes = impl.getAffectedJobElementClassName();
			CIMObjectPath[] affected = impl.getAffectedElements();
			for (int i = 0; classes != null && affected != null && i < affected.length; i++) {
				String cls = classes.length == 1 ? classes[0] : affectedClass(jobPath.getNamespace(), classes, affected[i]);
				if (affected[i] != null && assoc.equalsIgnoreCase(cls))
					ret.add(new Link(cls, "AffectedElement", affected[i], "AffectingElement", jobPath));
			}
			if (assoc.equalsIgnoreCase(impl.getOwningJobElementClassName()) && impl.getOwningElement() != null)
				ret.add(new Link(impl.getOwningJobElementClassName(), "OwningElement", impl.getOwningElement(),
						"OwnedElement", jobPath));
		}
		return ret;
	}

	/** The first of the classes whose AffectedElement reference the element fits, or null. */
	private String affectedClass(String pNamespace, String[] pClasses, CIMObjectPath pElement) {
		for (String cls : pClasses) {
			try {
				CIMClass cc = mInternalProvider.getClass(new CIMObjectPath(null, null, null, pNamespace, cls, null),
						false, false);
				CIMClassProperty<?> ref = cc.getProperty("AffectedElement");
				if (pElement != null && ref != null
						&& isTypeOf(pNamespace, pElement.getObjectName(), ref.getDataType().getRefClassName()))
					return cls;
			}
			catch (WBEMException we) {
				mLogger.log(Level.FINE, "No job association class " + cls, we);
			}
		}
		return null;
	}

	/** A job's instance from the store; any other element's from the server, or null when it has none. */
	private CIMInstance instance(CIMObjectPath pPath, String pNamespace, String[] pPropertyList) {
		for (JobService.Job job : JobService.jobs())
			if (job.mInstance.getObjectPath().equalsModelPath(pPath))
				return job.mInstance.filterProperties(pPropertyList);
		try {
			return mHandle.getInstance(pPath.getNamespace() != null ? pPath : new CIMObjectPath(pPath.getScheme(),
					pPath.getHost(), pPath.getPort(), pNamespace, pPath.getObjectName(), pPath.getKeys()), pPropertyList);
		}
		catch (WBEMException we) {
			mLogger.log(Level.FINE, "No instance " + pPath, we);
			return null;
		}
	}
}
