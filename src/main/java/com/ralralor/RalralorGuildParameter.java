/*
 * A plain holder for guild data passed to guild calls, with a getter and setter for each field and
 * no checks.
 */
package com.ralralor;

public class RalralorGuildParameter {

	/**
	 * Fields are package-private and start as null, so other classes in this package can read or
	 * set them directly.
	 */
	String managerCharacterId;

	String characterId;
	String guildId;
	String guildName;
	String guildMarkImgUrl;
	String guildDescription;
	String guildInfo;
	String guildMembers;

	public String getManagerCharacterId() {
		return managerCharacterId;
	}

	public void setManagerCharacterId(String managerCharacterId) {
		this.managerCharacterId = managerCharacterId;
	}

	public String getCharacterId() {
		return characterId;
	}

	public void setCharacterId(String characterId) {
		this.characterId = characterId;
	}

	public String getGuildId() {
		return guildId;
	}

	public void setGuildId(String guildId) {
		this.guildId = guildId;
	}

	public String getGuildName() {
		return guildName;
	}

	public void setGuildName(String guildName) {
		this.guildName = guildName;
	}

	public String getGuildMarkImgUrl() {
		return guildMarkImgUrl;
	}

	public void setGuildMarkImgUrl(String guildMarkImgUrl) {
		this.guildMarkImgUrl = guildMarkImgUrl;
	}

	public String getGuildDescription() {
		return guildDescription;
	}

	public void setGuildDescription(String guildDescription) {
		this.guildDescription = guildDescription;
	}

	public String getGuildInfo() {
		return guildInfo;
	}

	public void setGuildInfo(String guildInfo) {
		this.guildInfo = guildInfo;
	}

	public String getGuildMembers() {
		return guildMembers;
	}

	public void setGuildMembers(String guildMembers) {
		this.guildMembers = guildMembers;
	}

}
