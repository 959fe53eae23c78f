/*
 * Static facade that forwards guild, member, character, player and article requests to GuildImpl
 * and relays each answer to the caller's listener. Every public method first reads the Activity
 * held by SessionImpl. When none is set, it builds a Result with code 196610 and calls the
 * caller's listener at once on the calling thread, without contacting GuildImpl. Otherwise it
 * wraps the caller's listener in an anonymous one of the same type and hands that wrapper to the
 * matching GuildImpl method. Most wrappers re-deliver the answer through Activity.runOnUiThread,
 * so callers receive it on the UI thread. The wrappers in updateGamePlayer and createGuildMember
 * instead call straight through, on whatever thread GuildImpl uses.
 */
package com.ralralor;

import android.app.Activity;
import android.util.Log;

import com.ralralor.Impl.GuildImpl;
import com.ralralor.Impl.SessionImpl;

/**
 * Holds no instance state and has only static members; the one field is TAG, and shared state is
 * reached through SessionImpl.getInstance() and GuildImpl.getInstance() on each call.
 */
public class RalralorGuild {
    /**
     * One callback type per operation. Each receives a Result first, and any extra parameters
     * carry that operation's payload. On the early-failure paths those extras get fixed values
     * such as 0, false, -1, null or an empty string, so Result is what decides success.
     */
    public static abstract interface CreateGamePlayerListener { public abstract void onReceived(Result result); }
    public static abstract interface UpdateGamePlayerListener { public abstract void onReceived(Result result); }
    /**
     * When no Activity is set, isNews reports boardNewCount 0 and isReadComment false, values a
     * real answer could also carry, so callers must inspect the Result rather than these two
     * values.
     */
    public static abstract interface IsNewsListener { public abstract void onReceived(Result result, int boardNewCount, boolean isReadComment); }
    public static abstract interface CreateArticleListener { public abstract void onReceived(Result result, long articleId, long bbsId); }
    /**
     * On the early-failure path player is null and isConnection false, so callers must check the
     * Result before using player.
     */
    public static abstract interface CheckConnectionAccountListener { public abstract void onReceived(Result result, RalralorPlayerParameter player, boolean isConnection); }
    public static abstract interface CreateGuildMemberListener { public abstract void onReceived(Result result); }
    public static abstract interface CheckGuildExistenceListener { public abstract void onReceived(Result result, boolean isGuild); }
    public static abstract interface UpdateGuildMemberListener { public abstract void onReceived(Result result); }
    public static abstract interface WithdrawUserListener { public abstract void onReceived(Result result); }
    public static abstract interface CreateGuildListener { public abstract void onReceived(Result result); }
    public static abstract interface UpdateGuildInfoListener { public abstract void onReceived(Result result); }
    public static abstract interface CloseGuildListener { public abstract void onReceived(Result result); }
    public static abstract interface CreateGameCharacterListener { public abstract void onReceived(Result result); }
    public static abstract interface UpdateGameCharacterListener { public abstract void onReceived(Result result); }
    public static abstract interface DeleteGameCharacterListener { public abstract void onReceived(Result result); }
    /**
     * cafeId is delivered as an empty string, not null, when no Activity is set.
     */
    public static abstract interface OfficialCafeIdListener { public abstract void onReceived(Result result, String cafeId); }

    /**
     * The log tag is the fully qualified class name, so every line from this facade is logged
     * under "com.ralralor.RalralorGuild".
     */
    static final String TAG = RalralorGuild.class.getName();

