package com.ws.wbem.jserver.profiles.common;

/**
 * An enumeration of CIM StateChange ENUM's.
 */
public enum StateChange {
	/**
	 * Values are not contiguous: 0, 1 and 5 have no constant and return null from getStateChange.
	 * Also, 10 means Reboot here but Starting in EnabledState.
	 */
	Enabled(2),
	Disabled(3),
	ShutDown(4),
	Offline(6),
	Test(7),
	Defer(8),
	Quiesce(9),
	Reboot(10),
	Reset(11);
	
	// corresponding ENUM(int) value
	private final int mValue;

	/**
	 * Creates a new {@code StateChange} with the given value.
	 * 
	 * @param value
	 *            This {@code StateChange} value.
	 */
	private StateChange(int value) {
		mValue = value;
	}

	/**
	 * Returns the corresponding value for this ENUM.
	 * 
	 * @return The corresponding value for this ENUM.
	 */
	public int getValue() {
		return mValue;
	}

	/**
	 * Returns a {@code StateChange} corresponding to the given int value.
	 * 
	 * @param value
	 *            The int value to convert.
	 * 
	 * @return The corresponding {@code StateChange} for the given integer
	 *         value.
	 */
	public static StateChange getStateChange(int value) {
		// Any value not listed above yields null, so callers must check the result.
		StateChange ret = null;
		
		if (Enabled.mValue == value) {
            ret = Enabled;
        } else if (Disabled.mValue == value) {
            ret = Disabled;
        } else if (ShutDown.mValue == value) {
            ret = ShutDown;
        } else if (Offline.mValue == value) {
            ret = Offline;
        } else if (Test.mValue == value) {
            ret = Test;
        } else if (Defer.mValue == value) {
            ret = Defer;
        } else if (Quiesce.mValue == value) {
            ret = Quiesce;
        } else if (Reboot.mValue == value) {
            ret = Reboot;
        } else if (Reset.mValue == value) {
            ret = Reset;
        }
		
		return ret;
	}

}
