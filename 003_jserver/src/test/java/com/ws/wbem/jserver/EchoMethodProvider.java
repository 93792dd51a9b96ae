package com.ws.wbem.jserver;

import com.ws.wbem.jserver.profiles.common.BaseInstanceProvider;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger32;

/** A test provider whose method returns its IN argument as its OUT argument and the number of OUT slots. */
public class EchoMethodProvider extends BaseInstanceProvider {

	@Override
	public Object invokeMethod(CIMObjectPath pPath, String pMethod, CIMArgument<?>[] pIn, CIMArgument<?>[] pOut) {
		pOut[0] = new CIMArgument<Object>("Echo", CIMDataType.STRING_T, pIn[0].getValue());
		return new UnsignedInteger32(pOut.length);
	}
}
