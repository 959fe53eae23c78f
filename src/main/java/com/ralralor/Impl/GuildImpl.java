/*
 * Sends guild, board, player and character requests to the guild server and turns each
 * asynchronous reply into a Result for the caller's listener, along with any values parsed from
 * it. Each method puts its fields into a string map and hands the map, the shared server URL and
 * an HttpAsyncTask listener to the matching GuildNetwork call. A failed transport Result is passed
 * on unchanged. A parsed reply whose resultCode equals SUCCESS in any letter case becomes code 0
 * with the server message, any other resultCode becomes 196615, and a JSONException while reading
 * becomes 196613 with the exception text. Because getInstance fills the URL, callers go through
 * getInstance before issuing requests.
 */
package com.ralralor.Impl;

import android.util.Log;

import com.ralralor.RalralorArticleParameter;
import com.ralralor.RalralorCharacterParameter;
import com.ralralor.RalralorComunityType;
import com.ralralor.RalralorGuild;
import com.ralralor.RalralorGuildParameter;
import com.ralralor.RalralorMemberLevel;
import com.ralralor.RalralorPlayerParameter;
import com.ralralor.Result;
import com.ralralor.core.HttpAsyncTask;
import com.ralralor.network.GuildNetwork;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance fields. Every request method reads the static url, so all callers share the
 * server URL fetched by the latest getInstance call.
 */
public class GuildImpl {
    private static final String TAG = GuildImpl.class.getName();

    /**
     * Holds null until getInstance first runs. It is rewritten on each getInstance call, so a
     * changed server URL in ConfigurationImpl reaches requests only after the next getInstance.
     */
    private static String url;

    /**
     * Each call re-reads the server URL before returning the one shared instance. The instance is
     * built only once.
     */
    public static GuildImpl getInstance() {
        // Stored before returning, so any request started after this call uses the URL read here.
        url = ConfigurationImpl.getInstance().getRalralorServerURL();

        // The holder class is initialised, and the instance created, on the first access here. JVM
        // class initialisation makes that creation happen once, even when several threads call
        // this at the same time.
        return GuildImpl.GuildImplHolder.instance;
    }

    /**
     * Lazy-holder idiom: the nested class keeps instance creation out of GuildImpl's own static
     * initialisation until getInstance needs it.
     */
    private static class GuildImplHolder {
        final static GuildImpl instance = new GuildImpl();
    }

