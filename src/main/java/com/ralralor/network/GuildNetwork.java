/*
 * Builds REST paths for player, character, guild, article, news and cafe requests under a
 * caller-supplied base URL, and sends each one through sendPacket. Every public method appends its
 * path (and for some a query string) to url, then hands url, an HTTP verb and an optional
 * parameter map to sendPacket. sendPacket first asks TokenNetwork for a token and stores it in
 * SessionImpl. Only then does it start the real request with the session cookie. All methods
 * return at once, and results reach the caller only through the listener.
 */
package com.ralralor.network;

import android.util.Log;

import com.ralralor.Impl.SessionImpl;
import com.ralralor.RalralorArticleType;
import com.ralralor.Result;
import com.ralralor.core.HttpAsyncTask;
import com.ralralor.core.HttpAsyncTask.HttpAsyncTaskListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields besides the tag; the shared state is the token and
 * cookie in SessionImpl, which sendPacket writes and reads.
 */
public class GuildNetwork {
    /** debug tag */
    private static final String TAG = GuildNetwork.class.getName();

    /**
     * Appends /character/{characterId}/news, so base "srv" and id "7" give "srv/character/7/news";
     * a null or empty params map sends the GET without parameters.
     */
    public static void isNews(String url, Map<String, String> params, String characterId, HttpAsyncTaskListener httpAsyncTaskListener) {
        url += "/character/" + characterId + "/news";
        sendPacket(url, "GET", params, httpAsyncTaskListener);
    }

    public static void createArticle(String url, String guildId, RalralorArticleType type, Map<String, String> params, HttpAsyncTaskListener httpAsyncTaskListener){
        // The article type goes into a type query parameter; type must be non-null, since
        // getArticleTypeToString is called on it before any request starts.
        url += "/guild/" + guildId + "/article?type=" + type.getArticleTypeToString();
        sendPacket(url, "POST", params, httpAsyncTaskListener);
    }



    public static void isLink(String url, String playerId, HttpAsyncTaskListener httpAsyncTaskListener) {
        url += "/player/link/" + playerId;
        sendPacket(url, "GET", null, httpAsyncTaskListener);
    }

    public static void createGamePlayer(String url, String playerId, Map<String, String> params, HttpAsyncTaskListener httpAsyncTaskListener) {
        url += "/player/info/" + playerId;
        sendPacket(url, "POST", params, httpAsyncTaskListener);
    }

    public static void updateGamePlayer(String url, String playerId, Map<String, String> params, HttpAsyncTaskListener httpAsyncTaskListener){
        // Creation and update share the path /player/info/{playerId} and differ only in verb, POST
        // versus PUT.
        url += "/player/info/" + playerId;
        sendPacket(url, "PUT", params, httpAsyncTaskListener);
    }

    public static void createGuildMember(String url, String guildId, Map<String, String> params, HttpAsyncTaskListener httpAsyncTaskListener){
        url += "/guild/" + guildId + "/member";
        sendPacket(url, "POST", params, httpAsyncTaskListener);
    }

    public static void updateGuildMember(String url, String guildId, String characterId, Map<String, String> params, HttpAsyncTaskListener httpAsyncTaskListener){
        url += "/guild/" + guildId + "/member/" + characterId ;
        sendPacket(url, "PUT", params, httpAsyncTaskListener);
    }

    public static void withdrawGuildMember(String url, String guildId,String characterId, HttpAsyncTaskListener httpAsyncTaskListener){
        url += "/guild/" + guildId + "/member/" + characterId;
        Map<String, String> params = new HashMap<String, String>();
        // The character id is also put into the parameter map, so the map is never empty and
        // sendPacket takes the branch that sends params with the DELETE.
        params.put("charId", characterId);
        sendPacket(url, "DELETE", params , httpAsyncTaskListener);
    }

    public static void isGuild(String url,String type, String guildId, HttpAsyncTaskListener httpAsyncTaskListener) {
        url += "/guild/" + guildId + "?type=" + "check";
        sendPacket(url, "GET", null, httpAsyncTaskListener);
    }

    public static void createGuild(String url, Map<String, String> params, HttpAsyncTaskListener httpAsyncTaskListener) {
        url += "/guild";
        sendPacket(url, "POST", params, httpAsyncTaskListener);
    }

    public static void updateGuild(String url, String guildId, Map<String, String> params, HttpAsyncTaskListener httpAsyncTaskListener) {
        url += "/guild/" + guildId ;
        sendPacket(url, "PUT", params, httpAsyncTaskListener);
    }

