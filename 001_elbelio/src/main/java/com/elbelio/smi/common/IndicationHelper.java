/*
 * Builds the CIM indication instances for creation, deletion and modification events, each
 * wrapping the affected instance. Each public method checks its inputs and returns null if the
 * source instance or its object path is missing (or, for modification, the previous instance).
 * Otherwise it fills in the source instance, the current time and a model-path string built by the
 * private helper. The indication's object path reuses the source path's scheme, host, port,
 * namespace and XML schema name. The stored provider handle is used by subclasses such as the
 * polling worker.
 */
package com.elbelio.smi.common;

import javax.cim.CIMDataType;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.provider.ProviderHandle;

public class IndicationHelper {
	public static final String CN_INST_CREATION = "CIM_InstCreation";
	public static final String CN_INST_DELETION = "CIM_InstDeletion";
	public static final String CN_INST_MODIFICATION = "CIM_InstModification";
	public static final String CPN_SOURCE_INSTANCE = "SourceInstance";
	public static final String CPN_PREVIOUS_INSTANCE = "PreviousInstance";
	public static final String CPN_INDICATION_TIME = "IndicationTime";
	public static final String CPN_SOURCEINSTANCEMODELPATH = "SourceInstanceModelPath";

	ProviderHandle mHandle;

	public IndicationHelper(ProviderHandle pHandle) {
		mHandle = pHandle;
	}

	public CIMInstance createInstCreationInstance(final CIMInstance pSourceInstance) {
		CIMInstance ret = null;
		if (null != pSourceInstance && null != pSourceInstance.getObjectPath()) {
			CIMObjectPath op = pSourceInstance.getObjectPath();
			CIMProperty<?>[] props = {new CIMProperty<Object>(CPN_SOURCE_INSTANCE, CIMDataType.OBJECT_T,
							pSourceInstance, false),
					new CIMProperty<CIMDateTimeAbsolute>(CPN_INDICATION_TIME, CIMDataType.DATETIME_T,
							new CIMDateTimeAbsolute(), false),
					getSourceInstanceModelPath(pSourceInstance.getObjectPath(), CN_INST_CREATION)};
			// The indication path swaps in the indication class name and passes null keys, so the
			// result carries no key properties of its own.
			CIMObjectPath retOp =
					new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), CN_INST_CREATION,
							null, op.getXmlSchemaName());
			// The raw CIMProperty[] cast makes the wildcard-typed array fit the CIMInstance
			// constructor.
			ret = new CIMInstance(retOp, (CIMProperty[]) props);
		}
		return ret;
	}

	public CIMInstance createInstDeletionInstance(final CIMInstance pSourceInstance) {
		CIMInstance ret = null;
		if (null != pSourceInstance && null != pSourceInstance.getObjectPath()) {
			CIMObjectPath op = pSourceInstance.getObjectPath();
			CIMProperty<?>[] props = {new CIMProperty<Object>(CPN_SOURCE_INSTANCE, CIMDataType.OBJECT_T,
							pSourceInstance, false),
					new CIMProperty<CIMDateTimeAbsolute>(CPN_INDICATION_TIME, CIMDataType.DATETIME_T,
							new CIMDateTimeAbsolute(), false),
					getSourceInstanceModelPath(pSourceInstance.getObjectPath(), CN_INST_DELETION)};
			CIMObjectPath retOp =
					new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), CN_INST_DELETION,
							null, op.getXmlSchemaName());
			ret = new CIMInstance(retOp, (CIMProperty[]) props);
		}
		return ret;
	}

	public CIMInstance createInstModificationInstance(final CIMInstance pSourceInstance,
			final CIMInstance pPreviousInstance) {
		CIMInstance ret = null;
		// A modification indication needs both states, so a missing previous instance gives null
		// rather than an instance without PreviousInstance.
		if (null != pSourceInstance && null != pSourceInstance.getObjectPath() && null != pPreviousInstance) {
			CIMObjectPath op = pSourceInstance.getObjectPath();
			CIMProperty<?>[] props = {new CIMProperty<Object>(CPN_SOURCE_INSTANCE, CIMDataType.OBJECT_T,
							pSourceInstance, false),
					new CIMProperty<Object>(CPN_PREVIOUS_INSTANCE, CIMDataType.OBJECT_T, pPreviousInstance, false),
					new CIMProperty<CIMDateTimeAbsolute>(CPN_INDICATION_TIME, CIMDataType.DATETIME_T,
							new CIMDateTimeAbsolute(), false),
					getSourceInstanceModelPath(pSourceInstance.getObjectPath(), CN_INST_MODIFICATION)};
			CIMObjectPath retOp =
					new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
							CN_INST_MODIFICATION, null, op.getXmlSchemaName());
			ret = new CIMInstance(retOp, (CIMProperty[]) props);
		}
		return ret;
	}

	/**
	 * Renders the path as text, e.g. host h, namespace root/cimv2, class Foo and keys Name=a, ID=1
	 * give //h/root/cimv2:Foo.Name="a",ID="1". The cimInstClzName argument is not read. A null
	 * path yields just "//".
	 */
	private CIMProperty<?> getSourceInstanceModelPath(CIMObjectPath op, String cimInstClzName) {
		StringBuilder builder = new StringBuilder("//");
		if (op != null) {
			builder.append(op.getHost());
			builder.append('/');
			builder.append(op.getNamespace()).append(':');
			builder.append(op.getObjectName()).append('.');
			CIMProperty<?>[] props = op.getKeys();
			for (CIMProperty<?> prop : props) {
				builder.append(prop.getName()).append("=\"");
				builder.append((Object) prop.getValue()).append("\",");
			}
			// Drop the trailing separator
			builder.deleteCharAt(builder.length() - 1);
		}
		return new CIMProperty<String>(CPN_SOURCEINSTANCEMODELPATH, CIMDataType.STRING_T, builder.toString(),
				false);
	}
}
