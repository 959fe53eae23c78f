/*
 * Community kinds, each mapped to the lowercase string returned by getTypeToString, such as GUILD
 * to "guild".
 */
package com.ralralor;

public enum RalralorComunityType {

	OFFICIAL("official"), GUILD("guild");

	private String comunityTypeValue;

	RalralorComunityType(String value) {
		this.comunityTypeValue = value;
	}

	public String getTypeToString() {
		return comunityTypeValue;
	}

}
