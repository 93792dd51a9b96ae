/*
 * Association provider that installs ManagedAuthorizedPrivilegeInstrumentation, looked up by fully
 * qualified class name, when it is created.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

public class ManagedAuthorizedPrivilege extends BaseAssociatorProvider {

	public ManagedAuthorizedPrivilege() {
		setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ManagedAuthorizedPrivilegeInstrumentation"));
	}
}
