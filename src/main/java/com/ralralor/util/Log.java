/*
 * Wraps android.util.Log so that each message ends with the calling-class details returned by
 * LogImpl. Warnings, info, debug and verbose messages read RalralorConfiguration.getUseLog on
 * every call, so a change to the setting takes effect at the next call.
 */
package com.ralralor.util;

import com.ralralor.Impl.LogImpl;
import com.ralralor.RalralorConfiguration;

/**
 * @ref : 안드로이드 기본Log에 출력하려는 메시지 파라미터에 호출한 함수명/함수위치를 출력함.
 */
public class Log {
    /**
     * Errors are always written; the other levels are dropped unless
     * RalralorConfiguration.getUseLog() is true.
     */
    public static void e(final String tag, final String msg) {
    	        android.util.Log.e(tag, msg + LogImpl.getInstance().getCallingClassInfo());
    }
    
    public static void w(final String tag, final String msg) {
        // The flag is checked before getCallingClassInfo runs, so a disabled level skips that
        // lookup as well as the write.
        if(RalralorConfiguration.getUseLog()){
        	            android.util.Log.w(tag, msg + LogImpl.getInstance().getCallingClassInfo());
        }
    }
    
    public static void i(final String tag, final String msg) {
        if(RalralorConfiguration.getUseLog()){
        	            android.util.Log.i(tag, msg + LogImpl.getInstance().getCallingClassInfo());
        }
    }
    
    public static void d(final String tag, final String msg) {
        if(RalralorConfiguration.getUseLog()){
        	            android.util.Log.d(tag, msg + LogImpl.getInstance().getCallingClassInfo());
        }
    }
    
    public static void v(final String tag, final String msg) {
        if(RalralorConfiguration.getUseLog()){
        	            android.util.Log.v(tag, msg + LogImpl.getInstance().getCallingClassInfo());
        }
    }
}
