package com.ws.wbem.jserver;

import com.ws.wbem.jserver.profiles.common.BaseInstanceProvider;

import javax.cim.CIMArgument;
import javax.cim.CIMClass;
import javax.cim.CIMClassProperty;
import javax.cim.CIMDataType;
import javax.cim.CIMMethod;
import javax.cim.CIMObjectPath;
import javax.cim.CIMParameter;
import javax.cim.CIMQualifier;
import javax.cim.UnsignedInteger32;

/** A test provider whose method returns its IN argument as its OUT argument and the number of OUT slots. */
public class EchoMethodProvider extends BaseInstanceProvider {

	/** A class served by this provider, with the method uint32 Echo([In] string Text, [Out] string Echo). */
	public static CIMClass echoClass(CIMObjectPath pPath) {
		CIMQualifier<?>[] in = { new CIMQualifier<Boolean>("In", CIMDataType.BOOLEAN_T, true, 0) };
		CIMQualifier<?>[] out = { new CIMQualifier<Boolean>("Out", CIMDataType.BOOLEAN_T, true, 0) };
		CIMMethod<?> echo = new CIMMethod<UnsignedInteger32>("Echo", CIMDataType.UINT32_T, new CIMQualifier<?>[0],
				new CIMParameter<?>[] { new CIMParameter<String>("Text", CIMDataType.STRING_T, in),
						new CIMParameter<String>("Echo", CIMDataType.STRING_T, out) }, false, null);
		return new CIMClass(pPath, null, new CIMQualifier<?>[] { new CIMQualifier<String>("Provider",
				CIMDataType.STRING_T, "java:" + EchoMethodProvider.class.getName(), 0) }, new CIMClassProperty<?>[0],
				new CIMMethod<?>[] { echo }, false, false);
	}

	@Override
	public Object invokeMethod(CIMObjectPath pPath, String pMethod, CIMArgument<?>[] pIn, CIMArgument<?>[] pOut) {
		pOut[0] = new CIMArgument<Object>("Echo", CIMDataType.STRING_T, pIn[0].getValue());
		return new UnsignedInteger32(pOut.length);
	}
}
