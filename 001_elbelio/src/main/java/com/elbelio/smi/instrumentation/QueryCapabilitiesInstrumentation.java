/*
 * Serves a single query-capabilities instance per server, identified by an InstanceID made from
 * the server host plus a fixed suffix, so host smi01 yields smi01.QueryCapabilities.
 * generateObjectPath builds that path from the host alone and ignores any extra arguments.
 * generateInstance adds fixed capability and text properties to it, and enumerate and getInstance
 * both go through these two.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ReferenceInfo;
import com.ws.wbem.jserver.JServerProperties;

import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class QueryCapabilitiesInstrumentation extends
		BaseInstrumentation {
	/**
	 * Value reported as the CQLFeatures array; CPV_GENERIC fills Caption, Description and
	 * ElementName alike.
	 */
	private static final UnsignedInteger16[]	CPV_CQLFEATURES = new UnsignedInteger16[] {
		ProviderConstants.UINT16_TWO
	};
	private static final String	CPV_GENERIC =
			"Query Capabilities";

	private static final String	CPV_INSTANCEID_END =
			".QueryCapabilities";

	/**
	 * Produces exactly one item: a reference when refInfo is given, otherwise a path or a full
	 * instance depending on isObjectPath. On failure the iterator gets the wrapped exception and
	 * is closed, and the throw skips done, which is reached only on success.
	 */
	@Override
	public void enumerate(
			CustomCloseableIterator<?> iter,
			CIMObjectPath op,
			String[] propertyList,
			String filterQueryLanguage,
			String filterQuery,
			boolean continueOnError,
			boolean isObjectPath,
			Hashtable<String, Object> expectedValues,
			ReferenceInfo refInfo
			) throws WBEMException {
		try {
			CIMObjectPath	retOP =
					generateObjectPath(op);
			if (null != refInfo) {
				refInfo.addReference(
						iter,
						retOP);
			} else if (isObjectPath) {
				iter.add(retOP);
			} else {
				iter.add(generateInstance(op, propertyList));
			}
		} catch (Throwable th) {
			WBEMException we =
					new WBEMException(
							WBEMException.CIM_ERR_FAILED,
							th.toString(),
							null,
							th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}

		if (null != iter) {
			iter.done();
		}
	}
	@Override
	public CIMInstance generateInstance(CIMObjectPath op,
			String[] propertyList,
			Object ... o) throws Exception {
		CIMObjectPath	opInstance =
				generateObjectPath(op);
		// The InstanceID key from the generated path is reused as a property, so the instance
		// carries its own key value.
		@SuppressWarnings("unchecked")
		CIMProperty<?>[]	props =
				new CIMProperty<?>[] {
					opInstance.getKey(
							"InstanceID"),
					new CIMProperty<UnsignedInteger16[]>(
							"CQLFeatures",
							CIMDataType.UINT16_ARRAY_T,
							CPV_CQLFEATURES,
							false),
					new CIMProperty<String>("Caption",
							CIMDataType.STRING_T,
							CPV_GENERIC,
							false),
					new CIMProperty<String>("Description",
							CIMDataType.STRING_T,
							CPV_GENERIC,
							false),
					new CIMProperty<String>("ElementName",
							CIMDataType.STRING_T,
							CPV_GENERIC,
							false),
				};
		@SuppressWarnings("unchecked")
		CIMInstance ret =
				new CIMInstance(opInstance,
						(CIMProperty<Object>[])props);
		return ret.filterProperties(
				propertyList);
	}
	@Override
	public CIMObjectPath generateObjectPath(
			CIMObjectPath op,
			Object... o) {
		CIMProperty<?>[] keys =
				new CIMProperty<?>[] {
					new CIMProperty<String>(
							"InstanceID",
							CIMDataType.STRING_T,
							getInstanceIDValue(),
							true)
				};

		return (new CIMObjectPath(op.getScheme(),
				op.getHost(),
				op.getPort(),
				op.getNamespace(),
				"HITACHI_QueryCapabilities",
				keys,
				op.getXmlSchemaName()));
	}

	/**
	 * Matches only when op's InstanceID equals the generated value exactly, case included. A
	 * missing key, a null value or another host gives CIM_ERR_NOT_FOUND, and a non-String key
	 * value fails the cast and becomes CIM_ERR_FAILED.
	 */
	@Override
	public CIMInstance getInstance(
			CIMObjectPath op,
			String[] propertyList
			) throws WBEMException {
		try {
			CIMProperty<?>	cpInstanceID =
					op.getKey(
							"InstanceID");
			String	cvInstanceID =
					(null != cpInstanceID ?
							(String)cpInstanceID.getValue() :
								null);
			if (
					null != cvInstanceID &&
					cvInstanceID.equals(getInstanceIDValue())) {
				return (generateInstance(op, propertyList));
			}
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(
					WBEMException.CIM_ERR_FAILED,
					th.toString(),
					null,
					th);
		}

		throw (new WBEMException(
				WBEMException.CIM_ERR_NOT_FOUND,
				op.toString()));
	}
	/**
	 * Recomputed on each call from JServerProperties.getServerHost() plus CPV_INSTANCEID_END.
	 */
	private String getInstanceIDValue() {
		return (JServerProperties.getServerHost() + CPV_INSTANCEID_END);
	}

}
