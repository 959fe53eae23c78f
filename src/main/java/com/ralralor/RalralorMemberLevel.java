/*
 * Member levels, each mapped to a one-letter code: "S" for STAFF and "N" for NORMAL.
 */
package com.ralralor;

public enum RalralorMemberLevel {
	STAFF("S"), NORMAL("N");

	private String value;

	RalralorMemberLevel(String inputValue) {
		value = inputValue;
	}

	public String getLevelStringValue() {
		return value;
	}
}