    public static void closeGuild(String url, String guildId, Map<String, String> params, HttpAsyncTaskListener httpAsyncTaskListener) {
        url += "/guild/" + guildId;
        sendPacket(url, "DELETE", params, httpAsyncTaskListener);

    }

    public static void createGameCharacter(String url, Map<String, String> params, HttpAsyncTaskListener httpAsyncTaskListener) {
        url += "/character";
        sendPacket(url, "POST", params, httpAsyncTaskListener);
    }

    public static void updateGameCharacter(String url, String characterId, Map<String, String> params, HttpAsyncTaskListener httpAsyncTaskListener) {
        url += "/character/" + characterId;
        sendPacket(url, "PUT", params, httpAsyncTaskListener);
    }

    public static void deleteGameCharacter(String url, String characterId, HttpAsyncTaskListener httpAsyncTaskListener) {
        url += "/character/" + characterId;
        Map<String, String> params = new HashMap<String, String>();
        // As in withdrawGuildMember, the one-entry map makes sendPacket send charId with the
        // DELETE.
        params.put("charId", characterId);
        sendPacket(url, "DELETE", params, httpAsyncTaskListener);
    }

    public static void officialCafeId(String url, HttpAsyncTaskListener httpAsyncTaskListener){
        url += "/cafe/officialCafeId";
        sendPacket(url, "GET", null, httpAsyncTaskListener);
    }
    /**
     * 데이터 작업 패킷을 송신한다.
     * @param url 요청 url
     * @param httpMethod 요청 Http Method
     * @param params 요청 파라미터
     * @param httpAsyncTaskListener 네트워크 리스너
     */
    private static void sendPacket(final String url, final String httpMethod, final Map<String, String> params, final HttpAsyncTaskListener httpAsyncTaskListener){

        // The real request starts only inside this callback, after the token call returns; each
        // failure path calls httpAsyncTaskListener directly with a null response, while the
        // success path passes it on to HttpAsyncTask.
        TokenNetwork.getInstance().getToken(new HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                // A failed token call is reported as Result(65539, "network unavaliable") without
                // parsing the response.
                if(result.isSuccess())
                {
                    try {
                        // JSON 포맷으로 된 메시지를 가져옵니다.
                        JSONObject responseJsonObject = new JSONObject(response);
                        // getString throws JSONException when resultCode, resultMessage or token
                        // is absent, which sends control to the catch below: the caller then
                        // hears "invalid token", as for a token the server refused.
                        String resultCode = responseJsonObject.getString("resultCode");
                        String resultMessage = responseJsonObject.getString("resultMessage");

                        // This is android.util.Log, not com.ralralor.util.Log, so the line is not
                        // gated by getUseLog.
                        Log.d(TAG, "token received. resultMessage : " + resultMessage);

                        // The match ignores case, so "success" or "Success" also passes; any other
                        // code, such as "FAIL", goes to the invalid-token branch.
                        if(resultCode.equalsIgnoreCase("SUCCESS"))
                        {
                            String token = responseJsonObject.getString("token");
                            // The new token replaces any earlier one in SessionImpl before the
                            // request is built, so it stays stored even if the later request
                            // fails.
                            SessionImpl.getInstance().setApiToken(token);

                            // 네트워크 송수신
                            HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, httpMethod);
                            httpAsyncTask.addHeader("Accept", "*/*");
                            // The cookie string is read from SessionImpl at send time, after the
                            // token round trip, not when sendPacket was called.
                            httpAsyncTask.addHeader("Cookie", SessionImpl.getInstance().getCookieString());
                            // A null map and an empty map behave the same: both select the execute
                            // overload without params.
                            if(params != null && !params.isEmpty()) {
                                httpAsyncTask.execute(params, httpAsyncTaskListener);
                            }
                            else {
                                httpAsyncTask.execute(httpAsyncTaskListener);
                            }
                        }
                        else
                        {
                            // A refused token and an unparsable token response both produce
                            // Result(131074, "invalid token") with a null response, so the caller
                            // cannot tell them apart.
                            httpAsyncTaskListener.onReceive(new Result(131074, "invalid token"), null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "'sendPacket' function's response Parsing failed for token");
                        httpAsyncTaskListener.onReceive(new Result(131074, "invalid token"), null);
                    }
                }
                else
                {
                    httpAsyncTaskListener.onReceive(new Result(65539, "network unavaliable"), null);
                }
            }
        });
    }

}
