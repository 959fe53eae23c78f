/*
 * Carries the data of one game character as mutable string fields with plain getters and setters;
 * a caller fills it field by field, and any field read before it is set is null.
 */
package com.ralralor;

/**
 * One game character. Fields are package-visible and start as null; nothing here validates them.
 */
public class RalralorCharacterParameter {

	String characterId;
	String characterName;
	/**
	 * Kept as given; it is not checked to be a URL.
	 */
	String characterImgUrl;
	/**
	 * statusCd is kept as an opaque string; no code here interprets or restricts its value.
	 */
	String statusCd;
	/**
	 * serverId and serverName are set separately, so nothing keeps them consistent with each
	 * other.
	 */
	String serverId;
	String serverName;
	String characterInfo;
	String guildId;

	public String getCharacterId() {
		return characterId;
	}

	public void setCharacterId(String characterId) {
		this.characterId = characterId;
	}

	public String getCharacterName() {
		return characterName;
	}

	public void setCharacterName(String characterName) {
		this.characterName = characterName;
	}

	public String getCharacterImgUrl() {
		return characterImgUrl;
	}

	public void setCharacterImgUrl(String characterImgUrl) {
		this.characterImgUrl = characterImgUrl;
	}

	public String getStatusCd() {
		return statusCd;
	}

	public void setStatusCd(String statusCd) {
		this.statusCd = statusCd;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getCharacterInfo() {
		return characterInfo;
	}

	public void setCharacterInfo(String characterInfo) {
		this.characterInfo = characterInfo;
	}

	public String getGuildId() {
		return guildId;
	}

	public void setGuildId(String guildId) {
		this.guildId = guildId;
	}

}
