package com.ws.wbem.query.fql;

import java.util.List;
import java.util.function.Predicate;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.query.QueryParser;

/**
 * A filter query of the DMTF filter query language (DSP0212), "DMTF:FQL": comparisons of properties
 * with literals, LIKE with a regular expression pattern, ANY and EVERY over array properties, AND,
 * OR, NOT and parentheses.
 */
public class FQLParser {

	public static final String FQL = "DMTF:FQL";

	private final Predicate<CIMInstance> mCondition;

	private FQLParser(Predicate<CIMInstance> pCondition) {
		mCondition = pCondition;
	}

	/**
	 * A parser for the query; without a query (null or blank) it passes every instance.
	 *
	 * @throws WBEMException CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED for a language other than
	 *             DMTF:FQL, CIM_ERR_INVALID_QUERY for a query that does not parse
	 */
	public static FQLParser getFQLParser(String pFilterQueryLanguage, String pFilterQuery,
			CIMObjectPath pPath, WBEMOperation pOperation) throws WBEMException {
		if (pFilterQuery == null || pFilterQuery.isBlank())
			return new FQLParser(ci -> true);
		if (!FQL.equalsIgnoreCase(pFilterQueryLanguage))
			throw WBEMOperationErrors.getUnknownQueryLanguageException(pPath, pFilterQueryLanguage, null,
					pOperation);
		try {
			QueryParser p = new QueryParser(pFilterQuery);
			Predicate<CIMInstance> condition = p.condition();
			p.expectEnd();
			return new FQLParser(condition);
		}
		catch (IllegalArgumentException e) {
			throw WBEMOperationErrors.getInvalidQueryException(pPath, pFilterQueryLanguage, pFilterQuery,
					pOperation, e.getMessage());
		}
	}

	/** Whether the instance satisfies the query. */
	public boolean evaluate(CIMInstance pInstance) throws WBEMException {
		return mCondition.test(pInstance);
	}

	/**
	 * The instance, trimmed to the property list (keys kept), when it satisfies the query; else
	 * nothing.
	 */
	public static CloseableIterator<CIMInstance> evaluate(CIMInstance pInstance, String pFilterQueryLanguage,
			String pFilterQuery, String[] pPropertyList, WBEMOperation pOperation) throws WBEMException {
		FQLParser parser = getFQLParser(pFilterQueryLanguage, pFilterQuery, pInstance.getObjectPath(),
				pOperation);
		return new CloseableAddableIterator<CIMInstance>(parser.evaluate(pInstance)
				? List.of(pInstance.filterProperties(pPropertyList))
				: List.<CIMInstance> of());
	}
}
