package com.ws.wbem.jserver.profiles.common;

/**
 * The CIM EnabledDefault values: the state an element is in after it starts.
 */
public enum EnabledDefault {
	Enabled(2),
	Disabled(3),
	NotApplicable(5),
	EnabledButOffline(6),
	NoDefault(7),
	Quiesce(9);

	// corresponding ENUM(int) value
	private final int mValue;

	private EnabledDefault(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}

	public static EnabledDefault getEnabledDefault(boolean isEnabled) {
		return (isEnabled) ? Enabled : Disabled;
	}

	/** Null for a value with no constant. */
	public static EnabledDefault getEnabledDefault(int value) {
		for (EnabledDefault e : values()) {
			if (e.mValue == value) {
				return e;
			}
		}
		return null;
	}
}