    /**
     * Asks whether a board has new articles. type picks the board and characterId is handed to
     * GuildNetwork as given. The listener gets the article count and the isNews flag.
     */
    public void isNews(RalralorComunityType type, String characterId, final RalralorGuild.IsNewsListener isNewsListener) {
        // Request body. type always goes in, and region is added only for the official board.
        Map<String, String> params = new HashMap<>();
        String boardType   = type.getTypeToString();
        params.put("type", boardType);

        // 공식 카페인 경우, 지역정보를 받음
        if(boardType.equalsIgnoreCase(RalralorComunityType.OFFICIAL.getTypeToString()))
        {
            // Country part of the default locale. For example, a device set to ko_KR sends region
            // KR, and a locale without a country sends an empty string.
            params.put("region", Locale.getDefault().getCountry());
        }

        // characterId goes to GuildNetwork separately from the params map. How it is sent is
        // decided there.
        GuildNetwork.isNews(url, params, characterId, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result rs, String response) {
                // rs is the transport-level outcome. The response body is parsed only when rs
                // succeeded; otherwise the else branch below forwards rs.
                if (rs.isSuccess()) {
                    try {

                        JSONObject responseJsonObject = new JSONObject(response);

                        // getString throws JSONException when resultCode or resultMessage is
                        // missing or the body is not a JSON object, so such a reply ends in the
                        // 196613 branch and not in the normal listener call.
                        String resultCode = responseJsonObject.getString("resultCode");
                        String resultMessage = responseJsonObject.getString("resultMessage");

                        // Values reported when resultCode is not SUCCESS. They equal those sent by
                        // the parse-failure and transport-failure branches, so a caller tells
                        // those cases apart only through the Result.
                        int artiCnt = 0;
                        boolean isNews = false;

                        Result result = null;
                        // The comparison ignores case, so success or Success also count as
                        // SUCCESS. Any other text, including an empty string, takes the 196615
                        // branch.
                        if(resultCode.equalsIgnoreCase("SUCCESS"))
                        {
                            result = new Result(0, resultMessage);
                            // Both fields are read only on SUCCESS. If either is absent or of the
                            // wrong type, the JSONException discards the SUCCESS Result and the
                            // listener gets 196613 with count 0 and isNews false.
                            isNews = responseJsonObject.getBoolean("isNews");
                            artiCnt = responseJsonObject.getInt("count");
                        }else{
                            // The server's own message is kept, so the listener can show why the
                            // request was refused.
                            result = new Result(196615, resultMessage);
                        }

                        // Reached only after every read above succeeded, so the listener never
                        // gets a half-filled SUCCESS reply.
                        isNewsListener.onReceived(result, artiCnt, isNews);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (isNewsListener != null) {
                            // The parser message becomes the Result text, and the defaults 0 and
                            // false go with it.
                            Result result = new Result(196613, e.getMessage());
                            Log.e(TAG, "'isNews' function's response Parsing failed");
                            isNewsListener.onReceived(result, 0, false);
                        }
                    }
                }
                else
                {
                    // Transport failure: the network layer's Result is forwarded unchanged with
                    // the default values.
                    isNewsListener.onReceived(rs, 0, false);
                }
            }
        });
    }

    /**
     * Posts an article to guildId with the article type from param. Nickname, both level names,
     * title and content go in the request body.
     */
    public void createArticle (String guildId, RalralorArticleParameter param, final RalralorGuild.CreateArticleListener createArticleListener) {

        // The article type travels as a separate GuildNetwork argument and not in this map. The
        // nickname and the previous and following level names sit beside the title and content.
        final Map<String, String> params = new HashMap<>();

        params.put("nickname", param.getNickName());
        params.put("prevLevelName", param.getPrevLevelName());
        params.put("afterLevelName", param.getAfterLevelName());
        params.put("title", param.getTitle());
        params.put("content", param.getContent());

        // guildId and the article type are passed to GuildNetwork apart from the body map.
        GuildNetwork.createArticle(url, guildId, param.getArticleType(), params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result rs, String response) {
                if (rs.isSuccess()) {
                    try {

                        JSONObject responseJsonObject = new JSONObject(response);

                        String resultCode = responseJsonObject.getString("resultCode");
                        String resultMessage = responseJsonObject.getString("resultMessage");


                        // Non-SUCCESS replies report ids 0, while the parse-failure and
                        // transport-failure branches below report -1. The id values therefore
                        // separate a server refusal from a reply that never arrived or never
                        // parsed.
                        long articleId = 0;
                        long bbsId = 0;

                        Result result = null;
                        if(resultCode.equalsIgnoreCase("SUCCESS"))
                        {
                            result = new Result(0, resultMessage);

                            // Both ids are read as longs only on SUCCESS. If either is missing,
                            // the catch reports -1 for both, even if articleId had already been
                            // read.
                            articleId = responseJsonObject.getLong("articleId");
                            bbsId = responseJsonObject.getLong("bbsId");

                        }else{
                            result = new Result(196615, resultMessage);
                        }

                        // On SUCCESS both ids come from the reply. Otherwise both stay 0, and the
                        // Result carries the server message.
                        createArticleListener.onReceived(result, articleId, bbsId);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (createArticleListener != null) {
                            Result result = new Result(196613, e.getMessage());
                            Log.e(TAG, "'createArticle' function's response Parsing failed");
                            // -1 here, unlike the 0 of a non-SUCCESS reply, marks that the body
                            // could not be read.
                            createArticleListener.onReceived(result, -1, -1);
                        }
                    }

                }
                else
                {
                    // Transport failure forwards the network Result with -1 ids, the same as a
                    // parse failure.
                    createArticleListener.onReceived(rs, -1, -1);
                }
            }
        });

    }

    /**
     * Asks whether the session player is linked and, on SUCCESS, returns the player record the
     * server sends. The listener gets a Result, a RalralorPlayerParameter and the isLinked flag.
     */
    public void isLink (final RalralorGuild.CheckConnectionAccountListener isLinkListener) {
        // The player ID comes from SessionImpl at call time, so the caller passes no id. The
        // session must already hold the player before this runs.
        GuildNetwork.isLink(url, SessionImpl.getInstance().getPlayerID(), new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result rs, String response) {
                if (rs.isSuccess()) {
                    try {

                        JSONObject responseJsonObject = new JSONObject(response);

                        String resultCode = responseJsonObject.getString("resultCode");
                        String resultMessage = responseJsonObject.getString("resultMessage");

                        // Logs the whole parsed reply at error level before any field is checked.
                        Log.e(TAG, "response json : " + responseJsonObject);

                        RalralorPlayerParameter param = new RalralorPlayerParameter();


                        // Stays false unless resultCode is SUCCESS and isLinked is present as a
                        // boolean.
                        boolean isLinked = false;

                        Result result = null;
                        if(resultCode.equalsIgnoreCase("SUCCESS"))
                        {
                            result = new Result(0, resultMessage);
                            // Read before the player block, so a missing or non-boolean isLinked
                            // sends the whole reply to the 196613 branch before any player field
                            // is filled.
                            isLinked = responseJsonObject.getBoolean("isLinked");

                            // param reaches the listener non-null even when resultCode is not
                            // SUCCESS or player is absent or null; its fields then keep the values
                            // RalralorPlayerParameter starts with. Only a parse or transport
                            // failure passes null instead.
                            if (!responseJsonObject.isNull("player")) {

                                // getJSONObject throws when player holds something other than an
                                // object. That also ends in the 196613 branch with a null player.
                                JSONObject playerDataJSON	=	responseJsonObject.getJSONObject("player");

                                // Every field below follows one rule. org.json's isNull is true
                                // for an absent key and for an explicit JSON null, and either case
                                // stores 0 in numeric fields and an empty string in text fields.
                                // Any other value goes through the typed getter, and a failure
                                // there reaches the catch.
                                if (playerDataJSON.isNull("userSeq")) {
                                    param.setUserSeq(0);
                                }
                                else {
                                    param.setUserSeq(playerDataJSON.getLong("userSeq"));
                                }
                                if (playerDataJSON.isNull("playerSeq")) {
                                    param.setPlayerSeq(0);
                                } else {
                                    param.setPlayerSeq(playerDataJSON.getLong("playerSeq"));
                                }
                                // From here on the text fields get "" when absent. Only userSeq,
                                // playerSeq and memberSeq are numbers.
                                if (playerDataJSON.isNull("gameCode")) {
                                    param.setGameCode("");
                                } else {
                                    param.setGameCode(playerDataJSON.getString("gameCode"));
                                }

                                if (playerDataJSON.isNull("playerId")) {
                                    param.setPlayerId("");
                                } else {
                                    param.setPlayerId(playerDataJSON.getString("playerId"));
                                }

                                if (playerDataJSON.isNull("playerName")) {
                                    param.setPlayerName("");
                                } else {
                                    param.setPlayerName(playerDataJSON.getString("playerName"));
                                }

                                if (playerDataJSON.isNull("guildId")) {
                                    param.setGuildId("");
                                } else {
                                    param.setGuildId(playerDataJSON.getString("guildId"));
                                }

                                if (playerDataJSON.isNull("languageCd")) {
                                    param.setLanguageCd("");
                                } else {
                                    param.setLanguageCd(playerDataJSON.getString("languageCd"));
                                }

                                if (playerDataJSON.isNull("statusCd")) {
                                    param.setStatusCd("");
                                } else {
                                    param.setStatusCd(playerDataJSON.getString("statusCd"));
                                }

                                if (playerDataJSON.isNull("playerInfo")) {
                                    param.setPlayerInfo("");
                                } else {
                                    param.setPlayerInfo(playerDataJSON.getString("playerInfo"));
                                }

                                if (playerDataJSON.isNull("memberSeq")) {
                                    param.setMemberSeq(0);
                                } else {
                                    param.setMemberSeq(playerDataJSON.getLong("memberSeq"));
                                }

                                if (playerDataJSON.isNull("playerImgUrl")) {
                                    param.setPlayerImgUrl("");
                                } else {
                                    param.setPlayerImgUrl(playerDataJSON.getString("playerImgUrl"));
                                }

                                if (playerDataJSON.isNull("serverId")) {
                                    param.setServerId("");
                                }else{
                                    param.setServerId(playerDataJSON.getString("serverId"));
                                }

                                if (playerDataJSON.isNull("serverName")) {
                                    param.setServerName("");
                                }else{
                                    param.setServerName(playerDataJSON.getString("serverName"));
                                }

                                if (playerDataJSON.isNull("memberLevelCd")) {
                                    param.setMemberLevelCd("");
                                }else{
                                    param.setMemberLevelCd(playerDataJSON.getString("memberLevelCd"));
                                }
                            }


                        }else{
                            result = new Result(196615, resultMessage);
                        }

                        // param is always non-null on this path and is filled only as far as the
                        // SUCCESS block above got.
                        isLinkListener.onReceived(result, param, isLinked);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (isLinkListener != null) {
                            Result result = new Result(196613, e.getMessage());
                            Log.e(TAG, "'isLink' function's response Parsing failed");
                            isLinkListener.onReceived(result, null, false);
                        }
                    }
                }
                else
                {
                    isLinkListener.onReceived(rs, null , false);
                }
            }
        });
    }

    /**
     * Registers a game player for the session player ID and reports only a Result. The ID is sent
     * both as a body field and as the separate GuildNetwork argument.
     */
    public void createGamePlayer(RalralorPlayerParameter param, final RalralorGuild.CreateGamePlayerListener createGamePlayerListener) {

        Map<String, String> params = new HashMap<>();

        // playerId and gameCode come from the session and the configuration, not from param, so
        // setting them on param has no effect here.
        params.put("playerId", SessionImpl.getInstance().getPlayerID());
        params.put("playerName", param.getPlayerName());
        params.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        params.put("playerImgUrl", param.getPlayerImgUrl());
        // Locale.toString joins language and country with an underscore, e.g. ko_KR, or gives just
        // ko when no country is set. isNews and createGuild send the country alone as region.
        params.put("languageCd", Locale.getDefault().toString());
        params.put("statusCd", param.getStatusCd());
        // characterList is copied from param as one string. This method does not build or inspect
        // its content.
        params.put("characterList", param.getCharacterList());
        params.put("playerInfo", param.getPlayerInfo());

        // The same session ID read again, so a session change between the two reads would send two
        // different ids.
        GuildNetwork.createGamePlayer(url, SessionImpl.getInstance().getPlayerID(), params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result rs, String response) {
                if (rs.isSuccess()) {
                    try {

                        JSONObject responseJsonObject = new JSONObject(response);

                        String resultCode = responseJsonObject.getString("resultCode");
                        String resultMessage = responseJsonObject.getString("resultMessage");

                        // Register requests read no payload from a SUCCESS reply. Only resultCode
                        // and resultMessage decide the Result.
                        Result result = null;
                        if(resultCode.equalsIgnoreCase("SUCCESS"))
                        {
                            result = new Result(0, resultMessage);
                        }else{
                            result = new Result(196615, resultMessage);
                        }

                        createGamePlayerListener.onReceived(result);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (createGamePlayerListener != null) {
                            Result result = new Result(196613, e.getMessage());
                            Log.e(TAG, "'createGamePlayer' function's response Parsing failed");
                            createGamePlayerListener.onReceived(result);
                        }
                    }
                }
                else
                {
                    createGamePlayerListener.onReceived(rs);
                }
            }
        });
    }

    /**
     * Same request shape as createGamePlayer, minus gameCode and characterList, sent through
     * updateGamePlayer. Fields not put in this map are not part of the update request.
     */
    public void updateGamePlayer(RalralorPlayerParameter param, final RalralorGuild.UpdateGamePlayerListener updateGamePlayerListener) {

        Map<String, String> params = new HashMap<>();

        params.put("playerId", SessionImpl.getInstance().getPlayerID());
        params.put("playerName", param.getPlayerName());
        params.put("playerImgUrl", param.getPlayerImgUrl());
        // languageCd is taken from the current device locale on each update, so a locale change on
        // the device reaches the server with the next update.
        params.put("languageCd", Locale.getDefault().toString());
        params.put("statusCd", param.getStatusCd());
        params.put("playerInfo", param.getPlayerInfo());

        GuildNetwork.updateGamePlayer(url, SessionImpl.getInstance().getPlayerID(), params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result rs, String response) {
                if (rs.isSuccess()) {
                    try {

                        JSONObject responseJsonObject = new JSONObject(response);

                        String resultCode = responseJsonObject.getString("resultCode");
                        String resultMessage = responseJsonObject.getString("resultMessage");

                        Result result = null;
                        if(resultCode.equalsIgnoreCase("SUCCESS"))
                        {
                            result = new Result(0, resultMessage);
                        }else{
                            result = new Result(196615, resultMessage);
                        }

                        updateGamePlayerListener.onReceived(result);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (updateGamePlayerListener != null) {
                            Result result = new Result(196613, e.getMessage());
                            Log.e(TAG, "'createGamePlayer' function's response Parsing failed");
                            updateGamePlayerListener.onReceived(result);
                        }
                    }
                }
                else
                {
                    updateGamePlayerListener.onReceived(rs);
                }
            }
        });
    }

    /**
     * Adds the character charId to the guild guildId and reports only a Result.
     */
    public void createGuildMember(String charId, String guildId, final RalralorGuild.CreateGuildMemberListener createGuildMemberListener) {

        Map<String, String> params = new HashMap<>();

        // charId is the only body field. guildId goes to GuildNetwork as its own argument.
        params.put("charId", charId);

        GuildNetwork.createGuildMember(url, guildId, params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result rs, String response) {
                if (rs.isSuccess()) {
                    try {

                        JSONObject responseJsonObject = new JSONObject(response);

                        String resultCode = responseJsonObject.getString("resultCode");
                        String resultMessage = responseJsonObject.getString("resultMessage");

                        Result result = null;
                        if(resultCode.equalsIgnoreCase("SUCCESS"))
                        {
                            result = new Result(0, resultMessage);
                        }else{
                            result = new Result(196615, resultMessage);
                        }

                        createGuildMemberListener.onReceived(result);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (createGuildMemberListener != null) {
                            Result result = new Result(196613, e.getMessage());
                            Log.e(TAG, "'createGamePlayer' function's response Parsing failed");
                            createGuildMemberListener.onReceived(result);
                        }
                    }
                }
                else
                {
                    createGuildMemberListener.onReceived(rs);
                }
            }
        });
    }

    /**
     * Sets the member level of charId in guildId. Both ids go to GuildNetwork as arguments, and
     * only the level code goes in the body.
     */
    public void updateGuildMember(RalralorMemberLevel level, String guildId ,String charId, final RalralorGuild.UpdateGuildMemberListener updateGuildMemberListener) {

        Map<String, String> params = new HashMap<>();


        // The level travels as RalralorMemberLevel's string value under the key cafeMemberLevelCd.
        params.put("cafeMemberLevelCd", level.getLevelStringValue());

        GuildNetwork.updateGuildMember(url, guildId, charId, params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result rs, String response) {
                if (rs.isSuccess()) {
                    try {

                        JSONObject responseJsonObject = new JSONObject(response);

                        String resultCode = responseJsonObject.getString("resultCode");
                        String resultMessage = responseJsonObject.getString("resultMessage");

                        Result result = null;
                        if(resultCode.equalsIgnoreCase("SUCCESS"))
                        {
                            result = new Result(0, resultMessage);
                        }else{
                            result = new Result(196615, resultMessage);
                        }

                        updateGuildMemberListener.onReceived(result);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (updateGuildMemberListener != null) {
                            Result result = new Result(196613, e.getMessage());
                            Log.e(TAG, "'createGamePlayer' function's response Parsing failed");
                            updateGuildMemberListener.onReceived(result);
                        }
                    }
                }
                else
                {
                    updateGuildMemberListener.onReceived(rs);
                }
            }
        });
    }

    /**
     * Removes charId from guildId. No body map is built, and both ids go to GuildNetwork as
     * arguments.
     */
    public void withdrawGuildMember(String guildId ,String charId, final RalralorGuild.WithdrawUserListener withdrawUserListener) {

        // The reply is handled like the other Result-only requests: SUCCESS gives 0, any other
        // code 196615, and an unreadable body 196613.
        GuildNetwork.withdrawGuildMember(url, guildId, charId, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result rs, String response) {
                if (rs.isSuccess()) {
                    try {

                        JSONObject responseJsonObject = new JSONObject(response);

                        String resultCode = responseJsonObject.getString("resultCode");
                        String resultMessage = responseJsonObject.getString("resultMessage");

                        Result result = null;
                        if(resultCode.equalsIgnoreCase("SUCCESS"))
                        {
                            result = new Result(0, resultMessage);
                        }else{
                            result = new Result(196615, resultMessage);
                        }

                        withdrawUserListener.onReceived(result);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (withdrawUserListener != null) {
                            Result result = new Result(196613, e.getMessage());
                            Log.e(TAG, "'createGamePlayer' function's response Parsing failed");
                            withdrawUserListener.onReceived(result);
                        }
                    }
                }
                else
                {
                    withdrawUserListener.onReceived(rs);
                }
            }
        });
    }


    /**
     * Asks whether the guild guildId exists; type is handed to GuildNetwork as given.
     */
    public void isGuild (String type, String guildId, final RalralorGuild.CheckGuildExistenceListener isGuildListener) {
        GuildNetwork.isGuild(url, type, guildId, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result rs, String response) {
                if (rs.isSuccess()) {
                    try {

                        JSONObject responseJsonObject = new JSONObject(response);

                        String resultCode = responseJsonObject.getString("resultCode");
                        String resultMessage = responseJsonObject.getString("resultMessage");

                        Result result = null;
                        // Stays false for non-SUCCESS, parse and transport failures alike. A false
                        // flag alone therefore does not mean the guild is absent, so read the
                        // Result code first.
                        boolean isGuild = false;
                        if(resultCode.equalsIgnoreCase("SUCCESS"))
                        {
                            result = new Result(0, resultMessage);
                            // Read only on SUCCESS. A missing isGuild turns the SUCCESS reply into
                            // 196613 with false.
                            isGuild = responseJsonObject.getBoolean("isGuild");
                        }else{
                            result = new Result(196615, resultMessage);
                        }

                        isGuildListener.onReceived(result, isGuild);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (isGuildListener != null) {
                            Result result = new Result(196613, e.getMessage());
                            Log.e(TAG, "'createGamePlayer' function's response Parsing failed");
                            isGuildListener.onReceived(result, false);
                        }
                    }
                }
                else
                {
                    isGuildListener.onReceived(rs, false);
                }
            }
        });
    }


    /**
     * Creates a guild from param plus the device region and language, and reports only a Result.
     * guildMembers is passed as the string param returns.
     */
    public void createGuild(RalralorGuildParameter param, final RalralorGuild.CreateGuildListener createGuildListener) {

        Map<String, String> params = new HashMap<>();

        params.put("charId", param.getCharacterId());
        params.put("guildId", param.getGuildId());
        params.put("guildName", param.getGuildName());
        params.put("guildMarkImgUrl", param.getGuildMarkImgUrl());
        params.put("guildDescription", param.getGuildDescription());
        params.put("guildInfo", param.getGuildInfo());
        // Both come from the same default locale. For example, en_US gives region US and
        // languageCd en_US.
        params.put("region", Locale.getDefault().getCountry());
        params.put("languageCd", Locale.getDefault().toString());
        params.put("guildMembers", param.getGuildMembers());


        // Unlike updateGuild, the guild id goes inside the body here, and GuildNetwork gets no
        // separate id.
        GuildNetwork.createGuild(url, params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result rs, String response) {
                if (rs.isSuccess()) {
                    try {

                        JSONObject responseJsonObject = new JSONObject(response);

                        String resultCode = responseJsonObject.getString("resultCode");
                        String resultMessage = responseJsonObject.getString("resultMessage");

                        Result result = null;
                        if(resultCode.equalsIgnoreCase("SUCCESS"))
                        {
                            result = new Result(0, resultMessage);
                        }else{
                            result = new Result(196615, resultMessage);
                        }

                        createGuildListener.onReceived(result);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (createGuildListener != null) {
                            Result result = new Result(196613, e.getMessage());
                            Log.e(TAG, "'createGamePlayer' function's response Parsing failed");
                            createGuildListener.onReceived(result);
                        }
                    }
                }
                else
                {
                    createGuildListener.onReceived(rs);
                }
            }
        });
    }

    /**
     * Updates guild details. The guild id goes to GuildNetwork as an argument and not in the body.
     */
    public void updateGuild (RalralorGuildParameter param, final RalralorGuild.UpdateGuildInfoListener updateGuildInfoListener) {

        Map<String, String> params = new HashMap<>();


        params.put("guildName", param.getGuildName());
        params.put("guildMarkImgUrl", param.getGuildMarkImgUrl());
        params.put("guildDescription", param.getGuildDescription());
        params.put("guildInfo", param.getGuildInfo());
        // Both the acting character id and the manager character id go in the body, taken from the
        // same param.
        params.put("charId", param.getCharacterId());
        params.put("managerCharId", param.getManagerCharacterId());


        GuildNetwork.updateGuild(url, param.getGuildId(), params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result rs, String response) {
                if (rs.isSuccess()) {
                    try {

                        JSONObject responseJsonObject = new JSONObject(response);

                        String resultCode = responseJsonObject.getString("resultCode");
                        String resultMessage = responseJsonObject.getString("resultMessage");

                        Result result = null;
                        if(resultCode.equalsIgnoreCase("SUCCESS"))
                        {
                            result = new Result(0, resultMessage);
                        }else{
                            result = new Result(196615, resultMessage);
                        }

                        updateGuildInfoListener.onReceived(result);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (updateGuildInfoListener != null) {
                            Result result = new Result(196613, e.getMessage());
                            Log.e(TAG, "'createGamePlayer' function's response Parsing failed");
                            updateGuildInfoListener.onReceived(result);
                        }
                    }
                }
                else
                {
                    updateGuildInfoListener.onReceived(rs);
                }
            }
        });
    }

    /**
     * Closes guildId for charId, which is the only body field. The listener gets only a Result.
     */
    public void closeGuild (String guildId, String charId, final RalralorGuild.CloseGuildListener closeGuildListener) {

        Map<String, String> params = new HashMap<>();


        params.put("charId", charId);

        GuildNetwork.closeGuild(url, guildId, params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result rs, String response) {
                if (rs.isSuccess()) {
                    try {

                        JSONObject responseJsonObject = new JSONObject(response);

                        String resultCode = responseJsonObject.getString("resultCode");
                        String resultMessage = responseJsonObject.getString("resultMessage");

                        Result result = null;
                        if(resultCode.equalsIgnoreCase("SUCCESS"))
                        {
                            result = new Result(0, resultMessage);
                        }else{
                            result = new Result(196615, resultMessage);
                        }

                        closeGuildListener.onReceived(result);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (closeGuildListener != null) {
                            Result result = new Result(196613, e.getMessage());
                            Log.e(TAG, "'createGamePlayer' function's response Parsing failed");
                            closeGuildListener.onReceived(result);
                        }
                    }
                }
                else
                {
                    closeGuildListener.onReceived(rs);
                }
            }
        });
    }

    /**
     * Registers a game character with its id and guildId inside the body, and reports only a
     * Result.
     */
    public void createGameCharacter(RalralorCharacterParameter param, final RalralorGuild.CreateGameCharacterListener createGameCharacterListener) {

        Map<String, String> params = new HashMap<>();

        // createGameCharacter puts charId in the body. updateGameCharacter passes it as a separate
        // argument.
        params.put("charId", param.getCharacterId());
        params.put("charName", param.getCharacterName());
        params.put("charImgUrl", param.getCharacterImgUrl());
        params.put("statusCd", param.getStatusCd());
        params.put("serverId", param.getServerId());
        params.put("serverName", param.getServerName());
        params.put("charInfo", param.getCharacterInfo());
        params.put("guildId", param.getGuildId());

        GuildNetwork.createGameCharacter(url, params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result rs, String response) {
                if (rs.isSuccess()) {
                    try {

                        JSONObject responseJsonObject = new JSONObject(response);

                        String resultCode = responseJsonObject.getString("resultCode");
                        String resultMessage = responseJsonObject.getString("resultMessage");

                        Result result = null;
                        if(resultCode.equalsIgnoreCase("SUCCESS"))
                        {
                            result = new Result(0, resultMessage);
                        }else{
                            result = new Result(196615, resultMessage);
                        }

                        createGameCharacterListener.onReceived(result);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (createGameCharacterListener != null) {
                            Result result = new Result(196613, e.getMessage());
                            Log.e(TAG, "'createGamePlayer' function's response Parsing failed");
                            createGameCharacterListener.onReceived(result);
                        }
                    }
                }
                else
                {
                    createGameCharacterListener.onReceived(rs);
                }
            }
        });
    }

    /**
     * Updates the character named by param's character id. The id is used only as the GuildNetwork
     * argument, and the remaining fields form the body.
     */
    public void updateGameCharacter (RalralorCharacterParameter param, final RalralorGuild.UpdateGameCharacterListener updateGameCharacterListener) {

        Map<String, String> params = new HashMap<>();

        params.put("charName", param.getCharacterName());
        params.put("charImgUrl", param.getCharacterImgUrl());
        params.put("statusCd", param.getStatusCd());
        params.put("serverId", param.getServerId());
        params.put("serverName", param.getServerName());
        params.put("charInfo", param.getCharacterInfo());
        params.put("guildId", param.getGuildId());

        // The character id from param is used only here, not in the body map.
        GuildNetwork.updateGameCharacter(url, param.getCharacterId(), params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result rs, String response) {
                if (rs.isSuccess()) {
                    try {

                        JSONObject responseJsonObject = new JSONObject(response);

                        String resultCode = responseJsonObject.getString("resultCode");
                        String resultMessage = responseJsonObject.getString("resultMessage");

                        Result result = null;
                        if(resultCode.equalsIgnoreCase("SUCCESS"))
                        {
                            result = new Result(0, resultMessage);
                        }else{
                            result = new Result(196615, resultMessage);
                        }

                        updateGameCharacterListener.onReceived(result);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (updateGameCharacterListener != null) {
                            Result result = new Result(196613, e.getMessage());
                            Log.e(TAG, "'createGamePlayer' function's response Parsing failed");
                            updateGameCharacterListener.onReceived(result);
                        }
                    }
                }
                else
                {
                    updateGameCharacterListener.onReceived(rs);
                }
            }
        });
    }

    /**
     * Deletes charId. No body is built, and the listener gets only a Result.
     */
    public void deleteGameCharacter (String charId, final RalralorGuild.DeleteGameCharacterListener deleteGameCharacterListener) {

        GuildNetwork.deleteGameCharacter(url, charId, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result rs, String response) {
                if (rs.isSuccess()) {
                    try {

                        JSONObject responseJsonObject = new JSONObject(response);

                        String resultCode = responseJsonObject.getString("resultCode");
                        String resultMessage = responseJsonObject.getString("resultMessage");

                        Result result = null;
                        if(resultCode.equalsIgnoreCase("SUCCESS"))
                        {
                            result = new Result(0, resultMessage);
                        }else{
                            result = new Result(196615, resultMessage);
                        }

                        deleteGameCharacterListener.onReceived(result);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (deleteGameCharacterListener != null) {
                            Result result = new Result(196613, e.getMessage());
                            Log.e(TAG, "'createGamePlayer' function's response Parsing failed");
                            deleteGameCharacterListener.onReceived(result);
                        }
                    }
                }
                else
                {
                    deleteGameCharacterListener.onReceived(rs);
                }
            }
        });
    }

    /**
     * Fetches the official cafe id. The listener gets a Result and the id string, with "" standing
     * for no id.
     */
    public void officialCafeId(final RalralorGuild.OfficialCafeIdListener officialCafeIdListener) {
        GuildNetwork.officialCafeId(url, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result rs, String response) {
                if (rs.isSuccess()) {
                    try {

                        JSONObject responseJsonObject = new JSONObject(response);

                        String resultCode = responseJsonObject.getString("resultCode");
                        String resultMessage = responseJsonObject.getString("resultMessage");

                        // An empty string is what the listener gets on every failure and for a
                        // reply without cafeId.
                        String cafeId = "";

                        // cafeId is read before resultCode is checked, so a non-SUCCESS reply that
                        // still carries cafeId passes it to the listener. isNull covers both an
                        // absent key and JSON null.
                        if(!responseJsonObject.isNull("cafeId"))
                        {
                            cafeId = responseJsonObject.getString("cafeId");
                        }

                        Result result = null;
                        if(resultCode.equalsIgnoreCase("SUCCESS"))
                        {
                            result = new Result(0, resultMessage);
                        }else{
                            result = new Result(196615, resultMessage);
                        }

                        // The id may be non-empty while the Result is 196615, so callers check the
                        // Result before trusting cafeId.
                        officialCafeIdListener.onReceived(result, cafeId);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (officialCafeIdListener != null) {
                            Result result = new Result(196613, e.getMessage());
                            Log.e(TAG, "'createGamePlayer' function's response Parsing failed");
                            officialCafeIdListener.onReceived(result, "");
                        }
                    }
                }
                else
                {
                    officialCafeIdListener.onReceived(rs, "");
                }
            }
        });
    }
}
