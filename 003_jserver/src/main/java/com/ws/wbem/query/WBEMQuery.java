package com.ws.wbem.query;

import javax.cim.CIMInstance;

/**
 * A query of one query language: initialize it with the text, then test instances of the FROM class
 * with the WHERE clause and trim the matches to the select list.
 */
public interface WBEMQuery {

	/** Parses the query; false when it is not a valid query of the language. */
	boolean initialize(String pQuery);

	String getFromClassName();

	/** Whether the instance satisfies the WHERE clause; true when there is none. */
	boolean testWhereClause(CIMInstance pInstance);

	/** The instance with only the selected properties (and its keys). */
	CIMInstance applySelectList(CIMInstance pInstance);
}
