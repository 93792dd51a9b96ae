package com.ws.wbem.jserver.profiles.common;

/**
 * An enumeration of the CIM network protocol ENUM definitions.
 */
public enum ProtocolEnum {
	/**
	 * Values start at 2, so 0, 1 and anything above 7 make getProtocol(int) return null.
	 */
	SSH(2, "SSH"),
	Telnet(3, "Telnet"),
	CLP(4, "CLP"),
	/**
	 * These names contain hyphens and differ from the constant names, so getProtocol(String) and
	 * valueOf accept different strings.
	 */
	CIMXML(5, "CIM-XML"),
	WSManagement(6, "WS-Management"),
	CIMRS(7, "CIM-RS");

	// corresponding ENUM(int) value
	private final int mValue;

	// name of the protocol
	private final String mName;

	/**
	 * Creates a new {@code ProtocolEnum} with the given value.
	 * 
	 * @param value
	 *            This {@code ProtocolEnum} ENUM value.
	 */
	private ProtocolEnum(int value, String name) {
		mValue = value;
		mName = name;
	}

	/**
	 * Returns the corresponding value for this ENUM.
	 * 
	 * @return Returns the corresponding value for this ENUM.
	 */
	public int getValue() {
		return mValue;
	}

	/**
	 * Returns the corresponding name for this ENUM.
	 * 
	 * @return Returns the corresponding name for this ENUM.
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Returns a {@code ProtocolEnum} corresponding to the given int value.
	 * 
	 * @param value
	 *            The int value to convert.
	 * 
	 * @return The corresponding {@code ProtocolEnum} for the given integer
	 *         value.
	 */
	public static ProtocolEnum getProtocol(int value) {
		ProtocolEnum ret = null;
		for (ProtocolEnum protocol : values()) {
			if (value == protocol.getValue()) {
				ret = protocol;
				break;
			}
		}
		return ret;
	}

	/**
	 * Returns a {@code ProtocolEnum} corresponding to the given String name.
	 * 
	 * @param name
	 *            The name to convert.
	 * 
	 * @return The corresponding {@code ProtocolEnum} for the given name.
	 */
	public static ProtocolEnum getProtocol(String name) {
		ProtocolEnum ret = null;

		if (null != name) {
			for (ProtocolEnum protocol : values()) {
				// The match is exact and case-sensitive against the display name. A null or
				// unmatched name gives null.
				if (name.equals(protocol.getName())) {
					ret = protocol;
					break;
				}
			}
		}
	
		return ret;
	}

	/**
	 * Returns the name of the protocol.
	 * 
	 * @return The descriptive name of the protocol.
	 */
	@Override
	public String toString() {
		return mName;
	}

}
