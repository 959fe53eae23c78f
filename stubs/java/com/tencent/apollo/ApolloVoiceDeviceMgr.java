package com.tencent.apollo;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for the Apollo voice chat library's device set-up: it prints which activity voice
 * chat runs in and whether the microphone may be used (the RECORD_AUDIO permission).
 */
public class ApolloVoiceDeviceMgr {
    public static void ApolloVoiceDeviceInit(Context context, Activity activity) {
        boolean canRecord = context.checkPermission(android.Manifest.permission.RECORD_AUDIO,
                android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        System.out.println("ApolloVoiceDeviceInit " + activity.getClass().getName() + ", microphone "
                + (canRecord ? "allowed" : "not allowed"));
    }
}
