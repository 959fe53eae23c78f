package com.zalvovan.core;

import com.zalvovan.ideathmcbt.IdeaTHMCBTActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import host.PlatformServer;
import host.UnityHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The platform session through the platform server stand-in: one scenario, as SessionImpl is a
 * singleton that only a failure brings back to NONE.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private final List<String> heard = new ArrayList<>();

    private final SessionCallback callback = new SessionCallback() {
        @Override public void onCreatedSession() { heard.add("created"); }
        @Override public void onInitializedSession() { heard.add("initialized"); }
        @Override public void onSignedSession() { heard.add("signed " + SessionImpl.getInstance().getPlayerID()); }
        @Override public void onUpdatedSession(int state) { heard.add("updated " + state); }
    };

    /** Starts the session with a runnable queued and lets the answer arrive; what the queue ran. */
    private List<String> initialize(UnityHost host, SessionImpl session) {
        List<String> ran = new ArrayList<>();
        session.getQueue().add(() -> ran.add("run in " + session.getStatus()));
        session.initialize();
        assertEquals(SessionStatus.INITIALIZING, session.getStatus());
        host.call("!show");
        return ran;
    }

    @Test
    public void failuresLeaveTheSessionNoneThenItInitializes() {
        UnityHost host = UnityHost.start(IdeaTHMCBTActivity.class);
        SessionImpl session = SessionImpl.getInstance();
        session.addSessionCallback(callback);
        assertEquals(SessionStatus.NONE, session.getStatus());

        // The server answers a failure: back to NONE, the queued work still runs.
        PlatformServer.failSession(true);
        try {
            assertEquals(List.of("run in NONE"), initialize(host, session));
        } finally {
            PlatformServer.failSession(false);
        }
        assertEquals(List.of("created"), heard);
        assertNull(session.getUrl("logUrl"));

        // The server can't be reached: the same.
        PlatformServer.stop();
        try {
            assertEquals(List.of("run in NONE"), initialize(host, session));
        } finally {
            PlatformServer.start();
        }
        assertEquals("created is told once", List.of("created"), heard);
        assertNull(session.getGameToken());

        // The server answers: constants and the session's fields are kept, callbacks told.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("ko", "KR"));
        try {
            assertEquals(List.of("run in INITIALIZED"), initialize(host, session));
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(SessionStatus.INITIALIZED, session.getStatus());
        assertEquals(List.of("created", "initialized", "signed " + session.getPlayerID()), heard);
        assertTrue(session.getPlayerID().matches("[0-9A-F]{16}"));
        assertNotNull(session.getGameToken());
        assertEquals(PlatformServer.BASE + "/notice", session.getUrl("noticeUrl"));
        assertEquals(PlatformServer.LOG_URL, session.getUrl("logUrl"));
        assertEquals("3", session.getUrl("skipCount"));
        assertEquals("the locale header gives the country", "KR", session.getCountryCode());
        assertEquals("korea", session.getRegion());
        assertEquals("1", session.getWorld());
        assertEquals("127.0.0.1", session.getClientIP());
        assertEquals(session.getPlayerID(), session.getCookieForPromotionView().get("playerId"));

        // Initialized, it does not start again, and the queue waits.
        List<String> ran = new ArrayList<>();
        session.getQueue().add(() -> ran.add("late"));
        session.initialize();
        host.call("!show");
        assertEquals(SessionStatus.INITIALIZED, session.getStatus());
        assertTrue(ran.isEmpty());
        assertEquals(3, heard.size());
    }
}
