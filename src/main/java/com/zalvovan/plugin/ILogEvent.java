package com.zalvovan.plugin;

/**
 * A log plug-in: LogImpl hands it every platform log it sends.
 */
public interface ILogEvent {
    void onPlatformLog(int code, int subCode, String description);
}
