/*
 * Article kinds, each mapped to the short lowercase string returned by getArticleTypeToString,
 * such as NOTICE to "notice".
 */
package com.ralralor;

public enum RalralorArticleType {
	GUILDMEMBER_JOIN("join"), NOTICE("notice"), MEMBERLEVEL_CHANGE("level"), CUSTOM("custom");

	private String articleTypeValue;

	RalralorArticleType(String value) {
		this.articleTypeValue = value;
	}

	public String getArticleTypeToString() {
		return articleTypeValue;
	}
}
