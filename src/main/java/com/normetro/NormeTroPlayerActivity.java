/*
 * Bridges static calls from the Unity game to the Ralralor SDK and turns the SDK's asynchronous
 * answers into text messages for the game. Most entry points log their arguments, then either copy
 * them into an SDK parameter object or map a type name onto an SDK enum, and pass a listener to a
 * RalralorGuild or RalralorUIView call. When a listener fires, it builds a "$"-delimited payload
 * with the add*Value helpers, starting with the caller's handlerNum and usually followed by the
 * encoded Result. It then sends that payload with UnityPlayer.UnitySendMessage. Every listener
 * reads the shared static _cbGameObject, so ralralor_session_createSession should run before other
 * requests; otherwise replies target an empty object name.
 */
package com.normetro;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.ralralor.RalralorArticleParameter;
import com.ralralor.RalralorArticleType;
import com.ralralor.RalralorCharacterParameter;
import com.ralralor.RalralorComunityType;
import com.ralralor.RalralorConfiguration;
import com.ralralor.RalralorGuild;
import com.ralralor.RalralorGuildParameter;
import com.ralralor.RalralorMemberLevel;
import com.ralralor.RalralorPlayerParameter;
import com.ralralor.RalralorSession;
import com.ralralor.RalralorUIView;
import com.ralralor.Result;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/**
 * Unity activity that bridges the Ralralor SDK to the game. Each call takes a handlerNum from
 * Unity, and the reply is a "$"-separated payload sent by UnitySendMessage to the game object
 * stored by ralralor_session_createSession.
 */
public class NormeTroPlayerActivity extends UnityPlayerActivity {
	private static final String TAG = "Ralralor UnityPlugin Android";
	/**
	 * Only written to the log by onCreate.
	 */
	private static final String UnityPlayerActivity_VERSION= "0.0.1";
	private static Handler shandler = null;
	/**
	 * Empty until ralralor_session_createSession runs, and replaced by every later call to it.
	 * Callbacks read this field when they fire, not when the request is made, so they go to the
	 * object most recently stored.
	 */
	private static String _cbGameObject = "";