    /**
     * Forwards ralralorComunityType and characterId unchanged to GuildImpl.isNews; neither
     * argument is checked in this class.
     */
    public static void isNews(final RalralorComunityType ralralorComunityType, final String characterId, final IsNewsListener isNewsListener){
        Log.d(TAG, "'isNews' function start");
        // The session object is fetched on every call rather than cached here, so the Activity
        // check reflects the session state at the moment of the call.
        SessionImpl sessionImpl = SessionImpl.getInstance();
        // Declared final so the anonymous listener and the Runnable inside it can capture it; the
        // answer is posted to this same Activity object, the one read at call time.
        final Activity activity = sessionImpl.getActivity();
        // A null Activity is the only precondition tested here; the log message names
        // RalralorSession.createSession as the call expected to have set it.
        if(activity == null) {
            Log.e(TAG,"RalralorSession.createSession not called");
            // Code 196610 is shared by every early-failure Result in this class; only the message
            // text tells the cases apart.
            Result result = new Result(196610, "Activity is null");
            // Runs synchronously on the caller's thread before isNews returns, unlike the
            // UI-thread delivery used on the GuildImpl path.
            isNewsListener.onReceived(result, 0, false);
        }else {
            // Wrapper whose parameters are final so the Runnable can carry the result, count and
            // flag over to the UI thread.
            IsNewsListener listener = new IsNewsListener() {
                @Override
                public void onReceived(final Result result, final int boardNewCount, final boolean isReadComment) {
                    // runOnUiThread runs the Runnable at once if GuildImpl answers on the UI
                    // thread, and otherwise queues it on the UI thread's message loop.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "'isNews' function end");
                            isNewsListener.onReceived(result, boardNewCount, isReadComment);
                        }
                    });
                }
            };
            // GuildImpl receives the wrapper, not the caller's listener; passing the caller's
            // listener directly would deliver results on whatever thread GuildImpl calls back on.
            GuildImpl.getInstance().isNews(ralralorComunityType, characterId, listener);
        }
    }

    /**
     * Whenever the call fails before reaching GuildImpl, articleId and bbsId are both -1.
     * Callers must read the Result to tell success from failure, not these numbers.
     */
    public static void createGuildArticle(final String guildId, final RalralorArticleParameter ralralorArticleParameter, final CreateArticleListener createArticleListener){
        Log.d(TAG, "'createGuildArticle' function start");
        SessionImpl sessionImpl = SessionImpl.getInstance();
        final Activity activity = sessionImpl.getActivity();

        if(activity == null) {
            Log.e(TAG,"RalralorSession.createSession not called");
            Result result = new Result(196610, "Activity is null");
            createArticleListener.onReceived(result, -1, -1);
        } else if(guildId == null || guildId.isEmpty()) {
            final Result result = new Result(196610, "guildId is null or empty");
            // Unlike the null-Activity branch, this failure is posted through runOnUiThread, so
            // the listener runs on the UI thread even though GuildImpl was never called.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG,"guildId is null or empty in createGuildArticle");
                    createArticleListener.onReceived(result, -1, -1);
                }
            });
        } else {
            CreateArticleListener listener = new CreateArticleListener() {
                @Override
                public void onReceived(final Result result, final long articleId, final long bbsId) {
                    // With a null caller listener the wrapper drops the answer instead of posting
                    // a Runnable.
                    if( createArticleListener != null ) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "'createGuildArticle' function end");
                                createArticleListener.onReceived(result, articleId, bbsId);
                            }
                        });
                    }
                }
            };
            // ralralorArticleParameter is forwarded as given; only guildId is checked in this
            // method.
            GuildImpl.getInstance().createArticle(guildId, ralralorArticleParameter, listener);
        }
    }

    /**
     * Takes nothing but the listener. The query goes through GuildImpl.isLink, and the player and
     * isConnection values it reports are passed through unchanged.
     */
    public static void checkConnectionAccount(final CheckConnectionAccountListener checkConnectionAccountLinkListener){
        Log.d(TAG, "'checkConnectionAccount' function start");
        SessionImpl sessionImpl = SessionImpl.getInstance();
        final Activity activity = sessionImpl.getActivity();
        if(activity == null) {
            Log.e(TAG,"RalralorSession.createSession not called");
            Result result = new Result(196610, "Activity is null");
            // player is null on this path, so a listener that dereferences it without checking the
            // Result would fail here.
            checkConnectionAccountLinkListener.onReceived(result, null, false);
        }else {
            CheckConnectionAccountListener listener = new CheckConnectionAccountListener() {
                @Override
                public void onReceived(final Result result, final RalralorPlayerParameter player, final boolean isConnection) {
                    // The inner null check means a missing caller listener simply discards the
                    // GuildImpl answer.
                    if(checkConnectionAccountLinkListener != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "'checkConnectionAccount' function end");
                                checkConnectionAccountLinkListener.onReceived(result, player, isConnection);
                            }
                        });
                    }
                }
            };
            // The method name here differs from the public one; GuildImpl exposes this query as
            // isLink.
            GuildImpl.getInstance().isLink(listener);
        }
    }

    /**
     * ralralorPlayerParameter need not be final because only the outer method reads it; the
     * anonymous class captures just the listener and activity.
     */
    public static void createGamePlayer(RalralorPlayerParameter ralralorPlayerParameter, final CreateGamePlayerListener createGamePlayerListener){
        Log.d(TAG, "'createGamePlayer' function start");
        SessionImpl sessionImpl = SessionImpl.getInstance();
        final Activity activity = sessionImpl.getActivity();
        if(activity == null) {
            Log.e(TAG,"RalralorSession.createSession not called");
            Result result = new Result(196610, "Activity is null");
            createGamePlayerListener.onReceived(result);
        } else {
            CreateGamePlayerListener listener = new CreateGamePlayerListener() {
                @Override
                public void onReceived(final Result result) {
                    if(createGamePlayerListener != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "'createGamePlayer' function end");
                                createGamePlayerListener.onReceived(result);
                            }
                        });
                    }
                }
            };
            // The player parameter object is handed on as given, with no checks in this class.
            GuildImpl.getInstance().createGamePlayer(ralralorPlayerParameter, listener);
        }
    }

    /**
     * Same early-failure path as createGamePlayer; the two differ in the GuildImpl method called
     * and in how the answer is delivered.
     */
    public static void updateGamePlayer(RalralorPlayerParameter ralralorPlayerParameter, final UpdateGamePlayerListener updateGamePlayerListener){
        Log.d(TAG, "'updateGamePlayer' function start");
        SessionImpl sessionImpl = SessionImpl.getInstance();
        final Activity activity = sessionImpl.getActivity();
        if(activity == null) {
            Log.e(TAG,"RalralorSession.createSession not called");
            Result result = new Result(196610, "Activity is null");
            updateGamePlayerListener.onReceived(result);
        }else {
            // This wrapper does not go through runOnUiThread: the caller's listener runs on
            // whichever thread GuildImpl invokes the wrapper on, so UI work inside it must post
            // itself.
            UpdateGamePlayerListener listener = new UpdateGamePlayerListener() {
                @Override
                public void onReceived(Result result) {
                    Log.d(TAG, "'updateGamePlayer' function end");
                    updateGamePlayerListener.onReceived(result);
                }
            };
            // Forwards the same parameter type as createGamePlayer, so one RalralorPlayerParameter
            // object can feed either call.
            GuildImpl.getInstance().updateGamePlayer(ralralorPlayerParameter, listener);
        }
    }

    /**
     * Adds characterId to guildId; both IDs are passed through without null or empty checks.
     */
    public static void createGuildMember(String characterId, String guildId, final CreateGuildMemberListener createGuildMemberListener){
        Log.d(TAG, "'createGuildMember' function start");
        SessionImpl sessionImpl = SessionImpl.getInstance();
        final Activity activity = sessionImpl.getActivity();
        if(activity == null) {
            Log.e(TAG,"RalralorSession.createSession not called");
            Result result = new Result(196610, "Activity is null");
            createGuildMemberListener.onReceived(result);
        }else {
            // Like updateGamePlayer's wrapper, this one calls the caller's listener directly, with
            // no hop to the UI thread.
            CreateGuildMemberListener listener = new CreateGuildMemberListener() {
                @Override
                public void onReceived(Result result) {
                    Log.d(TAG, "'createGuildMember' function end");
                    createGuildMemberListener.onReceived(result);
                }
            };
            // Arguments go in the order characterId, guildId, while withdrawGuildMember passes the
            // same two IDs as guildId, characterId; swapping them silently changes which value
            // GuildImpl treats as which.
            GuildImpl.getInstance().createGuildMember(characterId, guildId, listener);
        }
    }

    /**
     * Takes the member level first, then guildId and characterId, and forwards them in that same
     * order to GuildImpl.updateGuildMember.
     */
    public static void updateGuildMember(RalralorMemberLevel cafeMemberLevelCd, String guildId, String characterId, final UpdateGuildMemberListener updateGuildMemberListener){
        Log.d(TAG, "'updateGuildMember' function start");
        SessionImpl sessionImpl = SessionImpl.getInstance();
        final Activity activity = sessionImpl.getActivity();

        if(activity == null) {
            Log.e(TAG,"RalralorSession.createSession not called");
            Result result = new Result(196610, "Activity is null");
            updateGuildMemberListener.onReceived(result);
        }else {
            UpdateGuildMemberListener listener = new UpdateGuildMemberListener() {
                @Override
                public void onReceived(final Result result) {
                    // Logged before the null check, so the end line appears even when no caller
                    // listener was given.
                    Log.d(TAG, "'updateGuildMember' function end");
                    if(updateGuildMemberListener != null){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateGuildMemberListener.onReceived(result);
                            }
                        });
                    }
                }
            };
            // The level value is passed as the RalralorMemberLevel enum itself; any conversion to
            // a wire code happens outside this class.
            GuildImpl.getInstance().updateGuildMember(cafeMemberLevelCd, guildId, characterId, listener);
        }
    }

    /**
     * Removes characterId from guildId; neither ID is validated here.
     */
    public static void withdrawGuildMember(String guildId, String characterId, final WithdrawUserListener withdrawUserListener){
        Log.d(TAG, "'withdrawGuildMember' function start");
        SessionImpl sessionImpl = SessionImpl.getInstance();
        final Activity activity = sessionImpl.getActivity();

        if(activity == null) {
            Log.e(TAG,"RalralorSession.createSession not called");
            Result result = new Result(196610, "Activity is null");
            withdrawUserListener.onReceived(result);
        }else {
            WithdrawUserListener listener = new WithdrawUserListener() {
                @Override
                public void onReceived(final Result result) {
                    Log.d(TAG, "'withdrawGuildMember' function end");
                    // A null caller listener means the answer is logged and then dropped.
                    if(withdrawUserListener != null){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                withdrawUserListener.onReceived(result);
                            }
                        });
                    }
                }
            };
            // guildId comes before characterId here, the reverse of createGuildMember's argument
            // order.
            GuildImpl.getInstance().withdrawGuildMember(guildId, characterId, listener);
        }
    }

    /**
     * type and guildId go to GuildImpl.isGuild unvalidated; the answer arrives as isGuild, which
     * is false on the early-failure path.
     */
    public static void checkGuildExistence(String type, String guildId, final CheckGuildExistenceListener checkGuildExistenceListener){
        Log.d(TAG, "'checkGuildExistence' function end");
        SessionImpl sessionImpl = SessionImpl.getInstance();
        final Activity activity = sessionImpl.getActivity();
        if(activity == null) {
            Log.e(TAG,"RalralorSession.createSession not called");
            Result result = new Result(196610, "Activity is null");
            // This false is not a "no such guild" answer; the Result carries code 196610 and
            // "Activity is null".
            checkGuildExistenceListener.onReceived(result, false);
        }else {
            CheckGuildExistenceListener listener = new CheckGuildExistenceListener() {
                @Override
                public void onReceived(final Result result, final boolean isGuild) {
                    Log.d(TAG, "'checkGuildExistence' function end");
                    // The null check sits outside the Runnable, so no task is queued on the UI
                    // thread when there is nobody to receive it.
                    if(checkGuildExistenceListener != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                checkGuildExistenceListener.onReceived(result, isGuild);
                            }
                        });
                    }
                }
            };
            // The GuildImpl method is named isGuild, while this public method and its listener use
            // checkGuildExistence.
            GuildImpl.getInstance().isGuild(type, guildId, listener);
        }
    }

    /**
     * Takes a RalralorGuildParameter, the same type updateGuild takes; the two differ only in the
     * GuildImpl method they call.
     */
    public static void createGuild(RalralorGuildParameter ralralorGuildParameter, final CreateGuildListener createGuildListener){
        Log.d(TAG, "'createGuild' function start");
        SessionImpl sessionImpl = SessionImpl.getInstance();
        final Activity activity = sessionImpl.getActivity();

        if(activity == null) {
            Log.e(TAG,"RalralorSession.createSession not called");
            Result result = new Result(196610, "Activity is null");
            createGuildListener.onReceived(result);
        }else {
            CreateGuildListener listener = new CreateGuildListener() {
                @Override
                public void onReceived(final Result result) {
                    Log.d(TAG, "'createGuild' function end");
                    if(createGuildListener != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                createGuildListener.onReceived(result);
                            }
                        });
                    }
                }
            };
            // The parameter object is forwarded as given; any required fields are enforced, if at
            // all, outside this class.
            GuildImpl.getInstance().createGuild(ralralorGuildParameter, listener);
        }
    }

    /**
     * Shares its parameter type with createGuild, so the same object can be built once and passed
     * to either call.
     */
    public static void updateGuild(RalralorGuildParameter ralralorGuildParameter, final UpdateGuildInfoListener updateGuildInfoListener){
        Log.d(TAG, "'updateGuild' function start");
        SessionImpl sessionImpl = SessionImpl.getInstance();
        final Activity activity = sessionImpl.getActivity();

        if(activity == null) {
            Log.e(TAG,"RalralorSession.createSession not called");
            Result result = new Result(196610, "Activity is null");
            updateGuildInfoListener.onReceived(result);
        }else {
            UpdateGuildInfoListener listener = new UpdateGuildInfoListener() {
                @Override
                public void onReceived(final Result result) {
                    Log.d(TAG, "'updateGuild' function end");
                    if(updateGuildInfoListener != null){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateGuildInfoListener.onReceived(result);
                            }
                        });
                    }
                }
            };
            // The answer carries only a Result, so callers get no updated guild data back from
            // this call.
            GuildImpl.getInstance().updateGuild(ralralorGuildParameter, listener);
        }
    }

    /**
     * Needs both guildId and masterCharacterId, which are forwarded together, unchecked, to
     * GuildImpl.closeGuild.
     */
    public static void closeGuild(String guildId, String masterCharacterId, final CloseGuildListener closeGuildListener){
        Log.d(TAG, "'closeGuild' function start");
        SessionImpl sessionImpl = SessionImpl.getInstance();
        final Activity activity = sessionImpl.getActivity();

        if(activity == null) {
            Log.e(TAG,"RalralorSession.createSession not called");
            Result result = new Result(196610, "Activity is null");
            closeGuildListener.onReceived(result);
        }else {
            CloseGuildListener listener = new CloseGuildListener() {
                @Override
                public void onReceived(final Result result) {
                    Log.d(TAG, "'closeGuild' function start");
                    // A null caller listener means the close request still goes to GuildImpl but
                    // its answer is discarded.
                    if(closeGuildListener != null){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeGuildListener.onReceived(result);
                            }
                        });
                    }
                }
            };
            // Only the Result returns; the listener receives no closed-guild data.
            GuildImpl.getInstance().closeGuild(guildId, masterCharacterId, listener);
        }
    }

    /**
     * Takes a full RalralorCharacterParameter, as updateGameCharacter does, whereas
     * deleteGameCharacter needs only a characterId.
     */
    public static void createGameCharacter(RalralorCharacterParameter ralralorCharacterParameter, final CreateGameCharacterListener createGameCharacterListener){
        Log.d(TAG, "'createGameCharacter' function start");
        SessionImpl sessionImpl = SessionImpl.getInstance();
        final Activity activity = sessionImpl.getActivity();

        if(activity == null) {
            Log.e(TAG,"RalralorSession.createSession not called");
            Result result = new Result(196610, "Activity is null");
            createGameCharacterListener.onReceived(result);
        }else {
            CreateGameCharacterListener listener = new CreateGameCharacterListener() {
                @Override
                public void onReceived(final Result result) {
                    Log.d(TAG, "'createGameCharacter' function start");
                    if(createGameCharacterListener != null){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                createGameCharacterListener.onReceived(result);
                            }
                        });
                    }
                }
            };
            // The character parameter object reaches GuildImpl.createGameCharacter exactly as the
            // caller built it.
            GuildImpl.getInstance().createGameCharacter(ralralorCharacterParameter, listener);
        }
    }

    /**
     * Same shape as createGameCharacter: the early failure runs synchronously, and the GuildImpl
     * answer is delivered on the UI thread.
     */
    public static void updateGameCharacter( RalralorCharacterParameter ralralorCharacterParameter, final UpdateGameCharacterListener updateGameCharacterListener){
        Log.d(TAG, "'updateGameCharacter' function start");
        SessionImpl sessionImpl = SessionImpl.getInstance();
        final Activity activity = sessionImpl.getActivity();
        if(activity == null) {
            Log.e(TAG,"RalralorSession.createSession not called");
            Result result = new Result(196610, "Activity is null");
            updateGameCharacterListener.onReceived(result);
        }else {
            UpdateGameCharacterListener listener = new UpdateGameCharacterListener() {
                @Override
                public void onReceived(final Result result) {
                    Log.d(TAG, "'updateGameCharacter' function start");
                    if(updateGameCharacterListener != null){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateGameCharacterListener.onReceived(result);
                            }
                        });
                    }
                }
            };
            // The parameter object reaches GuildImpl.updateGameCharacter unchanged.
            GuildImpl.getInstance().updateGameCharacter(ralralorCharacterParameter, listener);
        }
    }

    /**
     * Takes only characterId, which is forwarded without null or empty checks.
     */
    public static void deleteGameCharacter( String characterId, final DeleteGameCharacterListener deleteGameCharacterListener){
        Log.d(TAG, "'deleteGameCharacter' function start");
        SessionImpl sessionImpl = SessionImpl.getInstance();
        final Activity activity = sessionImpl.getActivity();
        if(activity == null) {
            Log.e(TAG,"RalralorSession.createSession not called");
            Result result = new Result(196610, "Activity is null");
            deleteGameCharacterListener.onReceived(result);
        }else {
            DeleteGameCharacterListener listener = new DeleteGameCharacterListener() {
                @Override
                public void onReceived(final Result result) {
                    Log.d(TAG, "'deleteGameCharacter' function start");
                    if(deleteGameCharacterListener != null){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                deleteGameCharacterListener.onReceived(result);
                            }
                        });
                    }
                }
            };
            // Deletion goes through GuildImpl by ID alone; the listener receives just a Result.
            GuildImpl.getInstance().deleteGameCharacter(characterId, listener);
        }
    }

    /**
     * Takes nothing but the listener; the cafeId comes from GuildImpl.officialCafeId.
     */
    public static void officialCafeId(final OfficialCafeIdListener officialCafeIdListener){
        Log.d(TAG, "'officialCafeId' function start");
        SessionImpl sessionImpl = SessionImpl.getInstance();
        final Activity activity = sessionImpl.getActivity();
        if(activity == null) {
            Log.e(TAG,"RalralorSession.createSession not called");
            Result result = new Result(196610, "Activity is null");
            // An empty cafeId is passed here rather than null, so callers that test only for null
            // would see a value; the Result is what marks the failure.
            officialCafeIdListener.onReceived(result, "");
        }else {
            OfficialCafeIdListener listener = new OfficialCafeIdListener() {
                @Override
                public void onReceived(final Result result, final String cafeId) {
                    Log.d(TAG, "'officialCafeId' function start");
                    if(officialCafeIdListener != null){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // cafeId reaches the caller exactly as GuildImpl reported it, with
                                // no trimming or checks in this class.
                                officialCafeIdListener.onReceived(result, cafeId);
                            }
                        });
                    }
                }
            };
            GuildImpl.getInstance().officialCafeId(listener);
        }
    }
}
