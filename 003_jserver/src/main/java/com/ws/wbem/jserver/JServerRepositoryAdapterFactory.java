package com.ws.wbem.jserver;

/**
 * Creates the repository named by the RepositoryAdapter setting.
 */
public final class JServerRepositoryAdapterFactory {

	private JServerRepositoryAdapterFactory() {
	}

	/** A new instance of the named CIMRepository class (public, no-argument constructor). */
	public static CIMRepository getAdapter(String pClassName) throws Exception {
		return (CIMRepository) Class.forName(pClassName, true,
				JServerRepositoryAdapterFactory.class.getClassLoader()).getDeclaredConstructor().newInstance();
	}
}
