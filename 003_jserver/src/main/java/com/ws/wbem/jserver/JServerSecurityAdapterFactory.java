package com.ws.wbem.jserver;

/**
 * Creates the security plug-in named by the SecurityPlugin setting.
 */
public final class JServerSecurityAdapterFactory {

	private JServerSecurityAdapterFactory() {
	}

	/** A new instance of the named AuthService class (public, no-argument constructor). */
	public static AuthService getAdapter(String pClassName) throws Exception {
		return (AuthService) Class.forName(pClassName, true,
				JServerSecurityAdapterFactory.class.getClassLoader()).getDeclaredConstructor().newInstance();
	}
}
