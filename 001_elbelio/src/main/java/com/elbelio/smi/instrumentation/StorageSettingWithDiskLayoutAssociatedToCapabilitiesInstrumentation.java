/*
 * Enumerates an association between reference1 objects in role Antecedent and reference2 objects
 * in role Dependent, with the classes set in the constructor. enumerate first lists every
 * reference2 object into a temporary iterator. For each one it calls the inherited assocEnumerate
 * to find the linked objects, and it turns every pair into an association path or instance in the
 * caller's iterator. The two search-property methods turn a reference's InstanceID into the value
 * used to look up the other side.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * <b>Function:</b> To enumerate HITACHI_StorageSettingWithDiskLayoutAssociatedToCapabilities
 * 					instances.
 *
 */
public final class StorageSettingWithDiskLayoutAssociatedToCapabilitiesInstrumentation extends BaseAssocInstrumentation {

	/**
	 * Name of the one extra property that getAdditionalProperties adds to every association
	 * instance.
	 */
	private static final String PN_DEFAULTSETTING = "DefaultSetting";

	/**
	 * Binds reference1 to the capabilities class in role Antecedent and reference2 to the setting
	 * class in role Dependent, each with the object that getInstrumentationInstance returns for
	 * the given class name.
	 */
	protected StorageSettingWithDiskLayoutAssociatedToCapabilitiesInstrumentation() {
		super("HITACHI_StorageSettingWithDiskLayoutAssociatedToCapabilities",
			  "HITACHI_StorageCapabilities", "Antecedent",
			  getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageCapabilitiesInstrumentation"),
			  "HITACHI_StorageSettingWithDiskLayout", "Dependent",
			  getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSettingWithDiskLayoutInstrumentation"));
	}

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
			throws WBEMException {
		try {
			//get all instances of the reference2 instrumentation
			CustomCloseableIterator<?> dep = isObjectPath ?
					 new CustomCloseableIterator<CIMObjectPath>() :
						 new CustomCloseableIterator<CIMInstance>();
			// Lists every reference2 object through a keyless path of the reference2 class built
			// from op's scheme, host, port and namespace; the property list, search values and
			// ReferenceInfo are all null.
			getReference2Instrumentation().enumerate(dep,
                    new CIMObjectPath(op.getScheme(), op.getHost(),
                    op.getPort(), op.getNamespace(),
                    getReference2ClassName(),
                    null), null, filterQueryLanguage,
                    filterQuery, continueOnError, isObjectPath, null, null);
			//loop thru and build the association for each of them
			if (isObjectPath) {
				// The helpers cast each element to CIMObjectPath or CIMInstance, which holds only
				// because dep was created from the same isObjectPath flag.
				getObjPath(dep, continueOnError, op, iter);
			} else {
				getInstance(dep, continueOnError, op, propertyList, iter);
			}
			// The caller's iterator is marked finished only after all pairs were added.
			if (null != iter) {
				iter.done();
			}
		} catch (WBEMException we) {
			// The error is stored on the iterator and the iterator is closed before rethrowing, so
			// the error reaches both the consumer of iter and the caller.
			if (null != iter) {
                iter.setException(we);
                iter.close();
            }
			throw we;
		} catch (Throwable th) {
            // Any other throwable is wrapped as CIM_ERR_FAILED with its text and cause, then
            // handled the same way.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
		}
	}

	@Override
	public CIMProperty<?>[] getAdditionalProperties() {
        return new CIMProperty<?>[] {
			new CIMProperty<Boolean>(
           		PN_DEFAULTSETTING, CIMDataType.BOOLEAN_T, Boolean.valueOf(false), false)};
    }

	/**
	 * For each reference2 instance, assocEnumerate is called with op as the association path and
	 * no class, role or property filters. One association instance is built per related instance,
	 * passing the related path first and the reference2 path second; null results are dropped.
	 */
	private void getInstance(CustomCloseableIterator<?> deps, boolean continueOnError,
			CIMObjectPath op, String[] propertyList, CustomCloseableIterator<?> result) throws Exception {

		while (deps.hasNext()) {

			CIMInstance dep = (CIMInstance) deps.next();

			CustomCloseableIterator<CIMInstance> ants
			= new CustomCloseableIterator<CIMInstance>();

			assocEnumerate(ants, op, dep.getObjectPath(),
					null, null, null, null, null, null, true, false, false);
			while (ants.hasNext()) {
				CIMInstance ant = (CIMInstance) ants.next();
				CIMInstance ret = generateInstance(op, propertyList, ant.getObjectPath(),
						dep.getObjectPath());
				if (ret != null) {
					result.add(ret);
				}
			}
		}
	}

	/**
	 * Each path in the first iterator is the source for assocEnumerate, and generateObjectPath
	 * receives op, then each returned path, then the source path; null results are skipped.
	 */
	private void getObjPath(CustomCloseableIterator<?> ants, boolean continueOnError,
			CIMObjectPath op, CustomCloseableIterator<?> result) throws Exception {

		while (ants.hasNext()) {

			CIMObjectPath antObj = (CIMObjectPath) ants.next();

			CustomCloseableIterator<CIMObjectPath> deps
			= new CustomCloseableIterator<CIMObjectPath>();

			assocEnumerate(deps, op, antObj,
					null, null, null, null, null, null, true, true, false);
			while (deps.hasNext()) {
				CIMObjectPath depObj = (CIMObjectPath) deps.next();
				CIMObjectPath retOP = generateObjectPath(op, depObj, antObj);
				if (retOP != null) {
					result.add(retOP);
				}
			}
		}
	}

	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath objectName) {
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        // objectName must carry an InstanceID key, because its value is used without a null check.
        String name = (String) objectName.getKeyValue("InstanceID");
        // Only the text after the first separator is kept: with separator S, "xSySz" becomes
        // "ySz", and an ID without the separator is used whole.
        int index = name.indexOf(ProviderConstants.ID_SEPERATOR_AS_CHAR);
        if (-1 != index) {
        	name = name.substring(index + 1);
        }
        hTable.put("InstanceID", name);
        return hTable;
    }

    @Override
    public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath objectName) {
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        // Passes the full InstanceID unchanged, or null when objectName or its InstanceID key is
        // missing.
        String sysName = (null != objectName && null != objectName.getKey("InstanceID")) ?
        				(String) objectName.getKey("InstanceID").getValue() : null;
        hTable.put("InstanceID", sysName);
        return hTable;
    }

}
