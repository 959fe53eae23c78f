package com.zalvovan.uiview.notice;

import com.zalvovan.Configuration;
import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers that report notice-popup events as platform logs, in the form of ExitLog: the
 * view events go under log code PROMOTION (102) with their own sub-codes, and the plug-in version
 * under KIT (101). Every event carries the current GameCode.
 */
public class NoticeLog {
    public static final String TAG = "ZalvovanLog";

    // Zalvovan Kit Version LogCode
    public static final int KIT = 101;

    // Zalvovan Notice KeyResult LogCode
    public static final int PROMOTION = 102;

    /***********************************************************
     *
     * Kit - (version)
     *
     ***********************************************************/
    /**
     * Reports that a plug-in runs with a version other than the one stored before.
     *
     * @param kitName plug-in name, e.g. "Notice"
     * @param version plug-in version
     * @param gameCode game code
     */
    public static void sendNewVersion(String kitName, String version, String gameCode) {

        Map<String, Object> description = new HashMap<String, Object>();
        description.put("GameCode", gameCode);
        description.put("KitName", kitName);
        description.put("KitVersion", version);

        LogImpl.getInstance().sendPlatformLog(KIT, 1, description);
    }

    /***********************************************************
     *
     * Notice - (target)
     *
     ***********************************************************/
    public static void showNoticeView() { // NoticePopup

        Map<String, Object> description = new HashMap<String, Object>();
        description.put("GameCode", Configuration.getGameCode());

        LogImpl.getInstance().sendPlatformLog(PROMOTION, 11, description);
    }

    /**
     * @param noticeSeq the notice number taken from the clicked link, 0 when it has none
     */
    public static void clickNoticeView(int noticeSeq) { // NoticePopup

        Map<String, Object> description = new HashMap<String, Object>();
        description.put("GameCode", Configuration.getGameCode());
        description.put("NoticeSeq", noticeSeq);

        LogImpl.getInstance().sendPlatformLog(PROMOTION, 12, description);
    }

    public static void closeNoticeView() { // NoticePopup

        Map<String, Object> description = new HashMap<String, Object>();
        description.put("GameCode", Configuration.getGameCode());

        LogImpl.getInstance().sendPlatformLog(PROMOTION, 13, description);
    }

    /**
     * @param targetGameCode the game code of the run:// link that was clicked
     */
    public static void clickShortCut(String targetGameCode) { // NoticePopup run link

        Map<String, Object> description = new HashMap<String, Object>();
        description.put("GameCode", Configuration.getGameCode());
        description.put("TargetGameCode", targetGameCode);

        LogImpl.getInstance().sendPlatformLog(PROMOTION, 14, description);
    }
}
