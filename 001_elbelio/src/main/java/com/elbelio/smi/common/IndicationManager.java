package com.elbelio.smi.common;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import javax.wbem.WBEMException;

/**
 * The IndicationManager keeps a count of the active subscriptions per indication filter on a provider and checks
 * requested filters against the filters the IndicationHandler supports.
 */
public class IndicationManager {
	/**
	 * Its supported-filter list is read on every authorize call, so changes to that list take
	 * effect without rebuilding the manager.
	 */
	private final IndicationHandler mImplementation;

	private final ConcurrentHashMap<String, Integer> mSubscriptionList;

	public IndicationManager(IndicationHandler impl) {
		mImplementation = impl;

		mSubscriptionList = new ConcurrentHashMap<String, Integer>();
	}

	/**
	 * Add a subscription for an indication.
	 * 
	 * @param pIndicationFilter
	 *            The request to activate
	 * @return The number of subscriptions for the filter after adding this one.
	 */
	public synchronized int activate(String pIndicationFilter) {
		// Filters differing only in spacing share one count. Map keys stay case-sensitive.
		String indicationFilter = ProviderLibs.collapseSpaces(pIndicationFilter);

		int newNumSubscriptions = 1;
		Integer numSubscriptions = mSubscriptionList.get(indicationFilter);

		if (null != numSubscriptions) {
			newNumSubscriptions = numSubscriptions.intValue();
			newNumSubscriptions += 1;
		}

		// The get and put form a read-modify-write step that is atomic only because the method is
		// synchronized. The concurrent map alone would not make it atomic.
		mSubscriptionList.put(indicationFilter, new Integer(newNumSubscriptions));

		return newNumSubscriptions;
	}

	/**
	 * Determine if the indication is authorized to execute by looking in the list of indications the provider supports.
	 * 
	 * @param pIndicationFilter
	 *            : The indication filter to check.
	 * @throws WBEMException
	 *             if the indication is not supported. No resolution is attempted.
	 */
	public void authorize(String pIndicationFilter) throws WBEMException {
		String indicationFilter = ProviderLibs.collapseSpaces(pIndicationFilter);

		// A null filter is rejected with IllegalArgumentException rather than WBEMException.
		if (null == indicationFilter) throw new IllegalArgumentException();

		String[] mSupportedIndicationFilters = mImplementation.getSupportedIndications();

		// A null supported list means every filter is rejected.
		if (null != mSupportedIndicationFilters) {
			for (String filter : mSupportedIndicationFilters) {
				// Matching here ignores case, unlike the subscription counts.
				if (filter.equalsIgnoreCase(indicationFilter)) return;
			}
		}

		throw new WBEMException("Provider does not support the requested indication filter: " + indicationFilter
				+ ", supported filters: " + Arrays.toString(mSupportedIndicationFilters));
	}

	/**
	 * Removes a subscription for an indication. When the last subscription is removed, the filter is dropped from the
	 * subscription list.
	 * 
	 * @param pIndicationFilter
	 *            The request to deactivate
	 * @return The number of subscriptions for the filter remaining after removing this one.
	 */
	public synchronized int deactivate(String pIndicationFilter) {
		String indicationFilter = ProviderLibs.collapseSpaces(pIndicationFilter);

		int newNumSubscriptions = 0;
		Integer numSubscriptions = mSubscriptionList.get(indicationFilter);

		// An unknown filter and a count of 1 both end at 0 and remove the entry, so the count
		// never goes negative.
		if (null != numSubscriptions && numSubscriptions.intValue() > 1) {
			newNumSubscriptions = numSubscriptions.intValue();
			newNumSubscriptions -= 1;
		}

		if (0 == newNumSubscriptions) {
			mSubscriptionList.remove(indicationFilter);
		} else {
			mSubscriptionList.put(indicationFilter, new Integer(newNumSubscriptions));
		}

		return newNumSubscriptions;
	}
}
