package com.ws.wbem.jserver.profiles.common;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.query.fql.FQLParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.client.EnumerateResponse;
import javax.wbem.provider.PullAssociatorProvider;

/**
 * Base implementation of Generic Association providers.
 */
public abstract class GenericAssociationProvider extends BaseInstanceProvider
		implements PullAssociatorProvider {
	// name of the first associated class
	protected final String mClassNameFirst;
	// name of the second associated class
	protected final String mClassNameSecond;
	// name of the first property
	private final String mPropertyNameFirst;
	// name of the second property
	private final String mPropertyNameSecond;
	// additional properties to append to the associated object
	private final ArrayList<CIMProperty<?>> mAdditionalProperties;

	/**
	 * Creates a new Generic Association Provider.
	 * 
	 * @param className
	 *            The name of the class.
	 * @param classNameFirst
	 *            The name of the first class for the association.
	 * @param classNameSecond
	 *            The name of the second class.
	 * @param propNameFirst
	 *            Name of the first property.
	 * @param propNameSecond
	 *            Name of the second property.
	 * @param additionalProperties
	 *            Any additional properties to add to the association.
	 */
	public GenericAssociationProvider(		
			String className, String classNameFirst, String classNameSecond,
			 String propNameFirst, String propNameSecond, CIMProperty<?>[] additionalProperties) {

		this(className, classNameFirst, classNameSecond, propNameFirst, propNameSecond, additionalProperties, false);
	}
	
	/**
	 * Creates a new Generic Association Provider.
	 * 
	 * @param className
	 *            The name of the class.
	 * @param classNameFirst
	 *            The name of the first class for the association.
	 * @param classNameSecond
	 *            The name of the second class.
	 * @param propNameFirst
	 *            Name of the first property.
	 * @param propNameSecond
	 *            Name of the second property.
	 * @param additionalProperties
	 *            Any additional properties to add to the association.
	 * @param brand
	 * 			Whether the vendor name should be substituted for well-known strings.
	 */
	public GenericAssociationProvider(		
			String className, String classNameFirst, String classNameSecond,
			String propNameFirst, String propNameSecond, CIMProperty<?>[] additionalProperties, boolean brand) {

		// When brand is set, the association class and both endpoint class names go through the
		// same substitution, so they stay consistent with each other; property names are never
		// substituted.
		mClassName = brand ? JServerSettings.replaceSchemaClassName(className) : className;
		mClassNameFirst = brand ? JServerSettings.replaceSchemaClassName(classNameFirst) : classNameFirst;
		mClassNameSecond = brand ? JServerSettings.replaceSchemaClassName(classNameSecond) : classNameSecond;
		mPropertyNameFirst = propNameFirst;
		mPropertyNameSecond = propNameSecond;
		
		// The array is copied into a new list, so later writes to the caller's array do not reach
		// it. A null array stays null, and generateInstance then adds no extra properties.
		mAdditionalProperties = 
			(null == additionalProperties) 
				? null 
				: new ArrayList<CIMProperty<?>>(Arrays.asList(additionalProperties));

	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws WBEMException
	 */
	@Override
	public CloseableIterator<CIMInstance> associators(CIMObjectPath assocName,
			CIMObjectPath target, String resultClass, String role,
			String resultRole, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError) throws WBEMException {

		// Pre-Conditions - Verify legitimate query
		ArrayList<CIMInstance> l = new ArrayList<CIMInstance>();
		String objName = target.getObjectName();
		String clz2Enum = null;
		
		// The target's class picks the direction: a first-class target yields second-class
		// instances and the reverse. role must name the target's own property and resultRole the
		// other one, with null accepting either. Any mismatch, or a target of neither class,
		// leaves clz2Enum null and returns an empty iterator.
		if (objName.equalsIgnoreCase(mClassNameFirst)) {

			if ((null == role || role.equalsIgnoreCase(mPropertyNameFirst))) {
				if (null == resultRole || resultRole.equalsIgnoreCase(mPropertyNameSecond)) {

					clz2Enum = mClassNameSecond;
				}
			}
		}
		else if (objName.equalsIgnoreCase(mClassNameSecond)) {
			if (null == role || role.equalsIgnoreCase(mPropertyNameSecond)) {
				if (null == resultRole || resultRole.equalsIgnoreCase(mPropertyNameFirst)) {

					clz2Enum = mClassNameFirst;
				}
			}

		}

		if (null != clz2Enum) {

			// We need to enumerate through the available instances 
			FQLParser fqlParser = FQLParser.getFQLParser(filterQueryLanguage,
					filterQuery, assocName,
							WBEMOperation.OPENASSOCIATORS);

			// create an object path for the iterator
			// NOTE: Construct from the target CIMOperation to get our host name 
			CIMObjectPath enumOp = new CIMObjectPath(target.getScheme(), target.getHost(), 
					target.getPort(), assocName.getNamespace(), clz2Enum, null);

			// Enumerate all instances of this class name
			// fixed number of results per call
			UnsignedInteger32 maxObjects = new UnsignedInteger32(100);
			// The namespace of enumOp comes from assocName, while scheme, host and port come from
			// target. Instances are pulled 100 per call.
			EnumerateResponse<CIMInstance> response = mHandle.enumerateInstances(enumOp, propertyList, null, null,
					null, false, maxObjects);

			// page through the results until the end is reached
			boolean gotFirst = false;
			// The first pass consumes the response from enumerateInstances; later passes fetch the
			// next page with the previous context. A page reporting isEnd is still processed
			// before the loop exits.
			while (!gotFirst || !response.isEnd()) {
				if (true == gotFirst) {

					response = mHandle.getInstancesWithPath(enumOp,
							response.getContext(), maxObjects);

				}
				else {
					gotFirst = true;
				}

				CloseableIterator<CIMInstance> iter = response.getResponses();

				while (null != iter && iter.hasNext()) {

					// Each candidate costs one getInstance on the target before the subclass
					// filter runs. The query is evaluated on the associated instance itself, not
					// on an association instance.
					CIMInstance ci = iter.next();

					// Filter and query as we go to alleviate memory constrictions
					if (!filterInstance(target, ci) && fqlParser.evaluate(ci)) {
						// now filter to user requested properties
						l.add(ci.filterProperties(propertyList));
					}
				}
			}
		}
		// All results are buffered before returning; with no match this is an empty iterator.
		return new CloseableAddableIterator(l);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws WBEMException
	 */
	@Override
	public CloseableIterator<CIMInstance> enumerateInstances(
			CIMObjectPath target, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError) throws WBEMException {

		// Objects we will be building up
		ArrayList<CIMInstance> l = new ArrayList<CIMInstance>();

		// query pre-conditions
		FQLParser fqlParser = FQLParser.getFQLParser(filterQueryLanguage,
				filterQuery, target,
				WBEMOperation.ENUMERATEINSTANCES);

		// every instance of the first class is paired with every
		// instance of the second class
		CIMObjectPath firstClassOP = new CIMObjectPath(target.getScheme(), target.getHost(), target.getPort(), target.getNamespace(),
				mClassNameFirst,
				null);

		// This builds a cross product. With 3 first-class and 4 second-class instances, the second
		// class is enumerated 3 times and 12 association instances are built before filtering.
		Iterator<CIMInstance> i = mHandle.enumerateInstances(firstClassOP, null);

		while (null != i && i.hasNext()) {

			CIMInstance firstClassInstance = i.next();
			CIMObjectPath systemOP = firstClassInstance.getObjectPath();

			// for every value of the first set we will
			// go over the second set
			CIMObjectPath dependentClassOP = new CIMObjectPath(target.getScheme(), target.getHost(), target.getPort(), target.getNamespace(),
					mClassNameSecond, null);

			Iterator<CIMInstance> ii = mHandle.enumerateInstances(dependentClassOP, null);

			while (ii.hasNext()) {

				CIMInstance secondClassInstance = ii.next();

				// now once we hit here we have two legimate object paths
				CIMInstance retInst = generateInstance(generateObjectPath(target, systemOP,
						secondClassInstance.getObjectPath()));

				// skip if our sub-class filter returns true
				if (!filterInstance(firstClassInstance, secondClassInstance) && fqlParser.evaluate(retInst)) {
					// plug in filtered to properties requested
					// add to our list that we will return
					l.add(retInst.filterProperties(propertyList));
				}
			}

		}
		return new CloseableAddableIterator(l);
	}

	/**
	 * Allows sub-classes the ability to write a filter for this provider
	 * 
	 * @param target
	 *            The object we are associating
	 * @param instance
	 *            Instance we wish to associate TO our List object
	 * 
	 * @return True if we should not return this object in the set of associated
	 *         objects
	 */
	public boolean filterInstance(CIMInstance target, CIMInstance instance) {

		// The default keeps every pairing. In enumerateInstances the arguments are the first-class
		// and second-class instances, but in associators and references the first argument is the
		// target, which can be of either class.
		return false;
	}

	/**
	 * Allows sub-classes the ability to write a filter for this provider
	 * 
	 * @param target
	 *            The object we are associating
	 * @param instance
	 *            Instance we wish to associate TO our List object
	 * 
	 * @return True if we should not return this object in the set of associated
	 *         objects
	 * @throws WBEMException
	 */
	private boolean filterInstance(CIMObjectPath target, CIMInstance instance)
			throws WBEMException {

		// The full target instance is fetched so that subclass filters can see its properties and
		// not just its keys.
		CIMInstance ci = mHandle.getInstance(target, null);

		return filterInstance(ci, instance);
	}

	/**
	 * Expects op to carry both reference keys under the two property names. The key values become
	 * reference properties typed with the endpoint class names, and any additional properties are
	 * appended after them.
	 */
	protected CIMInstance generateInstance(CIMObjectPath op) throws WBEMException {

		CIMProperty<?> propFirst = op.getKey(mPropertyNameFirst);
		CIMProperty<?> propSecond = op.getKey(mPropertyNameSecond);

		CIMObjectPath antecedentKey = (CIMObjectPath) propFirst.getValue();
		CIMObjectPath dependentKey = (CIMObjectPath) propSecond.getValue();

		ArrayList<CIMProperty<?>> l = new ArrayList<CIMProperty<?>>();
		l.add(new CIMProperty<CIMObjectPath>(mPropertyNameFirst,
				new CIMDataType(mClassNameFirst), antecedentKey, true));
		l.add(new CIMProperty<CIMObjectPath>(mPropertyNameSecond, new CIMDataType(mClassNameSecond),
				dependentKey, true));

		// We may need to add some of our coveted properties
		if (null != mAdditionalProperties) {
			l.addAll(mAdditionalProperties);
		}

		// Now we will create our instance with all our properties
		return new CIMInstance(op, l.toArray(new CIMProperty[l.size()]));
	}

	/**
	 * Unlike associators and references, the namespace here comes from target, not assocName.
	 */
	private CIMObjectPath generateObjectPath(CIMObjectPath target,
			CIMObjectPath first, CIMObjectPath second) {

		CIMProperty<?>[] cpArray = {
				new CIMProperty<CIMObjectPath>(mPropertyNameFirst,
						new CIMDataType(mClassNameFirst), first, true),
				new CIMProperty<CIMObjectPath>(mPropertyNameSecond, new CIMDataType(mClassNameSecond),
						second, true) };

		// now once we hit here we have two legimate object paths
		return new CIMObjectPath(target.getScheme(), target.getHost(), target.getPort(),target.getNamespace(), 
				mClassName, cpArray);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws WBEMException
	 */
	@Override
	public synchronized CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
			throws WBEMException {

		// Create the instance
        if (op == null || op.getKeys() == null || 
        		op.getKeys().length != 2) {
            // Any path without exactly two keys is reported as not found before generateInstance
            // reads the keys by name.
            throw WBEMOperationErrors.getInstanceNotFoundException(op, 
            		WBEMOperation.GETINSTANCE, null);
        }

		// After we've built up the instance, filter the properties
		CIMInstance ci = generateInstance(op);
		CIMInstance ret = ci.filterProperties(propertyList);

		return ret;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws WBEMException
	 */
	@Override
	public CloseableIterator<CIMInstance> references(CIMObjectPath assocName,
			CIMObjectPath target, String role, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError)
			throws WBEMException {

		// Pre-Conditions - Verify legitimate query
		ArrayList<CIMInstance> returnList = new ArrayList<CIMInstance>();
		String objName = target.getObjectName();
		String clz2Enum = null;

		// True when the target is of the first class, so the enumerated instances fill the second
		// key.
		boolean findingClassnameSecond = true;

		if (objName.equalsIgnoreCase(mClassNameFirst)) {

			if ((role == null || role.equalsIgnoreCase(mPropertyNameFirst))) {

				clz2Enum = mClassNameSecond;
			}
		}
		else if (objName.equalsIgnoreCase(mClassNameSecond)) {
			if (role == null || role.equalsIgnoreCase(mPropertyNameSecond)) {

				clz2Enum = mClassNameFirst;
				findingClassnameSecond = false;
			}

		}

		if (null != clz2Enum) {

			// grab the actual object to get its full object path
			CIMInstance realTargetInst = mHandle.getInstance(target,
					null);
			// The association key uses the path of the fetched instance rather than the caller's
			// target.
			CIMObjectPath realTargetOp = realTargetInst.getObjectPath();
			realTargetInst = null;

			// the target fills its own side of the key pair
			CIMObjectPath opFirst = (findingClassnameSecond) ? realTargetOp : null;
			CIMObjectPath opSecond = (findingClassnameSecond) ? null : realTargetOp;

			// We need to enumerate through the available instances of the other class
			FQLParser fqlParser = FQLParser.getFQLParser(filterQueryLanguage,
					filterQuery, assocName,
							WBEMOperation.OPENREFERENCES);

			// Enumerate all instances of this class name
			// with max =  max objects
			UnsignedInteger32 maxObjects = new UnsignedInteger32(100);
			// create an object path for the iterator
			CIMObjectPath enumOp = new CIMObjectPath(target.getScheme(), target.getHost(),
					target.getPort(), assocName.getNamespace(), clz2Enum, null);

			EnumerateResponse<CIMInstance> response = mHandle.enumerateInstances(enumOp, 
					null, null,	null, null, false, maxObjects);

			// page through the results until the end is reached
			boolean gotFirst = false;
			while (!gotFirst || !response.isEnd()) {
				if (true == gotFirst) {
					response = mHandle.getInstancesWithPath(enumOp, response.getContext(), 
							maxObjects);
				}
				else {
					gotFirst = true;
				}

				CloseableIterator<CIMInstance> iter = response.getResponses();
				while (null != iter && iter.hasNext()) {

					CIMInstance ci = iter.next();

					// Filter and query as we go to alleviate memory constrictions
					if (!filterInstance(target, ci)) {
						// opFirst and opSecond persist across iterations. Only the enumerated side
						// is overwritten each time, while the target's side stays fixed.
						if (findingClassnameSecond) {
							opSecond = ci.getObjectPath();
						}
						else {
							opFirst = ci.getObjectPath();
						}

						// Generate our return item, which is two sets of 
						// keys
						CIMProperty<?>[] cpArray = {
								new CIMProperty<CIMObjectPath>(mPropertyNameFirst,
										new CIMDataType(mClassNameFirst), opFirst, true),
								new CIMProperty<CIMObjectPath>(mPropertyNameSecond, new CIMDataType(mClassNameSecond),
										opSecond, true) };

						// now once we hit here we have two legimate object paths
						CIMObjectPath retPath = new CIMObjectPath(target.getScheme(), target.getHost(), target.getPort(), assocName.getNamespace(), mClassName, cpArray);

						// generateInstance reads the keys back from retPath, so the instance's
						// reference properties always match its path.
						CIMInstance retInstance = generateInstance(retPath);

						if (fqlParser.evaluate(retInstance)) {
							returnList.add(retInstance.filterProperties(propertyList));
						}
					}
				}

			}

		}
		return new CloseableAddableIterator(returnList);
	}

}
