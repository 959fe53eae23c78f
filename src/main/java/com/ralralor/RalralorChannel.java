/*
 * Channels, each with a display name and a code string; the codes are not consecutive, e.g. QQ has
 * code "9" but ordinal 3, so use getChannelCode rather than the ordinal.
 */
package com.ralralor;

public enum RalralorChannel {
	NONE("None", "0"), Facebook("Facebook", "1"), GooglePlus("GooglePlus", "5"), QQ("QQ", "9"), Twitter("Twitter", "12");

	private String value;
	private String channelCode;

	RalralorChannel(String value, String channelCode) {
		this.value = value;
		this.channelCode = channelCode;
	}

	public String getStringValue() {
		return this.value;
	}

	public String getChannelCode() {
		return this.channelCode;
	}

}
