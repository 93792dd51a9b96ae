package com.ws.wbem.query;

/**
 * Hands out a new query object for a query language name.
 */
public class WBEMQueryLanguageFactory {

	/**
	 * WQL, and CQL (also as DMTF:CQL) whose common subset (SELECT ... FROM ... WHERE with
	 * comparisons, AND, OR, NOT, IS NULL and ISA) the same parser serves. Names are compared without
	 * regard to case.
	 *
	 * @throws Exception for any other language
	 */
	public static WBEMQuery getQuery(String pQueryLanguage) throws Exception {
		if ("WQL".equalsIgnoreCase(pQueryLanguage) || "CQL".equalsIgnoreCase(pQueryLanguage)
				|| "DMTF:CQL".equalsIgnoreCase(pQueryLanguage))
			return new WQLQuery();
		throw new Exception("Query language " + pQueryLanguage + " is not supported");
	}
}