	// Callback payloads are "$"-separated fields; strings are prefixed with their length.
	public static StringBuilder addByteValue(StringBuilder _buff, byte byteValue) {
		// A byte is appended as a signed decimal number, so -1 becomes "-1$" and 65 becomes "65$",
		// not a character.
		_buff.append(byteValue);
		_buff.append("$");
		return _buff;
	}
	/**
	 * Appends the decimal form and then the separator, so 42 becomes "42$" and -3 becomes "-3$".
	 * Every helper leaves a trailing "$", so fields chain with no extra separators between calls.
	 */
	public static StringBuilder addIntValue(StringBuilder _buff, int intValue) {
		_buff.append(intValue);
		_buff.append("$");
		return _buff;
	}
	public static StringBuilder addLongValue(StringBuilder _buff, long longValue) {
		// Same form as an int, with no suffix, so 9000000000L becomes "9000000000$".
		_buff.append(longValue);
		_buff.append("$");
		return _buff;
	}
	public static StringBuilder addFloatVallue(StringBuilder _buff, float floatValue) {
		// Uses Java's float-to-string form, so 1.5f becomes "1.5$" and 1e10f becomes "1.0E10$". A
		// reader must accept exponent notation.
		_buff.append(floatValue);
		_buff.append("$");
		return _buff;
	}
	public static StringBuilder addDoubleValue(StringBuilder _buff, double doubleValue) {
		// Uses Java's double-to-string form, so 0.25 becomes "0.25$" and NaN becomes "NaN$".
		_buff.append(doubleValue);
		_buff.append("$");
		return _buff;
	}
	public static StringBuilder addStringValue(StringBuilder _buff, String stringValue) {
		// Null is sent as the empty string, so both null and "" encode as "0$$" and the receiver
		// cannot tell them apart.
		if(stringValue == null) {
			stringValue = "";
		}
		// The prefix is String.length(), a count of UTF-16 chars rather than bytes. It lets the
		// reader take exactly that many chars even when the text holds "$", so "a$b" encodes as
		// "3$a$b$".
		_buff.append(stringValue.length());
		_buff.append("$");
		_buff.append(stringValue);
		_buff.append("$");
		return _buff;
	}
	public static StringBuilder addBooleanValue(StringBuilder _buff, boolean boolValue) {
		// Writes the lowercase words, so true becomes "true$".
		_buff.append(boolValue ? "true" : "false");
		_buff.append("$");
		return _buff;
	}
	public static StringBuilder addResultValue(StringBuilder _buff, Result result) {
		if(result == null) {
			// A null Result is replaced, so the payload always carries its three Result tokens.
			// The null case encodes as "65537$7$Unknown$".
			result = new Result(65537, "Unknown");
		}
		int code = result.getCode();
		String message = result.getMessage();
		if(message == null) {
			// A null message is sent as empty, so code 0 with no message becomes "0$0$$".
			message = "";
		}

		// The layout is the int form of the code followed by the string form of the message. For
		// example, code 0 with "OK" becomes "0$2$OK$".
		_buff.append(code);
		_buff.append("$");
		_buff.append(message.length());
		_buff.append("$");
		_buff.append(message);
		_buff.append("$");
		return _buff;

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "NMUnityPlayerActivity Version : " + NormeTroPlayerActivity.UnityPlayerActivity_VERSION);
		// Removes the window's own background drawable, so the window paints nothing behind the
		// Unity content.
		getWindow().setBackgroundDrawable(null);
		// The field is static, so only the first onCreate builds it. The no-argument Handler binds
		// to the looper of that thread, and later activity instances keep this same Handler.
		if(shandler == null) {
			shandler = new Handler();
		}
		// Passes UnityPlayer.currentActivity, not this, as the SDK context. It is set again on
		// every onCreate.
		RalralorConfiguration.setContext(UnityPlayer.currentActivity);
	}
	public static boolean ralralor_session_createSession(String cbGameObject, String playerId) {
		// Stored before the session check, so the callback target changes even when a session
		// already exists or creation fails.
		_cbGameObject = cbGameObject;
		RalralorSession session = RalralorSession.getInstance();
		boolean isConnect = true;
		// When a session already exists, this returns true without calling createSession, and
		// playerId is ignored. A second call with a different playerId therefore does not open a
		// new session.
		if (session==null) {
			// Only reached when no session exists. The SDK's boolean is returned unchanged to the
			// game.
			isConnect = RalralorSession.createSession(UnityPlayer.currentActivity, playerId);
		}
		return isConnect;
	}
	public static String ralralor_configuration_getZone () {
		com.ralralor.util.Log.i(TAG, "ralralor_configuration_getZone");
		// Passes the SDK's zone straight back, with no session check.
		return RalralorConfiguration.getZone();
	}

	public static void ralralor_configuration_setZone (String zone) {
		com.ralralor.util.Log.i(TAG, "ralralor_configuration_setZone");
		// Forwards the zone string unchanged to the SDK configuration.
		RalralorConfiguration.setZone(zone);
	}
	public static void ralralor_guild_isNews(String typeName, String characterId, final int handlerNum) {
		com.ralralor.util.Log.i(TAG, "ralralor_guild_isNews = type : " + typeName + ", characterId : " + characterId);
		RalralorComunityType type = null;
        // typeName must be non-null, because equalsIgnoreCase is called on it. The match ignores
        // case against each enum's string form, and any other name leaves type null, which is
        // passed on to isNews as is.
        if (typeName.equalsIgnoreCase(RalralorComunityType.GUILD.getTypeToString())) {
        	type = RalralorComunityType.GUILD;
        } else if (typeName.equalsIgnoreCase(RalralorComunityType.OFFICIAL.getTypeToString())) {
        	type = RalralorComunityType.OFFICIAL;
        }
		RalralorGuild.isNews(type, characterId, new RalralorGuild.IsNewsListener() {
			@Override
			public void onReceived(Result result, int newsCount, boolean isNew) {
				// For handlerNum 5, a Result with code 0 and no message, 3 news items and isNew
				// true, the payload is "5$0$0$$3$true$".
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				addIntValue(res, newsCount);
				addBooleanValue(res, isNew);
				com.ralralor.util.Log.i(TAG, "ralralor_guild_isNews_callback : " + res.toString());
				// Reads _cbGameObject when the reply arrives, so a createSession call made in
				// between redirects this reply.
				UnityPlayer.UnitySendMessage(_cbGameObject, "ralralor_guild_isNews_callback", res.toString());
			}
		});
	}
	public static void ralralor_guild_createGuildArticle(String guildId, String typeName, String nickName, String prevLevelName, String afterLevelName, String title, String content, final int handlerNum) {
		com.ralralor.util.Log.i(TAG, "ralralor_guild_createGuildArticle = guildId : " + guildId + ", type : " + typeName + ", nickName : " + nickName + ", prevLevelName : " + prevLevelName + ", afterLevelName : " + afterLevelName + ", title : " + title + ", content : " + content);
		
		RalralorArticleType type = null;
		// Same matching rule as in ralralor_guild_isNews, over four article types. typeName must
		// be non-null, and an unmatched name leaves the type null.
		if(typeName.equalsIgnoreCase(RalralorArticleType.CUSTOM.getArticleTypeToString())) {
			type = RalralorArticleType.CUSTOM;
		}else if(typeName.equalsIgnoreCase(RalralorArticleType.GUILDMEMBER_JOIN.getArticleTypeToString())) {
			type = RalralorArticleType.GUILDMEMBER_JOIN;
		}else if(typeName.equalsIgnoreCase(RalralorArticleType.MEMBERLEVEL_CHANGE.getArticleTypeToString())) {
			type = RalralorArticleType.MEMBERLEVEL_CHANGE;
		}else if(typeName.equalsIgnoreCase(RalralorArticleType.NOTICE.getArticleTypeToString())) {
			type = RalralorArticleType.NOTICE;
		}
		// Every text field is set whatever the type, so level names are sent even for CUSTOM or
		// NOTICE articles.
		RalralorArticleParameter parameter = new RalralorArticleParameter();
		parameter.setArticleType(type);
		parameter.setNickName(nickName);
		parameter.setPrevLevelName(prevLevelName);
		parameter.setAfterLevelName(afterLevelName);
		parameter.setTitle(title);
		parameter.setContent(content);
		RalralorGuild.createGuildArticle(guildId, parameter, new RalralorGuild.CreateArticleListener() {
			@Override
			public void onReceived(Result result, long articleId, long bbsId) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				// The two longs keep the listener's order, articleId then bbsId.
				addLongValue(res, articleId);
				addLongValue(res, bbsId);
				com.ralralor.util.Log.i(TAG, "ralralor_guild_createGuildArticle_callback : " + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "ralralor_guild_createGuildArticle_callback", res.toString());
			}
		});
	}
	
	public static void ralralor_guild_checkConnectionAccount(final int handlerNum) {
		com.ralralor.util.Log.i(TAG, "ralralor_guild_checkConnectionAccount");
		// The reply carries the linked player's full profile rather than just a Result.
		RalralorGuild.checkConnectionAccount(new RalralorGuild.CheckConnectionAccountListener() {
            @Override
            public void onReceived(Result result, RalralorPlayerParameter player, boolean isLinked) {
            	// A failed call hands no player: its fields are then sent as an unlinked player's.
            	if (player == null) {
            		player = new RalralorPlayerParameter();
            	}
            	StringBuilder res = new StringBuilder();
				
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				// isLinked comes before the player fields, and memberSeq sits between playerInfo
				// and playerImgUrl. The Unity reader must take the fields in exactly this order.
				addBooleanValue(res, isLinked);
				addLongValue(res, player.getUserSeq());
				addLongValue(res, player.getPlayerSeq());
				// Each string is length-prefixed, so a field the player object leaves null is sent
				// as "0$$".
				addStringValue(res, player.getGameCode());
				addStringValue(res, player.getPlayerId());
				addStringValue(res, player.getPlayerName());
				addStringValue(res, player.getGuildId());
				addStringValue(res, player.getLanguageCd());
				addStringValue(res, player.getStatusCd());
				addStringValue(res, player.getPlayerInfo());
				addLongValue(res, player.getMemberSeq());
				addStringValue(res, player.getPlayerImgUrl());
				addStringValue(res, player.getServerId());
				addStringValue(res, player.getServerName());
				addStringValue(res, player.getMemberLevelCd());			
				com.ralralor.util.Log.i(TAG, "ralralor_guild_checkConnectionAccount_callback : " + res.toString());
				// The reply goes to "ralralor_guild_isLink_callback", not the name used in the log
				// line above, so the Unity object must handle that method name.
				UnityPlayer.UnitySendMessage(_cbGameObject, "ralralor_guild_isLink_callback", res.toString());
            }
        });
	}
	
	public static void ralralor_guild_createGamePlayer(String playerName, String playerImgUrl, String characterList, String statusCd, String playerInfo, final int handlerNum) {
		com.ralralor.util.Log.i(TAG, "ralralor_guild_createGamePlayer = playerName : " + playerName + ", playerImgUrl : " + playerImgUrl + ", statusCd : " + statusCd +", characterList : " + characterList + ", playerInfo : " + playerInfo);
		// characterList is set as one string, exactly as the game sent it.
		RalralorPlayerParameter parameter = new RalralorPlayerParameter();
		parameter.setPlayerName(playerName);
		parameter.setPlayerImgUrl(playerImgUrl);
		parameter.setStatusCd(statusCd);
		parameter.setCharacterList(characterList);
		parameter.setPlayerInfo(playerInfo);
		// The reply holds only handlerNum and the encoded Result, as in most of the guild calls
		// below.
		RalralorGuild.createGamePlayer(parameter, new RalralorGuild.CreateGamePlayerListener() {
			@Override
			public void onReceived(Result result) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				com.ralralor.util.Log.i(TAG, "ralralor_guild_createGamePlayer_callback" + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "ralralor_guild_createGamePlayer_callback", res.toString());
			}
		});
	}
	
	public static void ralralor_guild_updateGamePlayer(String playerName, String playerImgUrl, String playerInfo, String statusCd, final int handlerNum) {
		com.ralralor.util.Log.i(TAG, "ralralor_guild_updateGamePlayer = playerName : " + playerName + ", playerImgUrl : " + playerImgUrl + ", statusCd : " + statusCd + ", playerInfo : " + playerInfo);
		// Unlike ralralor_guild_createGamePlayer, no character list is set on this parameter.
		RalralorPlayerParameter parameter = new RalralorPlayerParameter();
		parameter.setPlayerName(playerName);
		parameter.setPlayerImgUrl(playerImgUrl);
		parameter.setPlayerInfo(playerInfo);
		parameter.setStatusCd(statusCd);
		RalralorGuild.updateGamePlayer(parameter, new RalralorGuild.UpdateGamePlayerListener() {
			@Override
			public void onReceived(Result result) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				com.ralralor.util.Log.i(TAG, "ralralor_guild_updateGamePlayer_callback" + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "ralralor_guild_updateGamePlayer_callback", res.toString());
			}
		});
	}
	public static void ralralor_guild_createGuildMember(String characterId, String guildId, final int handlerNum) {
		com.ralralor.util.Log.i(TAG, "ralralor_guild_createGuildMember = characterId : " + characterId + ", guildId : " + guildId);
		// characterId comes first here, in the same order as this method's own parameters.
		RalralorGuild.createGuildMember(characterId, guildId, new RalralorGuild.CreateGuildMemberListener() {
			@Override
			public void onReceived(Result result) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				com.ralralor.util.Log.i(TAG, "ralralor_guild_createGuildMember_callback" + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "ralralor_guild_createGuildMember_callback", res.toString());
			}
		});
	}
	
	/**
	 * Takes guildId before characterId, the reverse of ralralor_guild_createGuildMember, so callers
	 * must pass arguments in this order.
	 */
	public static void ralralor_guild_updateGuildMember(String guildId, String characterId, String cafeMemberLevelCd, final int handlerNum) {
		com.ralralor.util.Log.i(TAG, "ralralor_guild_updateGuildMember = characterId : " + characterId + ", guildId : " + guildId + ", cafeMemberLevelCd : " + cafeMemberLevelCd);
		RalralorMemberLevel level = null;
		// cafeMemberLevelCd must be non-null. Only STAFF and NORMAL are matched, ignoring case,
		// and any other value passes a null level.
		if(cafeMemberLevelCd.equalsIgnoreCase(RalralorMemberLevel.STAFF.getLevelStringValue())) {
			level = RalralorMemberLevel.STAFF;
		}else if(cafeMemberLevelCd.equalsIgnoreCase(RalralorMemberLevel.NORMAL.getLevelStringValue())) {
			level = RalralorMemberLevel.NORMAL;
		}
		// The SDK takes the level first, then guildId, then characterId, in a different order from
		// this method's parameters.
		RalralorGuild.updateGuildMember(level, guildId, characterId, new RalralorGuild.UpdateGuildMemberListener() {
			@Override
			public void onReceived(Result result) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				com.ralralor.util.Log.i(TAG, "ralralor_guild_updateGuildMember_callback" + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "ralralor_guild_updateGuildMember_callback", res.toString());
			}
		});
	}
	
	public static void ralralor_guild_withdrawGuildMember(String guildId, String characterId, final int handlerNum) {
		com.ralralor.util.Log.i(TAG, "ralralor_guild_withdrawGuildMember = guildId : " + guildId + ", characterId : " + characterId);
		// guildId and characterId are forwarded in this method's parameter order.
		RalralorGuild.withdrawGuildMember(guildId, characterId, new RalralorGuild.WithdrawUserListener() {
			@Override
			public void onReceived(Result result) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				com.ralralor.util.Log.i(TAG, "ralralor_guild_withdrawGuildMember_callback" + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "ralralor_guild_withdrawGuildMember_callback", res.toString());
			}
		});
	}
	
	public static void ralralor_guild_checkGuildExistence(String type, String guildId, final int handlerNum) {
		com.ralralor.util.Log.i(TAG, "ralralor_guild_checkGuildExistence = type : " + type + ", guildId : " + guildId);
		// Unlike ralralor_guild_isNews, the type string is passed through unparsed.
		RalralorGuild.checkGuildExistence(type, guildId, new RalralorGuild.CheckGuildExistenceListener() {
			@Override
			public void onReceived(Result result, boolean exists) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				addBooleanValue(res, exists);
				com.ralralor.util.Log.i(TAG, "ralralor_guild_checkGuildExistence_callback" + res.toString());
				// The reply goes to "ralralor_guild_isGuild_callback", and the exists flag follows
				// the Result tokens.
				UnityPlayer.UnitySendMessage(_cbGameObject, "ralralor_guild_isGuild_callback", res.toString());
			}
		});
	}
	public static void ralralor_guild_createGuild(String characterId, String guildId, String guildName, String guildMarkImgUrl, String guildDescription, String guildInfo, String guildMembers, final int handlerNum) {
		com.ralralor.util.Log.i(TAG, "ralralor_guild_createGuild = characterId : " + characterId + ", guildId : " + guildId + ", guildName : " + guildName + ", guildMarkImgUrl : " + guildMarkImgUrl + ", guildDescription : " + guildDescription + ", guildInfo : " + guildInfo + ", guildMembers : " + guildMembers);
		// All seven fields are set, and guildMembers is passed as a single string as given.
		RalralorGuildParameter parameter = new RalralorGuildParameter();
		parameter.setCharacterId(characterId);
		parameter.setGuildId(guildId);
		parameter.setGuildName(guildName);
		parameter.setGuildMarkImgUrl(guildMarkImgUrl);
		parameter.setGuildDescription(guildDescription);
		parameter.setGuildInfo(guildInfo);
		parameter.setGuildMembers(guildMembers);
		
		RalralorGuild.createGuild(parameter, new RalralorGuild.CreateGuildListener() {
			@Override
			public void onReceived(Result result) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				com.ralralor.util.Log.i(TAG, "ralralor_guild_createGuild_callback" + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "ralralor_guild_createGuild_callback", res.toString());
			}
		});
	}
	
	/**
	 * Unlike ralralor_guild_createGuild, this also sets a manager character id, and it sends no
	 * member list.
	 */
	public static void ralralor_guild_updateGuild(String guildId, String guildName, String guildMarkImgUrl, String guildDescription, String guildInfo, String characterId, String managerCharacterId, final int handlerNum) {
		com.ralralor.util.Log.i(TAG, "ralralor_guild_updateGuild = guildId : " + guildId + ", guildName : " + guildName + ", guildMarkImgUrl : " + guildMarkImgUrl + ", guildDescription : " + guildDescription + ", guildInfo : " + guildInfo +  ", characterId : " + characterId +  ", managerCharacterId : " + managerCharacterId);
		// No guild-member list is set here. The manager character id is added on top of the fields
		// that ralralor_guild_createGuild sets.
		RalralorGuildParameter parameter = new RalralorGuildParameter();
		parameter.setGuildId(guildId);
		parameter.setGuildName(guildName);
		parameter.setGuildMarkImgUrl(guildMarkImgUrl);
		parameter.setGuildDescription(guildDescription);
		parameter.setGuildInfo(guildInfo);
		parameter.setCharacterId(characterId);
		parameter.setManagerCharacterId(managerCharacterId);
		RalralorGuild.updateGuild(parameter, new RalralorGuild.UpdateGuildInfoListener() {
			@Override
			public void onReceived(Result result) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				com.ralralor.util.Log.i(TAG, "ralralor_guild_updateGuild_callback" + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "ralralor_guild_updateGuild_callback", res.toString());
			}
		});
	}
	
	public static void ralralor_guild_closeGuild(String guildId, String masterCharacterId, final int handlerNum) {
		com.ralralor.util.Log.i(TAG, "ralralor_guild_closeGuild = guildId : " + guildId + ", masterCharacterId : " + masterCharacterId);
		// Both ids are forwarded in parameter order, and the reply holds only the Result.
		RalralorGuild.closeGuild(guildId, masterCharacterId, new RalralorGuild.CloseGuildListener() {
			@Override
			public void onReceived(Result result) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				com.ralralor.util.Log.i(TAG, "ralralor_guild_closeGuild_callback" + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "ralralor_guild_closeGuild_callback", res.toString());
			}
		});
	}
	
	public static void ralralor_guild_createGameCharacter(String characterId, String characterName, String characterImgUrl, String statusCd, String serverId, String serverName, String characterInfo, String guildId, final int handlerNum) {
		com.ralralor.util.Log.i(TAG, "ralralor_guild_createGameCharacter = characterId : " + characterId + ", characterName : " + characterName + ", characterImgUrl : " + characterImgUrl + ", statusCd : " + statusCd + ", serverId : " + serverId + ", serverName : " + serverName + ", characterInfo : " + characterInfo + ", guildId : " + guildId);
		// Create and update fill the same eight character fields. Only the SDK call and the
		// callback name differ.
		RalralorCharacterParameter parameter = new RalralorCharacterParameter();
		parameter.setCharacterId(characterId);
		parameter.setCharacterName(characterName);
		parameter.setCharacterImgUrl(characterImgUrl);
		parameter.setStatusCd(statusCd);
		parameter.setServerId(serverId);
		parameter.setServerName(serverName);
		parameter.setCharacterInfo(characterInfo);
		parameter.setGuildId(guildId);
		RalralorGuild.createGameCharacter(parameter, new RalralorGuild.CreateGameCharacterListener() {
			@Override
			public void onReceived(Result result) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				com.ralralor.util.Log.i(TAG, "ralralor_guild_createGameCharacter_callback" + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "ralralor_guild_createGameCharacter_callback", res.toString());
			}
		});
	}
	public static void ralralor_guild_updateGameCharacter(String characterId, String characterName, String characterImgUrl, String statusCd, String serverId, String serverName, String characterInfo, String guildId, final int handlerNum) {
		com.ralralor.util.Log.i(TAG, "ralralor_guild_updateGameCharacter = characterId : " + characterId + ", characterName : " + characterName + ", characterImgUrl : " + characterImgUrl + ", statusCd : " + statusCd + ", serverId : " + serverId + ", serverName : " + serverName + ", characterInfo : " + characterInfo + ", guildId : " + guildId);
		// Mirrors ralralor_guild_createGameCharacter field for field, so a change to one parameter
		// list usually belongs in both methods.
		RalralorCharacterParameter parameter = new RalralorCharacterParameter();
		parameter.setCharacterId(characterId);
		parameter.setCharacterName(characterName);
		parameter.setCharacterImgUrl(characterImgUrl);
		parameter.setStatusCd(statusCd);
		parameter.setServerId(serverId);
		parameter.setServerName(serverName);
		parameter.setCharacterInfo(characterInfo);
		parameter.setGuildId(guildId);
		RalralorGuild.updateGameCharacter(parameter, new RalralorGuild.UpdateGameCharacterListener() {
			@Override
			public void onReceived(Result result) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				com.ralralor.util.Log.i(TAG, "ralralor_guild_updateGameCharacter_callback" + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "ralralor_guild_updateGameCharacter_callback", res.toString());
			}
		});
	}
	
	public static void ralralor_guild_deleteGameCharacter(String characterId, final int handlerNum) {
		com.ralralor.util.Log.i(TAG, "ralralor_guild_deleteGameCharacter = characterId : " + characterId);
		
		// Only the character id is sent, and the reply holds just the Result.
		RalralorGuild.deleteGameCharacter(characterId, new RalralorGuild.DeleteGameCharacterListener() {
			@Override
			public void onReceived(Result result) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addResultValue(res, result);
				com.ralralor.util.Log.i(TAG, "ralralor_guild_deleteGameCharacter_callback" + res.toString());
				UnityPlayer.UnitySendMessage(_cbGameObject, "ralralor_guild_deleteGameCharacter_callback", res.toString());
			}
		});
	}
	
	public static void ralralor_showWebView(String guildId, final int handlerNum) {
		com.ralralor.util.Log.i(TAG, "ralralor_showWebView");
		// This overload opens the view for one guild. Its replies carry a status code instead of a
		// Result.
		RalralorUIView.showRalralorWebView(guildId, new RalralorUIView.ShowViewListener() {

			@Override
			public void onOpened() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				// Status 0 means opened, so for handlerNum 7 the payload is "7$0$".
				addIntValue(res, 0);
				com.ralralor.util.Log.i(TAG, "WebView onOpened");
				UnityPlayer.UnitySendMessage(_cbGameObject, "ralralor_webView_callback", res.toString());
			}

			@Override
			public void onClosed() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				// Status 1 means closed, giving "7$1$" for handlerNum 7.
				addIntValue(res, 1);
				com.ralralor.util.Log.i(TAG, "WebView onClosed");
				UnityPlayer.UnitySendMessage(_cbGameObject, "ralralor_webView_callback", res.toString());
			}

			@Override
			public void onFailed(boolean isWebFailed) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				// Status 2 is sent when isWebFailed is true and 3 otherwise. All four states share
				// one callback name, so the second token is what tells them apart.
				if(isWebFailed) {
					addIntValue(res, 2);
				}else {
					addIntValue(res, 3);
				}
				com.ralralor.util.Log.i(TAG, "WebView onFailed");
				UnityPlayer.UnitySendMessage(_cbGameObject, "ralralor_webView_callback", res.toString());
			}

        });
	}
	
	public static void ralralor_showWebView(final int handlerNum) {
		com.ralralor.util.Log.i(TAG, "ralralor_showWebView");
		// This overload takes no guild id but sends the same status codes to the same callback
		// name, so only handlerNum tells the two overloads' replies apart.
		RalralorUIView.showRalralorWebView(new RalralorUIView.ShowViewListener() {

			@Override
			public void onOpened() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 0);
				com.ralralor.util.Log.i(TAG, "WebView onOpened");
				UnityPlayer.UnitySendMessage(_cbGameObject, "ralralor_webView_callback", res.toString());
			}

			@Override
			public void onClosed() {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				addIntValue(res, 1);
				com.ralralor.util.Log.i(TAG, "WebView onClosed");
				UnityPlayer.UnitySendMessage(_cbGameObject, "ralralor_webView_callback", res.toString());
			}

			@Override
			public void onFailed(boolean isWebFailed) {
				StringBuilder res = new StringBuilder();
				addIntValue(res, handlerNum);
				// Same rule as in the guild overload: 2 when isWebFailed is true, otherwise 3.
				if(isWebFailed) {
					addIntValue(res, 2);
				}else {
					addIntValue(res, 3);
				}
				com.ralralor.util.Log.i(TAG, "WebView onFailed");
				UnityPlayer.UnitySendMessage(_cbGameObject, "ralralor_webView_callback", res.toString());
			}
        });
	}
}
