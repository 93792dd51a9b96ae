package com.ws.wbem.jserver.profiles.common;

/**
 * An enumeration of CIM protocol interface types.
 */
public enum ProtocolIFType {
	HTTP(4204, "http"),
	HTTPS(4406, "https");

	// corresponding ENUM(int) value
	private final int mValue;

	// name of the protocol
	private final String mName;

	/**
	 * Creates a new {@code ProtocolIFType} with the given value.
	 * 
	 * @param value
	 *            This {@code ProtocolIFType} ENUM value.
	 */
	private ProtocolIFType(int value, String name) {
		mValue = value;
		mName = name;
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
	 * Returns the corresponding name for this ENUM.
	 * 
	 * @return The corresponding name for this ENUM.
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Returns a {@code ProtocolIFType} corresponding to the given int value.
	 * 
	 * @param value
	 *            The int value to convert.
	 * 
	 * @return The corresponding {@code ProtocolIFType} for the given integer
	 *         value.
	 */
	public static ProtocolIFType getProtocolIFType(int value) {

		ProtocolIFType ret = null;
		// Only 4204 and 4406 map to a constant; any other value yields null.
		if (value == HTTP.mValue) {
			ret = HTTP;
		} else if (value == HTTPS.mValue) {
			ret = HTTPS;
		}

		return ret;
	}

	/**
	 * Returns a {@code ProtocolIFType} corresponding to the given String name.
	 * 
	 * @param name
	 *            The name to convert.
	 * 
	 * @return The corresponding {@code ProtocolIFType} for the given name.
	 */
	public static ProtocolIFType getProtocolIFType(String name) {
		ProtocolIFType ret = null;
		// equalsIgnoreCase is called on the constant's name, so a null argument simply fails to
		// match and returns null. Unlike ProtocolEnum, case is ignored here.
		if (HTTP.mName.equalsIgnoreCase(name)) {
			ret = HTTP;
		} else if (HTTPS.mName.equalsIgnoreCase(name)) {
			ret = HTTPS;
		}

		return ret;
	}

}
