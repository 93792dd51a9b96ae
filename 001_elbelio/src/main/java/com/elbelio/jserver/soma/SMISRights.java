package com.elbelio.jserver.soma;

/**
 * Defines the levels of access a user can have.
 */
public class SMISRights {

	/**
	 * Compared by equality, not as bit flags. WRITE implies READ in SMISUserContextData.
	 */
	public static final int NONE = 0;
	public static final int READ = 1;
	public static final int WRITE = 2;
}
