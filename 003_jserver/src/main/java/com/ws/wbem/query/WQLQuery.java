/*
 * Parses a SELECT statement once in initialize and keeps the FROM class, the select list and the
 * WHERE condition as a predicate. testWhereClause and applySelectList then read that state, so
 * initialize must have returned true first.
 */
package com.ws.wbem.query;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.cim.CIMInstance;

/**
 * SELECT * | prop, prop ... FROM Class [WHERE condition], the condition as {@link QueryParser} reads
 * it.
 */
class WQLQuery implements WBEMQuery {

	private String mFromClassName;

	/** The selected property names; null for *. */
	private String[] mSelectList;

	private Predicate<CIMInstance> mWhere;

	@Override
	public boolean initialize(String pQuery) {
		if (pQuery == null)
			return false;
		try {
			QueryParser p = new QueryParser(pQuery, true);
			p.expect("SELECT");
			List<String> select = null;
			if (!p.accept("*")) {
				select = new ArrayList<String>();
				do
					select.add(p.name());
				while (p.accept(","));
			}
			p.expect("FROM");
			mFromClassName = p.name();
			// Without a WHERE clause the predicate accepts every instance, so SELECT * FROM X
			// matches each X.
			mWhere = p.accept("WHERE") ? p.condition() : ci -> true;
			p.expectEnd();
			mSelectList = select == null ? null : select.toArray(new String[0]);
			return true;
		}
		catch (IllegalArgumentException e) {
			// QueryParser reports a malformed query as IllegalArgumentException, which becomes
			// false here.
			return false;
		}
	}

	@Override
	public String getFromClassName() {
		return mFromClassName;
	}

	@Override
	public boolean testWhereClause(CIMInstance pInstance) {
		return mWhere.test(pInstance);
	}

	@Override
	public CIMInstance applySelectList(CIMInstance pInstance) {
		return mSelectList == null ? pInstance : pInstance.filterProperties(mSelectList);
	}
}
