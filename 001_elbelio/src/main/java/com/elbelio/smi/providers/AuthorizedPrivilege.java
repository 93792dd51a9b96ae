/*
 * Instance provider for privileges: reads, changes and method calls go to the instrumentation its
 * constructor loads by class name.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class AuthorizedPrivilege extends BaseProvider {

	public AuthorizedPrivilege() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.AuthorizedPrivilegeInstrumentation"));
	}
}
