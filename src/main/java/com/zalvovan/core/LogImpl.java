package com.zalvovan.core;

import android.content.Context;

import com.zalvovan.log.LogManager;
import com.zalvovan.plugin.ILogEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Platform logs: a log is its code (I_LogId), sub-code (I_LogDetailId) and the fields of its
 * description, to which LogManager adds the common fields.
 */
public class LogImpl {

    private static class LogImplHolder {
        static final LogImpl instance = new LogImpl();
    }

    private final List<ILogEvent> logEvents = new ArrayList<>();

    public void addLogEvent(ILogEvent logEvent) {
        logEvents.add(logEvent);
    }

    /**
     * Sends the log now (LogManager queues it again if sending fails) and hands it to every
     * ILogEvent, the description as JSON text.
     */
    public void sendPlatformLog(int code, int subCode, Map<String, Object> description) {
        LogManager.getInstance().addGameLogData(makeGameLogData(code, subCode, description));

        String descriptionJson = new JSONObject(description).toString();
        for (ILogEvent logEvent : logEvents)
            logEvent.onPlatformLog(code, subCode, descriptionJson);
    }

    /**
     * Only queues the log in the log file; LogManager's timer sends it later, in this process or
     * the next.
     */
    public void savePlatformLog(Context context, int code, int subCode, Map<String, Object> description) {
        LogManager.getInstance().saveGameLogData(context, makeGameLogData(code, subCode, description));
    }

    /**
     * A new map, so the caller's description is not changed by LogManager's common fields.
     */
    private Map<String, Object> makeGameLogData(int code, int subCode, Map<String, Object> description) {
        Map<String, Object> gameLogData = new HashMap<>(description);
        gameLogData.put("I_LogId", code);
        gameLogData.put("I_LogDetailId", subCode);
        return gameLogData;
    }

    private LogImpl() {}

    public static LogImpl getInstance() {
        return LogImplHolder.instance;
    }
}
