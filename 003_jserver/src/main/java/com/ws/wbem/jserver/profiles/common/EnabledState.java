package com.ws.wbem.jserver.profiles.common;

/**
 * An enumeration of the 11 CIM defined operating states.
 */
public enum EnabledState {
	/**
	 * Lookups compare against mValue, not ordinal, so reordering constants is harmless, but
	 * changing a number changes what getEnabledState(int) returns.
	 */
	Unknown(0),
	Other(1),
	Enabled(2),
	Disabled(3),
	ShuttingDown(4),
	NotApplicable(5),
	EnabledButOffline(6),
	InTest(7),
	Defer(8),
	Quiesce(9),
	Starting(10);	
	
	// corresponding ENUM(int) value
	private final int mValue;

	/**
	 * Creates a new {@code EnabledState} with the given value.
	 * 
	 * @param value
	 *            This {@code EnabledState} value.
	 */
	private EnabledState(int value) {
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
	 * Returns a {@code EnabledState} corresponding to the given
	 * boolean value.
	 * 
	 * @param isEnabled
	 *            The boolean value to convert.
	 * 
	 * @return The corresponding {@code EnabledState} for the given
	 *         boolean.
	 */
	public static EnabledState getEnabledState(boolean isEnabled) {
		// A boolean reaches only these two states; every other state needs the int overload.
		return (isEnabled) ? Enabled : Disabled;
	}

	/**
	 * Returns a {@code EnabledState} corresponding to the given int value.
	 * 
	 * @param value
	 *            The int value to convert.
	 * 
	 * @return The corresponding {@code EnabledState} for the given
	 *         integer value.
	 */
	public static EnabledState getEnabledState(int value) {
		// Values with no constant, such as negatives or anything above 10, fall through and return
		// null, so callers must check the result.
		EnabledState ret = null;
		
		if (Unknown.mValue == value) {
            ret = Unknown;
        } else if (Other.mValue == value) {
            ret = Other;
        } else if (Enabled.mValue == value) {
            ret = Enabled;
        } else if (Disabled.mValue == value) {
            ret = Disabled;
        } else if (ShuttingDown.mValue == value) {
            ret = ShuttingDown;
        } else if (NotApplicable.mValue == value) {
            ret = NotApplicable;
        } else if (EnabledButOffline.mValue == value) {
            ret = EnabledButOffline;
        } else if (InTest.mValue == value) {
            ret = InTest;
        } else if (Defer.mValue == value) {
            ret = Defer;
        } else if (Quiesce.mValue == value) {
            ret = Quiesce;
        } else if (Starting.mValue == value) {
            ret = Starting;
        }
		
		return ret;
	}
}
