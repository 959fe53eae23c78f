/*
 * A plain holder for player data with a getter and setter per field. The fields are
 * package-private, so classes in this package can also reach them directly. Unlike the guild
 * holder, fields start at sentinels rather than null, so a caller can test for "not set" without
 * null checks. No setter validates its input.
 */
package com.ralralor;

public class RalralorPlayerParameter {

	/**
	 * Numeric ids start at -1, which marks them unset; a real id is expected to differ from -1.
	 */
	long userSeq = -1;
	long playerSeq = -1;
	/**
	 * Text fields start as the empty string, not null; an unset value therefore reads as "",
	 * though a setter can still store null.
	 */
	String gameCode = "";
	String playerId = "";
	String playerName = "";
	String guildId = "";
	String languageCd = "";
	String statusCd = "";
	String playerInfo = "";
	long memberSeq  = -1;
	String playerImgUrl = "";
	String serverId = "";
	String serverName = "";
	String memberLevelCd = "";
	/**
	 * Character data is carried as one string; nothing here parses or checks it.
	 */
	String characterList = "";

	public String getCharacterList() {
		return characterList;
	}

	public void setCharacterList(String characterList) {
		this.characterList = characterList;
	}

	public long getUserSeq() {
		return userSeq;
	}

	public void setUserSeq(long userSeq) {
		this.userSeq = userSeq;
	}

	public long getPlayerSeq() {
		return playerSeq;
	}

	public void setPlayerSeq(long playerSeq) {
		this.playerSeq = playerSeq;
	}

	public String getGameCode() {
		return gameCode;
	}

	public void setGameCode(String gameCode) {
		this.gameCode = gameCode;
	}

	public String getPlayerId() {
		return playerId;
	}

	public void setPlayerId(String playerId) {
		this.playerId = playerId;
	}

	public String getPlayerName() {
		return playerName;
	}

	public void setPlayerName(String playerName) {
		this.playerName = playerName;
	}
	public String getGuildId() {
		return guildId;
	}

	public void setGuildId(String guildId) {
		this.guildId = guildId;
	}

	public String getLanguageCd() {
		return languageCd;
	}

	public void setLanguageCd(String languageCd) {
		this.languageCd = languageCd;
	}

	public String getStatusCd() {
		return statusCd;
	}

	public void setStatusCd(String statusCd) {
		this.statusCd = statusCd;
	}

	public String getPlayerInfo() {
		return playerInfo;
	}

	public void setPlayerInfo(String playerInfo) {
		this.playerInfo = playerInfo;
	}

	public long getMemberSeq() {
		return memberSeq;
	}

	public void setMemberSeq(long memberSeq) {
		this.memberSeq = memberSeq;
	}

	public String getPlayerImgUrl() {
		return playerImgUrl;
	}

	public void setPlayerImgUrl(String playerImgUrl) {
		this.playerImgUrl = playerImgUrl;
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

	public String getMemberLevelCd() {
		return memberLevelCd;
	}

	public void setMemberLevelCd(String memberLevelCd) {
		this.memberLevelCd = memberLevelCd;
	}
}
